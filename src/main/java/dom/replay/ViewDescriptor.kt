/*
 * Describes one view as a tree node whose id, position and size are fixed at construction. Class
 * and resource names, styling, text, image and nested child descriptors stay mutable, and most are
 * optional, defaulting to null.
 */
package dom.replay

import style.BorderRadii

class ViewDescriptor(
    val viewId: Int,
    var viewClassName: String,
    var resourceName: String?,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,

    var padding: BorderRadii? = null,
    var cornerRadii: BorderRadii? = null,

    var label: String? = null,
    var textColor: String? = null,
    var backgroundColor: String? = null,
    var textSize: Float? = null,
    var allCaps: Boolean? = null,
    var fontFamily: String? = null,
    var horizontalAlign: String? = null,
    var verticalAlign: String? = null,
    var children: MutableList<ViewDescriptor>? = null,
    var imageBase64: String? = null,
    var compoundDrawables: BorderRadii? = null
)
