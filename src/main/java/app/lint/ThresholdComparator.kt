/*
 * Orders configured thresholds by metric alone, so two thresholds for one metric compare equal.
 */
package app.lint

import com.altatix.linter.threshold.ConfiguredThreshold

internal class ThresholdComparator : Comparator<ConfiguredThreshold> {
    override fun compare(left: ConfiguredThreshold, right: ConfiguredThreshold): Int =
        compareValues(left.metric, right.metric)
}
