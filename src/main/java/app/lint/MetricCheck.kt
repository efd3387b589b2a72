package app.lint

import com.altatix.linter.check.LintHit
import com.altatix.linter.metric.Metric
import com.altatix.linter.metric.Metrics
import com.altatix.sourceparser.Language

/**
 * Implements [Rule] for metric limits: a file of [language] fails when any [metric] measure
 * in it is above [threshold]. One hit per offending measure, reported on the measure's line.
 */
class MetricCheck(val metric: Metric, val threshold: Int, val language: Language) : Rule {

    override val kind: String get() = "metric"

    /**
     * A file applies only when its path is detected as exactly [language]; other languages never
     * reach the grammar.
     */
    override fun appliesTo(path: String): Boolean = Language.detect(path) { "" } == language

    override fun findHits(source: SourceFile): List<LintHit> = collectHits(source.source)

    override fun findHitsIn(text: String): List<LintHit> = collectHits(text)

    private fun collectHits(text: String): List<LintHit> {
        try {
            // The comparison is strict: a measure equal to [threshold] passes, only larger values
            // hit.
            return Metrics.analyze(language, text)
                .filter { measure -> measure.metric == metric && measure.value > threshold }
                .map { measure -> LintHit(measure.line) }
        } catch (e: Exception) {
            // Any failure while parsing or measuring becomes one RuleFailure naming the grammar.
            throw RuleFailure("the ${language.id} grammar could not read the file")
        }
    }

    companion object
}
