// Stand-in for the outside preference types that CardValidator uses, written from its callers.
package androidx.preference

import android.content.Context

open class Preference(context: Context) {

    // The context the preference was created with
    @JvmField
    val i: Context = context
}

class EditTextPreference(context: Context) : Preference(context) {
    // The text the user has saved, or null
    var text: String? = null
}

/**
 * Entry stored directly; androidx derives it from value.
 */
class ListPreference(context: Context) : Preference(context) {
    // The label of the chosen entry, or null
    var entry: CharSequence? = null
}
