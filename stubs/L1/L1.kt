// Stand-in for the outside MP4 WebVTT subtitle-parser type that CardValidator uses, written from its callers.
package L1

class a_2(val a: Int) : D1.l_2
