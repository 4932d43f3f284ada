// Stand-in for the outside SubRip subtitle-parser type that CardValidator uses, written from its callers.
package I1

class a_2 : D1.l_2
