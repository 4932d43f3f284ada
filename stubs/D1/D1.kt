// Stand-in for the outside subtitle-parser types that CardValidator uses, written from its callers.
package D1

import F0.t_2

interface l_2

interface j_2 {
    fun b(format: t_2): Boolean

    fun c(format: t_2): Int

    fun h(format: t_2): l_2
}
