/*
 * Encrypts text with RSA and PKCS#1 v1.5 padding under a public key that is given as text.
 */
package crypto

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object CardEncryptor {
    /** Encrypts text under the gateway's RSA public key (base64 X.509, PEM lines allowed); base64 out. */
    fun encrypt(text: String, key: String): String {
        // PEM armour lines and all whitespace are removed before decoding.
        val der = Base64.decode(key.replace(Regex("-----[A-Z ]+-----|\\s"), ""), Base64.DEFAULT)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        // PKCS#1 padding caps the input at the key's size in bytes minus 11; for example, a
        // 2048-bit key allows 245 bytes.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }
}
