package models

import java.io.Serializable

/** The payment a screen is opened for: the merchant's token, its paymentMode JSON and flow type. */
data class B2bPgV2RequestInternal(val token: String, val paymentModeJson: String, val flowType: String) : Serializable
