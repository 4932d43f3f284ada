package network

import app.sdk.util.MerchantType

object WhenMappings {
    /** By MerchantType's ordinal: 0 for PG, 1 to 3 for the B2B types. */
    @JvmField
    val merchantTypeSwitchMap = IntArray(MerchantType.values().size) { it }
}
