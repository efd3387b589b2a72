/*
 * Pulls the first balanced JSON object out of free model text by scanning characters while
 * tracking brace depth, whether the scan is inside a string, and backslash escapes.
 */
package com.altatix.ai

/** Reading the JSON a model wrote into its reply. */
object ModelJson {
    /**
     * The first whole JSON object in [reply]: bare, inside a fenced block, or with words around
     * it. Braces inside strings are not counted. Null when the reply holds no closed object.
     */
    fun extractJson(reply: String): String? {
        var start = reply.indexOf('{')
        while (start >= 0) {
            var depth = 0
            var inString = false
            var escaped = false
            for (index in start until reply.length) {
                val c = reply[index]
                when {
                    escaped -> escaped = false
                    inString && c == '\\' -> escaped = true
                    c == '"' -> inString = !inString
                    inString -> {}
                    c == '{' -> depth++
                    c == '}' -> if (--depth == 0) return reply.substring(start, index + 1)
                }
            }
            // If a candidate never closes, scanning restarts at the next '{'. For `{ {"a":1}` the
            // first start never returns to depth 0, and the second start returns {"a":1}.
            start = reply.indexOf('{', start + 1)
        }
        return null
    }
}
