// Stand-in for the outside types that CardValidator's no-argument constructor creates, written from its callers.
package W

class f_2(val a: Int)

class h
