// Stand-in for the outside primary/secondary factory types that CardValidator uses, written from its callers.
package T0

class l_2 {
    companion object {
        @JvmField
        val l = l_2()
    }
}

class i_2

class o_2(val primary: l_2, val secondary: i_2?) : c1.p_2 {

    override fun j(position: Long) {}
}

interface p_2 {
    fun m(primary: l_2, secondary: i_2): c1.p_2

    fun v(): c1.p_2
}
