package render.nodes

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import kotlin.sequences.Sequence

/**
 * A Jetpack Compose composable.
 */
internal class ComposeNode(
    val displayName: String,
    val width: Int,
    val height: Int,
    val modifiers: List<Modifier>,
    val semanticsNodes: List<SemanticsNode>,
    override val children: Sequence<RenderNode>,
    val bounds: IntRect,
    val density: Density?,
) : RenderNode() {
    /**
     * Only the class name and displayName are printed, so logging a node never iterates its
     * children sequence.
     */
    override fun toString(): String = "${this::class.java.simpleName}($displayName)"
}
