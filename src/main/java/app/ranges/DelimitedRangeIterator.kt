/*
 * Splits the text in the pair's first element into the IntRanges between delimiters. The
 * delimiters are found by the function in the pair's second element, which takes the text and a
 * start index and returns a match index and length, or null. hasNext and next compute a range only
 * when state is -1, so repeated hasNext calls skip none.
 */
package app.ranges

import kotlin.Pair

internal class DelimitedRangeIterator(private val input: Pair<*, *>) : MutableIterator<IntRange> {

    /** -1 for unknown, 0 for no next element, 1 for next element and `nextRange` is set. */
    private var state = -1

    private var nextRange: IntRange? = null

    private var currentStartIndex: Int = 0.coerceIn(0..(input.first as CharSequence).length)

    private var searchStartIndex: Int = currentStartIndex

    @Suppress("UNCHECKED_CAST")
    private fun computeNext() {
        val text = input.first as CharSequence
        if (searchStartIndex < 0) {
            state = 0
            nextRange = null
            return
        }

        // Reached only after an empty match at the end: for "ab" with an empty match at 2,
        // searchStartIndex becomes 3 and a last empty range 2..1 follows.
        if (searchStartIndex > text.length) {
            nextRange = (currentStartIndex..text.lastIndex)
            searchStartIndex = -1
        } else {
            val match = (input.second as (CharSequence, Int) -> Pair<Int, Int>?)(text, searchStartIndex)
            if (match == null) {
                // The rest of the text is the last range, e.g. 2..2 for "a,b" after the match at
                // 1; an empty text gives only 0..-1.
                nextRange = (currentStartIndex..text.lastIndex)
                searchStartIndex = -1
            } else {
                nextRange = (currentStartIndex until match.first)
                currentStartIndex = match.first + match.second
                // An empty match must advance the search by one to avoid matching at the same place again
                searchStartIndex = currentStartIndex + if (match.second == 0) 1 else 0
            }
        }

        state = 1
    }

    override fun next(): IntRange {
        if (state == -1) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextRange as IntRange
        nextRange = null
        state = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (state == -1) computeNext()
        return state == 1
    }

    override fun remove(): Unit = throw UnsupportedOperationException("Operation is not supported for read-only collection")
}
