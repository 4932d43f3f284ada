// Stand-in for the outside seeker and WebVTT-parser types that CardValidator uses, written from its callers.
package B1

interface g {
    fun a(): g1.y_2

    fun f(input: g1.k_2): Long
}

class i_2(val a: Int, val b: Byte) : D1.l_2
