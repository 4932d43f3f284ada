// Stand-in for the outside input-stream wrapper that CardValidator reads from, written from its callers.
package K0

import java.io.InputStream

class j_2(private val source: InputStream) : InputStream() {

    override fun read(): Int {
        return source.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return source.read(b, off, len)
    }
}
