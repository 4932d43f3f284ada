// Stand-in for the outside tx3g subtitle-parser type that CardValidator uses, written from its callers.
package K1

class a_2(val initializationData: List<ByteArray>?) : D1.l_2
