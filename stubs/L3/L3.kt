// Stand-in for the outside path-building helper that CardValidator uses, written from its callers.
package L3

import okio.Path.Companion.toPath

object b_2 {

    // Reads the buffer's text and turns it into a path
    @JvmStatic
    fun d(buffer: K3.a_2, normalize: Boolean): K3.l_2 {
        return K3.l_2(buffer.buffer.readUtf8().toPath(normalize))
    }
}
