// Stand-in for the outside menu and menu-presenter callback types that CardValidator uses, written from its callers.
package P

class n_2

interface z_2 {
    fun d(menu: n_2, allMenusAreClosing: Boolean)

    fun k(menu: n_2): Boolean
}
