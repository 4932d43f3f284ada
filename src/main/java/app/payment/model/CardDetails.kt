/*
 * Holds one card's entered fields as mutable strings that default to empty; the encryption key
 * fields stay null until set.
 */
package app.payment.model

class CardDetails {
    var cardNumber: String = ""
    var cvv: String = ""
    var cardHolderName: String = ""
    var expiryMonth: String = ""
    var expiryYear: String = ""
    var merchantUserId: String = ""
    var encryptionKeyId: Long? = null
    var encryptionKey: String? = null
}
