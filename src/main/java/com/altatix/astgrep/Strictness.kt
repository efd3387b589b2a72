package com.altatix.astgrep

/**
 * How closely a pattern must match the code. CST: every node, punctuation included. SMART: every
 * node of the pattern, while the code's unnamed nodes may be passed over. AST: named nodes only.
 * RELAXED: named nodes, comments passed over. SIGNATURE: named node kinds only, their text is not
 * compared.
 */
enum class Strictness { CST, SMART, AST, RELAXED, SIGNATURE }
