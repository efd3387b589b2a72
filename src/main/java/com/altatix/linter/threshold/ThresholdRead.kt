package com.altatix.linter.threshold

/** The limits read from one config file, and messages for what could not be read. */
data class ThresholdRead(
    val thresholds: List<ConfiguredThreshold>,
    val unreadMessages: List<String> = emptyList(),
)
