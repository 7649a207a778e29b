/*
 * Plain JUnit tests of NodeStyleConverter on hand-built ViewDescriptor trees. Each view becomes a
 * fixed-position element whose tag, attributes, inline style and inner structure follow from its
 * class name and fields. The first test covers text, button, image and an unknown class. The
 * second covers compound drawables, blocked views and the class-pattern list given to the
 * constructor.
 */
package style

import dom.replay.ElementNode
import dom.replay.TextNode
import dom.replay.ViewDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeStyleConverterTest {

    /**
     * Throws if the style attribute is missing or is not a String.
     */
    private fun ElementNode.style() = attributes["style"] as String

    @Test
    fun convertsTreeToStyledNodes() {
        // The positional arguments are id, class name, resource name, left, top, width and height.
        val label = ViewDescriptor(2, "TextView", "app-id-label", 10, 20, 100, 30, label = "Hi", textColor = "#ff0000ff", textSize = 14f, verticalAlign = "center", horizontalAlign = "start")
        val button = ViewDescriptor(3, "Button", null, 0, 60, 80, 40, label = "Go", backgroundColor = "#112233ff", cornerRadii = BorderRadii(4, 4, 4, 4))
        val image = ViewDescriptor(4, "ImageView", null, 0, 100, 50, 50, imageBase64 = "iVBORw0")
        // Padding narrows the box: left 5+5 gives 10 and width 100-5-5 gives 90, while the null
        // top and bottom sides keep top 5 and height 100.
        val custom = ViewDescriptor(5, "Chart", null, 5, 5, 100, 100, padding = BorderRadii(5, null, 5, null))
        val root = ViewDescriptor(1, "LinearLayout", null, 0, 0, 320, 480, children = mutableListOf(label, button, image, custom))

        val node = NodeStyleConverter(listOf()).convertNode(root)
        assertEquals("div", node.tagName)
        assertEquals(listOf(2, 3, 4, 5), node.childNodes.map { (it as ElementNode).id })
        val (text, btn, img, chart) = node.childNodes.map { it as ElementNode }

        assertEquals("app-id-label", text.attributes["data-resource-name"])
        // Every element starts with fixed position, pixel bounds and hidden overflow.
        assertTrue(text.style().startsWith("position:fixed;left:10px;top:20px;width:100px;height:30px;overflow:hidden;"))
        // font-size is written with no unit, and a text view becomes a flex container.
        assertTrue(text.style().contains("color:#ff0000ff;font-size:14;display:flex;"))
        val flex = text.childNodes.single() as ElementNode
        // An inner flex box carries the vertical and horizontal alignment, and a span inside it
        // holds the text.
        assertEquals("display:flex;flex:1;align-items:center;justify-content:start;", flex.attributes["style"])
        val span = flex.childNodes.single() as ElementNode
        assertEquals("span", span.tagName)
        assertEquals("Hi", (span.childNodes.single() as TextNode).textContent)

        assertEquals("button", btn.tagName)
        // The button keeps per-corner radii and gets an uppercase text transform.
        assertTrue(btn.style().contains("border-top-left-radius:4px;") && btn.style().contains("background-color:#112233ff;text-transform:uppercase;"))

        assertEquals("img", img.tagName)
        // Image base64 gets a PNG data-URI prefix.
        assertEquals("data:image/png;base64,iVBORw0", img.attributes["src"])

        assertTrue(chart.style().contains("left:10px;top:5px;width:90px;height:100px;"))
        // An unknown class name gets a dotted border.
        assertTrue(chart.style().contains("border:dotted;"))
    }

    @Test
    fun compoundDrawablesAndBlockedViews() {
        // The flags are in left, top, right, bottom order; 1,0,1,0 puts one image before the text
        // and one after it.
        val withIcons = ViewDescriptor(1, "TextView", null, 0, 0, 10, 10, label = "A", compoundDrawables = BorderRadii(1, 0, 1, 0))
        val node = NodeStyleConverter(listOf()).convertNode(withIcons)
        val container = node.childNodes.single() as ElementNode
        assertEquals("compound-drawable-container", container.attributes["data-view-class"])
        val (before, text, after) = container.childNodes
        assertEquals(listOf("img", "A", "img"), listOf((before as ElementNode).tagName, (text as TextNode).textContent, (after as ElementNode).tagName))

        // With only the top flag set and no label, the container holds a single image.
        val iconOnly = NodeStyleConverter(listOf()).convertNode(ViewDescriptor(2, "TextView", null, 0, 0, 10, 10, compoundDrawables = BorderRadii(0, 1, 0, 0)))
        val only = (iconOnly.childNodes.single() as ElementNode).childNodes.single() as ElementNode
        assertEquals("img", only.tagName)

        val blocked = NodeStyleConverter(listOf()).convertNode(ViewDescriptor(3, "AmpBlockedView", null, 0, 0, 10, 10))
        assertTrue(blocked.style().contains("border-color:red;"))
        // A class that matches a pattern in the list drops the dotted unknown-class border.
        val allowed = NodeStyleConverter(listOf("^Chart$")).convertNode(ViewDescriptor(4, "Chart", null, 0, 0, 10, 10))
        assertEquals(false, allowed.style().contains("border:dotted"))
    }
}
