// Stand-in for the outside seek-map and input types that CardValidator uses, written from its callers.
package g1

interface y_2

class q_2(val durationUs: Long) : y_2

class k_2
