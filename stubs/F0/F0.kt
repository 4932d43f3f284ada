// Stand-in for the outside media-format type that CardValidator uses, written from its callers.
package F0

// m is the MIME type and p the initialization data
class t_2(val m: String?, val p: List<ByteArray>?)
