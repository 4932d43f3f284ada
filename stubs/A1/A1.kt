// Stand-in for the outside cue-to-bundle converter that CardValidator uses, written from its callers.
package A1

import android.os.Bundle

class q_2(val variant: Int) {

    // Puts the cue's text into a new Bundle under "text"
    fun apply(cue: Any?): Any {
        val bundle = Bundle()
        bundle.putString("text", cue?.toString())
        return bundle
    }
}
