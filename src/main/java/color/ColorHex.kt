/*
 * Formats ARGB ints as RGBA hex strings, with alpha moved last.
 */
package color

object ColorHex {
    /**
     * An Android ARGB int as a CSS colour, alpha last: 0x80FF0000 gives "#ff000080".
     */
    fun toHex(color: Int): String = String.format("#%06x%02x", color and 0xFFFFFF, color ushr 24)
}
