// Stand-in for the outside stream-parser type that CardValidator implements, written from its callers.
package P1

import android.net.Uri
import java.io.IOException

interface a_2 {
    @Throws(IOException::class)
    fun e(uri: Uri, inputStream: K0.j_2): Any?
}
