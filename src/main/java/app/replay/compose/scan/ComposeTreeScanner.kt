/*
 * Turns a view that implements RootForTest into a tree with one ComposeLayoutNode at the top.
 * Semantics nodes are grouped by layout node, and the root layout node is walked recursively. Each
 * node's bounds are shifted from root coordinates to the screen. The host's child views become
 * AndroidViewNode children of the root, and each gets its own scan.
 */
package app.replay.compose.scan

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.unit.roundToIntRect
import tree.AndroidViewNode
import tree.ComposeLayoutNode
import tree.ComposeNode

/**
 * Reads a Compose host view through the API that Compose offers for its roots: the layout tree
 * from the unmerged root semantics node, each node's modifiers, bounds on screen, density and
 * semantics nodes, and the Android views embedded in the host.
 */
internal class ComposeTreeScanner private constructor(private val host: View) {

    /**
     * One top-level node, the root, or none when the view is not a Compose host.
     */
    fun nodes(): List<ComposeNode> {
        val root = host as? RootForTest ?: return emptyList()
        val owner = root.semanticsOwner
        // Passing false lists the unmerged semantics nodes. Grouping them by layoutInfo gives each
        // layout node one map lookup, and a node with no semantics gets an empty list.
        val semantics = owner.getAllSemanticsNodes(false).groupBy { it.layoutInfo }
        val location = IntArray(2)
        // Read once and shared by every node, because boundsInRoot is relative to the Compose
        // root.
        host.getLocationOnScreen(location)
        // Embedded views sit under the root; a nested Compose host brings its own scan.
        val embedded = (host as? ViewGroup)?.let { group ->
            (0 until group.childCount).map { i ->
                val view = group.getChildAt(i)
                // A plain child view scans to an empty list, and a nested Compose host scans to
                // its own root.
                AndroidViewNode(view, scan(view).nodes().asSequence())
            }
        }.orEmpty()
        // Only the root gets the embedded views, so they appear once in the tree.
        return listOf(layoutNode(owner.unmergedRootSemanticsNode.layoutInfo, semantics, location, embedded))
    }

    /**
     * For example, root bounds (0,0,40,40) with the host at screen (0,50) give (0,50,40,90).
     */
    private fun layoutNode(
        info: LayoutInfo,
        semantics: Map<LayoutInfo, List<SemanticsNode>>,
        location: IntArray,
        embedded: List<ComposeNode>,
    ): ComposeLayoutNode = ComposeLayoutNode(
        displayName = info::class.java.simpleName,
        width = info.width,
        height = info.height,
        modifiers = info.getModifierInfo().map { it.modifier },
        semanticsNodes = semantics[info].orEmpty(),
        children = childrenInfo(info).asSequence().map { layoutNode(it, semantics, location, emptyList()) } + embedded,
        coordinates = info.coordinates.boundsInRoot().roundToIntRect().translate(location[0], location[1]),
        density = info.density,
    )

    /**
     * getMethod sees only public methods and throws NoSuchMethodException when a LayoutInfo class
     * has none named getChildrenInfo.
     */
    companion object {
        fun scan(view: View) = ComposeTreeScanner(view)

        // childrenInfo is declared on an interface that Kotlin keeps internal to Compose UI.
        @Suppress("UNCHECKED_CAST")
        private fun childrenInfo(info: LayoutInfo): List<LayoutInfo> =
            info.javaClass.getMethod("getChildrenInfo").invoke(info) as List<LayoutInfo>
    }
}
