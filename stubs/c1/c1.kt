// Stand-in for the outside positioned-callback type that CardValidator uses, written from its callers.
package c1

interface p_2 {
    fun j(position: Long)
}
