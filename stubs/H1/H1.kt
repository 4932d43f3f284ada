// Stand-in for the outside SSA subtitle-parser type that CardValidator uses, written from its callers.
package H1

class b_2(val initializationData: List<ByteArray>?) : D1.l_2
