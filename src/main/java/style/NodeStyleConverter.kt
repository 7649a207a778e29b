/*
 * Turns a captured view tree into HTML element nodes that can be replayed as a page. convertNode
 * reads one ViewDescriptor and builds its children in a fixed order: label text, alignment
 * wrapper, compound-drawable icons, recursively converted child views, and an image for image
 * buttons. It then computes a fixed-position box from bounds minus padding and builds an inline
 * style string in layers. Only the two label-bearing nodes draw fresh ids from the shared
 * SerialState.next counter, so conversion changes that global state. The companion's two helpers
 * turn key/value maps into CSS text.
 */
package style

import dom.replay.ElementNode
import dom.replay.SerialState
import dom.replay.TextNode
import dom.replay.ViewDescriptor
import util.AttributeMerger
import util.ClassFilter

class NodeStyleConverter(supportedClassNames: List<String>) {
  private val viewClassPattern = ClassFilter.concat(listOf("^View\$", "Button\$", "ImageView\$", "Text", "^DecorView\$", "Layout\$", "LayoutCompat\$", "^ActionBarContainer\$", "Toolbar\$", "ContainerView\$", "ScrollView\$", "RecyclerView\$", "^AmpBlockedView\$"), supportedClassNames)
      .joinToString("|").toRegex()

  fun convertNode(mobileNode: ViewDescriptor): ElementNode {
    // A null value here drops that property when the styles are joined; uppercase applies only
    // when allCaps is exactly true.
    val styles = mapOf("color" to mobileNode.textColor, "background-color" to mobileNode.backgroundColor, "font-size" to mobileNode.textSize?.toInt(), "font-family" to mobileNode.fontFamily, "text-transform" to (if (mobileNode.allCaps == true) "uppercase" else null))
    val borderStyles = mutableMapOf<String, Int?>("border-top-left-radius" to mobileNode.cornerRadii?.left, "border-top-right-radius" to mobileNode.cornerRadii?.top, "border-bottom-right-radius" to mobileNode.cornerRadii?.right, "border-bottom-left-radius" to mobileNode.cornerRadii?.bottom)
    var children = mutableListOf<SerialState>()
    if ((mobileNode.label?.isNotEmpty()) == true) {
      // The prefix increment advances the shared counter before reading it, so each label node
      // gets an id not used before. The !! cannot fail because of the check above.
      children.add(TextNode(++SerialState.next, mobileNode.label!!))
    }
    var flexCss = ""
    if ((mobileNode.verticalAlign?.isNotEmpty()) == true) {
      flexCss += "align-items:${mobileNode.verticalAlign};"
    }
    if ((mobileNode.horizontalAlign?.isNotEmpty()) == true) {
      flexCss += "justify-content:${mobileNode.horizontalAlign};"
    }
    if (flexCss.isNotEmpty()) {
      val attributes = mapOf("style" to "display:flex;flex:1;$flexCss")
      // The label, if there is one, goes inside a span in the flex div; without a label the div is
      // empty. In both cases children then holds exactly one node.
      children = mutableListOf(ElementNode(tagName = "div", attributes = attributes, childNodes = if (children.size < 1) listOf() else listOf(ElementNode(tagName = "span", childNodes = children))))
    }
    // compound drawables: placeholder icons before and/or after the content
    if (mobileNode.compoundDrawables != null) {
      if (children.size > 0) {
        // Only the value 1 adds an icon; any other value adds none.
        if (mobileNode.compoundDrawables!!.left == 1) {
          val attributes = AttributeMerger.merge(mapOf("src" to imgSrc), mapOf("style" to "background-color:#ebf5ff;"))
          children.add(0, ElementNode(tagName = "img", attributes = attributes))
        }
        if (mobileNode.compoundDrawables!!.right == 1) {
          val attributes = AttributeMerger.merge(mapOf("src" to imgSrc), mapOf("style" to "background-color:#ebf5ff;"))
          children.add(ElementNode(tagName = "img", attributes = attributes))
        }
      }
      children = mutableListOf(ElementNode(tagName = "div", attributes = mapOf("style" to buildCssString("display" to "flex", "justify-content" to "stretch", "width" to "100%", "height" to "100%"), "data-view-class" to "compound-drawable-container"), childNodes = if (children.size < 1) listOf(ElementNode(tagName = "img", attributes = AttributeMerger.merge(mapOf("src" to imgSrc), mapOf("style" to "background-color:#ebf5ff;")))) else children))
    }
    // Child views are converted recursively and placed after any text, wrapper or icon nodes, so
    // recursion depth follows the view tree depth.
    mobileNode.children?.forEach {
      children.add(convertNode(it))
    }
    // imageBase64 is treated as a base64 PNG payload.
    val imgDataSrc = if (mobileNode.imageBase64 != null) "data:image/png;base64," + mobileNode.imageBase64 else null
    // The image button shows the captured image if there is one, else the placeholder icon.
    if (mobileNode.viewClassName.contains("ImageButton")) children.add(ElementNode(tagName = "img", attributes = AttributeMerger.merge(mapOf("src" to (imgDataSrc
        ?: imgSrc)), mapOf("style" to "object-fit:contain;"))))
    // Padding shrinks the box, e.g. left 10, width 100, padding left 5 and right 5 give left
    // 15px, width 90px.
    var minX = mobileNode.left
    var minY = mobileNode.top
    var maxX = mobileNode.left + mobileNode.width
    var maxY = mobileNode.top + mobileNode.height
    if (mobileNode.padding != null && mobileNode.padding!!.top != null) minY += mobileNode.padding!!.top!!
    if (mobileNode.padding != null && mobileNode.padding!!.left != null) minX += mobileNode.padding!!.left!!
    if (mobileNode.padding != null && mobileNode.padding!!.bottom != null) maxY -= mobileNode.padding!!.bottom!!
    if (mobileNode.padding != null && mobileNode.padding!!.right != null) maxX -= mobileNode.padding!!.right!!
    var style = buildCssString("position" to "fixed", "left" to "${minX}px", "top" to "${minY}px", "width" to "${maxX - minX}px", "height" to "${maxY - minY}px", "overflow" to "hidden")
    if (!viewClassPattern.containsMatchIn(mobileNode.viewClassName) && mobileNode.imageBase64 == null) {
      style += joinStyleEntries("", if (styles["background-color"] == null) unsupportedViewStyle else unsupportedViewStyle - "background-color")
    }
    style += joinStyleEntries("px", borderStyles)
    style += joinStyleEntries("", styles)
    // Order matters because names are matched by substring. "AppCompatImageButton" takes the first
    // branch, not the Button branch, and "EditText" must be tested before "Text".
    style += when {
      mobileNode.viewClassName.contains("ImageButton") -> buildCssString("display" to "flex", "align-items" to "stretch", "justify-content" to "center") + buildCssString("background" to "#ebf5ff")
      mobileNode.viewClassName.contains("ImageView") -> buildCssString("display" to "flex", "align-items" to "stretch", "justify-content" to "center") + buildCssString("background" to "#ebf5ff")
      // Plain buttons are always uppercased, whatever allCaps says.
      mobileNode.viewClassName.contains("Button") -> buildCssString("text-transform" to "uppercase")
      // The border falls back to gray when textColor is null or empty.
      mobileNode.viewClassName.contains("EditText") -> "display:flex;" + buildCssString("border-width" to "2px", "border-style" to "solid", "border-color" to (mobileNode.textColor.orEmpty().ifEmpty { "gray" }))
      mobileNode.viewClassName.contains("Text") -> "display:flex;"
      mobileNode.viewClassName.contains("AmpBlockedView") -> joinStyleEntries("", blockedViewStyle)
      else -> ""
    }
    // An ImageButton becomes a "button" tag. Any class containing "Image" gets a src, falling back
    // to the placeholder icon, while other nodes get one only when image data exists.
    return ElementNode(mobileNode.viewId, when {
      mobileNode.viewClassName.contains("Button") -> "button"
      mobileNode.viewClassName.contains("ImageView") || mobileNode.imageBase64 != null -> "img"
      else -> "div"

    }, attributes = AttributeMerger.merge(mutableMapOf("style" to style, "data-view-class" to mobileNode.viewClassName, "data-resource-name" to mobileNode.resourceName), if (mobileNode.viewClassName.contains("Image")) mapOf("src" to (imgDataSrc
        ?: imgSrc)) else if (imgDataSrc != null) mapOf("src" to imgDataSrc) else null), childNodes = children)
  }

