/*
 * Holds one scanned composable's name, size, modifiers, semantics nodes, rectangle and optional
 * density, with its children kept as a lazy sequence, as the ComposeNode base requires.
 */
package tree

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import kotlin.sequences.Sequence

/**
 * A Jetpack Compose composable.
 */
internal class ComposeLayoutNode(
    val displayName: String,
    val width: Int,
    val height: Int,
    val modifiers: List<Modifier>,
    val semanticsNodes: List<SemanticsNode>,
    override val children: Sequence<ComposeNode>,
    val coordinates: IntRect,
    val density: Density?,
) : ComposeNode() {
    /**
     * Yields e.g. ComposeLayoutNode(Button), using the runtime class name.
     */
    override fun toString(): String = "${this::class.java.simpleName}($displayName)"
}
