package app.lint

/**
 * Source text that throws [BudgetExceeded] once more characters have been read from it than
 * its budget allows. By default the budget grows with the length of the text.
 */
public class BudgetedText(private val text: String, budget: Long = 50_000L + text.length * 200L) : CharSequence {

    private var budget: Long = budget

    override val length: Int get() = text.length

    /**
     * Each character read costs one unit, and the read throws once the budget goes below zero.
     * With the default, a 100-character text allows 70,000 reads. subSequence and toString cost
     * nothing.
     */
    override fun get(index: Int): Char {
        budget--
        if (budget < 0L) throw BudgetExceeded()
        return text[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        text.subSequence(startIndex, endIndex)

    override fun toString(): String = text

    public class BudgetExceeded : RuntimeException("the pattern takes too long")
}