  companion object {
    /**
     * Placeholder shown wherever an image is expected but none was captured.
     */
    private const val imgSrc = "https://static.example/img/image-icon.svg"

    /**
     * Striped, dotted-border look for views whose class matches no supported pattern.
     */
    val unsupportedViewStyle = mapOf("background-image" to "url(https://static.example/img/image-not-supported.svg), repeating-linear-gradient(45deg,#c9c2f5,#c9c2f5 20px,#efedfc 20px,#efedfc 40px)", "background-size" to "contain", "background-repeat" to "no-repeat", "background-position" to "center", "border" to "dotted", "border-width" to "2px", "border-color" to "lightgray")

    /**
     * Reddish placeholder look used only for AmpBlockedView nodes.
     */
    val blockedViewStyle = mapOf("background-color" to "#fae2de", "background-image" to "url(https://static.example/img/image-not-supported.svg)", "background-size" to "contain", "background-repeat" to "no-repeat", "background-position" to "center", "border" to "dotted", "border-width" to "2px", "border-color" to "red")

    /**
     * The pairs go through toMap, so a repeated key keeps its last value. For example, ("display"
     * to "flex", "width" to "100%") gives "display:flex;width:100%;".
     */
    fun buildCssString(vararg entries: Pair<String, Any?>): String {
      return if (entries.isEmpty()) {
        ""
      } else {
        joinStyleEntries("", entries.toMap())
      }
    }

    // null values are skipped; the unit is appended to every value
    fun joinStyleEntries(unit: String, entries: Map<String, Any?>): String {
      // mapOf keeps insertion order, so declarations come out in the order given. For example,
      // unit "px" with {"border-top-left-radius" to 8} gives "border-top-left-radius:8px;".
      var css = ""
      for (key in entries.keys) {
        entries[key]?.let { css += key + ":" + it + unit + ";" }
      }
      return css
    }
  }
}
