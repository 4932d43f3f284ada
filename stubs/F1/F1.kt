// Stand-in for the outside DVB subtitle-parser type that CardValidator uses, written from its callers.
package F1

class h(val initializationData: List<ByteArray>?) : D1.l_2
