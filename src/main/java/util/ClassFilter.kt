/*
 * Joins two pattern lists, base patterns first, keeping any duplicates.
 */
package util

object ClassFilter {
    fun concat(patterns: List<String>, extra: List<String>): List<String> = patterns + extra
}
