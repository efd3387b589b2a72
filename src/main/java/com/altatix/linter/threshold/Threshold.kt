package com.altatix.linter.threshold

import com.altatix.linter.metric.Metric

/** The number a metric is judged against, the rule that backs it and where the number came from. */
data class Threshold(val metric: Metric, val value: Int, val ruleId: String, val origin: String)
