// Stand-in for the outside path and text-buffer types that CardValidator uses, written from its callers.
package K3

import okio.Buffer
import okio.Path

class l_2(val path: Path) {

    // The last segment of the path
    fun b(): String {
        return path.name
    }

    override fun toString(): String {
        return path.toString()
    }
}

class a_2 {

    val buffer = Buffer()

    fun p(text: String): a_2 {
        buffer.writeUtf8(text)
        return this
    }
}
