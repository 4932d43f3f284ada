// Stand-in for the outside TTML subtitle-parser type that CardValidator uses, written from its callers.
package J1

class e_2 : D1.l_2
