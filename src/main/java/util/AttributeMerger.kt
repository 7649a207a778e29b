/*
 * Overlays optional extra attributes on a map; a null extra returns the same map instance.
 */
package util

object AttributeMerger {
    /**
     * The extra entries are added to the attributes; on a shared key the extra value wins.
     */
    fun merge(attributes: Map<String, Any?>, extra: Map<String, Any?>?): Map<String, Any?> =
        if (extra == null) attributes else attributes + extra
}
