/*
 * Holds two mutable values, both null until a pay page sets them.
 */
package state

/** What a pay page hands on to its redirect. */
class PaymentState {
    var mappingPayload: String? = null
    var flowId: String? = null
}
