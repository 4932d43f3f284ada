// Stand-in for the outside preference types that CardValidator uses, written from its callers.
package androidx.preference

import android.content.Context

open class Preference(context: Context) {

    // The context the preference was created with
    @JvmField
    val i: Context = context
}

class EditTextPreference(context: Context) : Preference(context)

class ListPreference(context: Context) : Preference(context)
