// Stand-in for the outside profile-install diagnostics callback that CardValidator implements, written from its callers.
package L

import java.io.Serializable

interface b_2 {
    fun i(code: Int, data: Serializable?)

    fun w()
}
