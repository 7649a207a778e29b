/*
 * Converts scanned source nodes into render nodes. Layout and simple node data both become
 * ComposeNode, differing in whether modifiers, semantics nodes and the child mapper carry over,
 * while reference data becomes a FallbackNode. A second function wraps a view in a lazy sequence
 * of source nodes.
 */
@file:JvmName("NodeMapper")

package render.nodes

import android.view.View
import source.ReferenceNodeData
import source.LayoutNodeData
import source.SimpleNodeData
import source.SourceNode
import kotlin.sequences.Sequence

/**
 * Maps [SourceNode] instances to [RenderNode]s.
 *
 * Multiple types in [SourceNode] may map to the same type in [RenderNode].
 */
internal fun SourceNode.toRenderNode(): RenderNode = when (val sourceNode = this) {
    is LayoutNodeData -> {
        // Size is derived from the bound edges, e.g. left 10 and right 110 give width 100.
        ComposeNode(
            displayName = sourceNode.displayName,
            width = sourceNode.bounds.right - sourceNode.bounds.left,
            height = sourceNode.bounds.bottom - sourceNode.bounds.top,
            modifiers = sourceNode.modifiers,
            semanticsNodes = sourceNode.semanticsNodes,
            children = sourceNode.children.map(ChildNodeMapper.mapper),
            bounds = sourceNode.bounds.copy(),
            density = sourceNode.density
        )
    }

    is SimpleNodeData -> {
        // Modifiers and semantics are dropped, and children use PlaceholderChildMapper rather than
        // ChildNodeMapper.mapper.
        ComposeNode(
            displayName = sourceNode.displayName,
            width = sourceNode.bounds.right - sourceNode.bounds.left,
            height = sourceNode.bounds.bottom - sourceNode.bounds.top,
            modifiers = emptyList<Modifier>(),
            semanticsNodes = emptyList<SemanticsNode>(),
            children = sourceNode.children.map(PlaceholderChildMapper),
            bounds = sourceNode.bounds.copy(),
            density = sourceNode.density
        )
    }

    is ReferenceNodeData -> {
        // Only the reference name is kept; no size, bounds or children are mapped.
        FallbackNode(sourceNode.referenceName)
    }
}

// Lazily produces the source nodes found under the given view
internal fun viewSequence(view: View?): Sequence<SourceNode> = sequence {
    // This block runs only when the sequence is first iterated.
    ViewSequenceBuilder(view)
}
