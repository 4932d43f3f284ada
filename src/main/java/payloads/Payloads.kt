package payloads

import app.sdk.data.JsonModel

/** The pay call's body. */
class JsonBuilder : JsonModel()

/** The pay call's answer: paymentModeType, intentUrl, redirectUrl. */
class PaymentModeResponse : JsonModel()
