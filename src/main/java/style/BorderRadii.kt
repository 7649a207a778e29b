package style

/**
 * Four per-side values; null when a side has none.
 */
data class BorderRadii(val left: Int?, val top: Int?, val right: Int?, val bottom: Int?)
