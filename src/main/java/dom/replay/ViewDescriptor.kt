package dom.replay

import style.BorderRadii

/**
 * Id, position and size are fixed at construction. Every other field is mutable and stays null
 * until it is set.
 */
class ViewDescriptor(
    val viewId: Int,
    var viewClassName: String,
    var text: String?,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,

    var parentNode: BorderRadii? = null,
    var nextNode: BorderRadii? = null,

    var label: String? = null,
    var hint: String? = null,
    var placeholder: String? = null,
    var opacity: Float? = null,
    var visible: Boolean? = null,
    var src: String? = null,
    var alt: String? = null,
    var title: String? = null,
    var children: MutableList<ViewDescriptor>? = null,
    var style: String? = null,
    var viewNode: BorderRadii? = null
)
