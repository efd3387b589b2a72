/*
 * Maps each countable metric trait to a string id, which findById resolves back to an entry.
 */
package com.altatix.linter.metric

/** The measurable traits a metric rule can count. */
enum class Metric(val id: String) {
    FUNCTION_LINES("function-lines"),
    NESTING_DEPTH("nesting-depth"),
    CONDITION_PARTS("condition-parts"),
    PARAMETERS("parameters"),
    REPEATED_BLOCK_LINES("repeated-block-lines"),
    CLASS_COHESION("class-cohesion"),
    ;

    companion object {
        /**
         * Returns null for unknown ids; the match is exact and case-sensitive.
         */
        fun findById(id: String): Metric? = entries.firstOrNull { it.id == id }
    }
}
