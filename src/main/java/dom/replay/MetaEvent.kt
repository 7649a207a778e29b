/*
 * Stores href, width and height in the holder's map; the timestamp is kept separately.
 */
package dom.replay

class MetaEvent(width: Int, height: Int, val timestamp: Long, href: String) : Holder(
    mapOf(
        "href" to href,
        "width" to width,
        "height" to height,
        )
)
