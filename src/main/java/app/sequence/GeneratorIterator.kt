/*
 * Yields a value from the seed function in the pair's first element, then values from its second
 * element applied to each previous value, and ends at the first null. Values are computed lazily
 * in hasNext or next, so repeated hasNext calls do not advance.
 */
package app.sequence

internal class GeneratorIterator(private val sequence: Pair<*, *>) : MutableIterator<Any> {

    private var nextValue: Any? = null
    private var nextState: Int = -2 // -2 before the initial value, -1 when the next value must be computed, 0 when done, 1 when nextValue is ready

    @Suppress("UNCHECKED_CAST")
    private fun computeNext() {
        if (nextState == -2) {
            val nextValue = (sequence.first as () -> Any?)()
            this.nextValue = nextValue
        } else {
            val nextValue = (sequence.second as (Any) -> Any?)(this.nextValue!!)
            this.nextValue = nextValue
        }
        this.nextState = if (this.nextValue != null) 1 else 0
    }

    override fun hasNext(): Boolean {
        if (nextState < 0) computeNext()
        return nextState == 1
    }

    override fun next(): Any {
        if (nextState < 0) computeNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextValue as Any
        // nextValue is kept because computeNext feeds it to the step function; it is non-null
        // here, so the !! there cannot fail.
        nextState = -1
        return result
    }

    override fun remove(): Unit = throw UnsupportedOperationException("Operation is not supported for read-only collection")

}
