// Stand-in for outside code: an observable holder of the last value that f gives it.
package androidx.lifecycle

class B_2<T>() {
    @Volatile
    var value: T? = null
        private set

    constructor(variant: Int) : this()

    fun f(value: T) {
        this.value = value
    }
}
