// Stand-in for the outside PGS subtitle-parser type that CardValidator uses, written from its callers.
package G1

class b_2(val a: Int) : D1.l_2
