// Stand-in for the outside cue-list type that CardValidator uses, written from its callers.
package D2

class C_2<E>(items: List<E>) : List<E> by items
