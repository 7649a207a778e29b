/*
 * Turns a list of captured render nodes into a tree of ViewNode records. buildViewNodes handles
 * each ComposeNode itself: it builds a container node whose type, text, padding, font and
 * background come from the node's semantics and modifiers. It hands the Android view of each
 * FallbackNode to the ViewSnapshotter. A mask-mode string travels down the recursion and is
 * narrowed per node by its MaskModifierElement entries; it decides whether text is starred out or
 * a whole subtree becomes a blocked placeholder. verifyComposeAvailable returns the builder, so it
 * can be chained ahead of buildViewNodes.
 */
package compose.mask

import snapshot.ViewSnapshotter
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.common.Logger
import color.ColorFormatter
import model.ViewIdGenerator
import model.ViewNode
import style.PaddingStyle
import render.nodes.ComposeNode
import render.nodes.FallbackNode
import render.nodes.RenderNode
import kotlin.math.roundToInt

/**
 * Android views go through the snapshotter. The logger is optional, and every log call here is
 * null-safe.
 */
class ComposeViewTreeBuilder(
    private val androidViewSnapshot: ViewSnapshotter,
    private val logger: Logger?,
    private val diagnostics: Diagnostics?,
) {

    /**
     * The two field names opened here are the "color" and "alpha" properties read later in the
     * BackgroundElement branch. Without Compose, only a warning is logged, and the same instance
     * is returned either way.
     */
    fun verifyComposeAvailable(): ComposeViewTreeBuilder {
        if (ComposeAvailability.isAvailable) {
            ComposeReflectionUtils.makeFieldAccessible("color")
            ComposeReflectionUtils.makeFieldAccessible("alpha")
        } else {
            logger?.warn("Compose is not available.")
        }
        return this
    }

    /*
    Convert the nodes.
    */
    fun buildViewNodes(
        renderNodes: List<RenderNode>,
        maskMode: String,
    ): MutableList<ViewNode> {
        // Only non-null results are added. A node that is neither a ComposeNode nor a FallbackNode
        // is dropped, and so is a FallbackNode whose view is null.
        val result = mutableListOf<ViewNode>()

        for (node in renderNodes) {
            // This is a var because the FallbackNode check below may replace it after the when has
            // run.
            var viewNode: ViewNode? = when (node) {
                is ComposeNode -> {
                    // The container copies the node's left/top and width/height and takes a fresh
                    // id from ViewIdGenerator for every node.
                    val composeContainer = ViewNode(
                        ViewIdGenerator.nextId(),
                        "ComposeContainerView",
                        null,
                        node.bounds.left,
                        node.bounds.top,
                        node.width,
                        node.height,
                    )
                    // An inherited "amp-block" cannot be overridden below. Otherwise mask
                    // modifiers fold in order, and an "amp-block" stays. For example, inherited
                    // "amp-mask" with an "amp-unmask" modifier stays "amp-mask".
                    val currentMaskMode = if (maskMode == "amp-block") {
                        "amp-block"
                    } else {
                        // The fold starts from the inherited level and applies modifiers in list
                        // order. For example, an inherited "amp-unmask" with modifiers [amp-mask,
                        // amp-unmask] becomes "amp-mask" at the first step and stays there. Any
                        // unrecognised maskValue leaves the level unchanged.
                        node.modifiers.filterIsInstance<MaskModifierElement>().fold(
                            maskMode,
                        ) { maskLevel, modifier ->
                            when (modifier.maskValue) {
                                "amp-mask" -> if (maskLevel == "amp-block") maskLevel else "amp-mask"
                                "amp-unmask" -> {
                                    // An unmask can only lift a level that is neither mask nor
                                    // block, so within one fold masking never relaxes.
                                    if (maskLevel != "amp-mask" && maskLevel != "amp-block") {
                                        "amp-unmask"
                                    } else {
                                        maskLevel
                                    }
                                }

                                "amp-block" -> "amp-block"
                                else -> maskLevel
                            }
                        }
                    }

                    // A blocked container keeps its bounds but gets no children, text or styling,
                    // so nothing beneath it is emitted.
                    if (currentMaskMode == "amp-block") {
                        composeContainer.type = "AmpBlockedView"
                    } else {
                        // Children recurse with the narrowed level, so every descendant starts its
                        // own fold from this node's result.
                        composeContainer.children = buildViewNodes(
                            node.children.toList(),
                            currentMaskMode,
                        )

                        // Configs from semanticsNodes are preferred. Configs from the node's
                        // SemanticsModifier entries are used only when that list is empty.
                        val modifierSemantics = node.semanticsNodes.map { it.config }
                            .ifEmpty { node.modifiers.filterIsInstance<SemanticsModifier>().map { it.semanticsConfiguration } }
                        // Each config's Text list is joined with the default ", " separator, and
                        // configs without Text are skipped. For example, configs holding
                        // ["Hi","there"] and ["OK"] give "Hi, there" and "OK", joined below into
                        // "Hi, there OK" (12 characters).
                        val semanticsText = modifierSemantics.mapNotNull { it.getOrNull(SemanticsProperties.Text)?.joinToString() }
                        if (semanticsText.isNotEmpty()) {
                            composeContainer.type = "ComposeTextView"
                            val unmaskedText = semanticsText.joinToString(" ")
                            // Plain text is starred only when the level is exactly "amp-mask". So
                            // "Hi, there OK" becomes 12 asterisks, while "amp-unmask" or any other
                            // level shows it as is.
                            composeContainer.text = if (currentMaskMode == "amp-mask") {
                                "*".repeat(unmaskedText.length)
                            } else {
                                unmaskedText
                            }
                        }
                        val editableText = modifierSemantics.mapNotNull { it.getOrNull(SemanticsProperties.EditableText)?.text }
                        // This runs after the Text branch, so when both exist, the editable type
                        // and text overwrite the plain ones.
                        if (editableText.isNotEmpty()) {
                            composeContainer.type = "ComposeEditText"
                            val unmaskedText = editableText.joinToString(" ")
                            // Editable text is stricter: it is starred for every level except
                            // "amp-unmask", so "abc" under any other value becomes "***".
                            composeContainer.text = if (currentMaskMode != "amp-unmask") {
                                "*".repeat(unmaskedText.length)
                            } else {
                                unmaskedText
                            }
                        }

                        // The mapped list is discarded; the loop exists for its side effects.
                        // Modifiers apply in order, so a later one can overwrite an earlier type.
                        // A Role, for example, can turn "ComposeTextView" into "ComposeButton".
                        node.modifiers.map { modifier ->
                            /*
                            Try to access any semantics assigned to the view.
                            */
                            try {
                                // Each modifier has its own try. A missing property (first
                                // throws), a failed cast or a null layoutId is logged, and
                                // processing moves on to the next modifier while the container is
                                // still emitted.
                                if (modifier is SemanticsModifier) {
                                    for (entry in modifier.semanticsConfiguration) {
                                        // Image and Button get named types. Any other role has its
                                        // toString appended to the type name. The last matching
                                        // entry in the configuration wins.
                                        if (entry.key == SemanticsProperties.Role) {
                                            composeContainer.type = when (entry.value) {
                                                Role.Image -> "ComposeImageView"
                                                Role.Button -> "ComposeButton"
                                                else -> "ComposeViewWithRole${entry.value}"
                                            }
                                        } else if (entry.key == SemanticsProperties.ToggleableState) {
                                            // Only the presence of ToggleableState matters; its
                                            // value is not read.
                                            composeContainer.type = "ComposeToggeableView"
                                        } else if (entry.key == SemanticsProperties.Password) {
                                            // No action for password fields.
                                        }
                                    }
                                } else {
                                    // Match on the simple class name.
                                    when (modifier::class.simpleName) {
                                        "PainterElement" -> {
                                            val painter = ComposeReflectionUtils.getPropertyValue(modifier, "painter")
                                            // Only a BitmapPainter marks an image. Any other
                                            // painter leaves the type unchanged.
                                            if (painter is BitmapPainter) {
                                                composeContainer.type = "ComposeImageView"
                                            }
                                        }

                                        "PaddingElement" -> {
                                            val start = (ComposeReflectionUtils.getPropertyValue(modifier, "start") as Dp).value
                                            val top = (ComposeReflectionUtils.getPropertyValue(modifier, "top") as Dp).value
                                            val end = (ComposeReflectionUtils.getPropertyValue(modifier, "end") as Dp).value
                                            val bottom = (ComposeReflectionUtils.getPropertyValue(modifier, "bottom") as Dp).value
                                            // Dp values are truncated toward zero and not scaled
                                            // by density, unlike font size. For example, 8.7.dp
                                            // becomes 8.
                                            composeContainer.padding = PaddingStyle(
                                                start.toInt(),
                                                top.toInt(),
                                                end.toInt(),
                                                bottom.toInt(),
                                            )
                                        }

                                        "LayoutIdElement" -> {
                                            val layoutId = ComposeReflectionUtils.getPropertyValue(modifier, "layoutId")
                                            if (layoutId is CharSequence) {
                                                // Strings are wrapped in quotes and anything else
                                                // uses toString. For example, "header" becomes
                                                // "\"header\"" and 42 becomes "42".
                                                composeContainer.layoutId = "\"$layoutId\""
                                            } else {
                                                composeContainer.layoutId = layoutId!!.toString()
                                            }
                                        }

                                        "TextStringSimpleElement" -> {
                                            // Density falls back to 1 when the node carries none,
                                            // so the size stays in sp units.
                                            val density = node.density?.density ?: 1f
                                            val textStyle = ComposeReflectionUtils.getPropertyValue(modifier, "style") as TextStyle
                                            // Custom or unlisted families fall back to
                                            // "sans-serif", as Default does.
                                            val fontFamily = when (textStyle.fontFamily) {
                                                FontFamily.Default -> "sans-serif"
                                                FontFamily.Monospace -> "monospace"
                                                FontFamily.Serif -> "serif"
                                                FontFamily.SansSerif -> "sans-serif"
                                                else -> "sans-serif"
                                            }
                                            composeContainer.fontFamily = fontFamily
                                            // The sp value is multiplied by density and rounded.
                                            // For example, 14sp at density 2.75 gives 38.5, which
                                            // roundToInt rounds up to 39, stored as 39.0.
                                            composeContainer.fontSize = (textStyle.fontSize.value * density).roundToInt().toFloat()
                                            composeContainer.verticalAlign = "center"
                                            // Justify is shown as "center", and any value not
                                            // listed becomes "start".
                                            composeContainer.textAlign = when (textStyle.textAlign) {
                                                TextAlign.Center -> "center"
                                                TextAlign.Justify -> "center"
                                                TextAlign.Left -> "start"
                                                TextAlign.Right -> "end"
                                                TextAlign.Start -> "start"
                                                TextAlign.End -> "end"
                                                else -> "start"
                                            }
                                            // The Compose color is converted to an ARGB int before
                                            // it is formatted.
                                            composeContainer.fontColor = ColorFormatter.format(textStyle.color.toArgb())
                                        }

                                        "BackgroundElement" -> {
                                            val color = ComposeReflectionUtils.getPropertyValue(modifier, "color") as androidx.compose.ui.graphics.Color
                                            // Alpha is read through Number so any numeric boxing
                                            // can be accepted.
                                            val alpha = (ComposeReflectionUtils.getPropertyValue(modifier, "alpha") as Number).toFloat()

                                            // add a background color.
                                            if (alpha > 0f && color.value > 0uL) {
                                                // The background is set only when alpha is positive
                                                // and the packed color value is nonzero; otherwise
                                                // backgroundColor stays unset.
                                                composeContainer.backgroundColor = ColorFormatter.format(color.toArgb())
                                            }
                                        }
                                    }
                                }
                            } catch (t: Throwable) {
                                // The modifier and message are logged first, then the full stack
                                // trace.
                                logger?.error("Error applying modifier $modifier. ${t.message}")
                                logger?.error("${t.stackTraceToString()}")
                            }
                        }
                    }

                    composeContainer
                }

                else -> null
            }

            // This check is separate from the when, so for a FallbackNode it overwrites the null
            // that the when produced.
            if (node is FallbackNode) {
                /*
                Use the snapshot to convert the view.
                 */
                val view = node.view
                if (view != null) {
                    /*
                    Get the class name of the view.
                    This only works for non-obfuscated views.
                     */
                    val className = view::class.simpleName ?: "UnknownView"
                    // Views whose simple name contains "ComposeView" get an empty container from
                    // the snapshotter and have their children rebuilt here. Any other view is
                    // snapshotted whole.
                    if (!"$className".contains("ComposeView")) {
                        viewNode = androidViewSnapshot.snapshot(view)
                    } else {
                        viewNode = androidViewSnapshot.createComposeContainer(view)
                        // The inherited maskMode passes through unchanged, because fallback nodes
                        // do not fold mask modifiers.
                        viewNode.children = buildViewNodes(
                            node.children.toList(),
                            maskMode,
                        )
                    }
                }
            }

            if (viewNode != null) {
                result.add(viewNode)
            }
        }

        // The list is returned mutable, and its order matches the order of the input nodes that
        // produced a result.
        return result
    }
}
