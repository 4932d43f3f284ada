// Stand-in for the outside preference summary-provider type that CardValidator implements, written from its callers.
package Q1

import androidx.preference.Preference

interface d_2 {
    fun g(preference: Preference): CharSequence?
}
