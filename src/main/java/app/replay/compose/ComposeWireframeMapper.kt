/*
 * Turns a captured Compose tree into a flat-per-level list of ViewDescriptor wireframes for
 * session replay, recursing into children so the result mirrors the input hierarchy. Each layout
 * node gets a new id from the shared SerialState counter, a masking level inherited from its
 * parent and refined by its own mask modifiers, and then text, role, background, layout id, image
 * and font details read from its semantics and modifiers, some by reflection. Embedded Android
 * views are handed to the ViewSnapshotter, except nested ComposeViews, whose Compose children are
 * mapped again by this class.
 */
package app.replay.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsModifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import color.ColorHex
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.common.Logger
import compose.mask.ComposeReflectionUtils
import compose.mask.MaskModifierElement
import kotlin.math.roundToInt
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.isAccessible
import dom.replay.SerialState
import dom.replay.ViewDescriptor
import snapshot.ViewSnapshotter
import tree.AndroidViewNode
import tree.ComposeLayoutNode
import tree.ComposeNode

/**
 * Holds no state of its own besides its collaborators; ids come from the global SerialState
 * counter, so wireframes built in one pass share one id sequence.
 */
internal class ComposeWireframeMapper(
    val androidViewSnapshot: ViewSnapshotter,
    val logger: Logger?,
    val diagnostics: Diagnostics?,
) {

    /**
     * Returns this through apply so the check can be chained after construction; the two field
     * names prepared here are the ones the BackgroundElement branch later reads by reflection.
     */
    fun checkComposeAvailable() = apply {
        if (ComposeAvailability.isAvailable.value) {
            ComposeReflectionUtils.makeFieldAccessible("color")
            ComposeReflectionUtils.makeFieldAccessible("alpha")
        } else {
            logger?.warn("Compose is not available.")
        }
    }

    /**
     * Recurses depth-first and keeps input order; because the counter is bumped before recursing,
     * a parent gets its id before its children, e.g. with next at 10 the parent gets 11 and its
     * first child 12.
     */
    fun buildWireframes(composeTree: List<ComposeNode>, parentAmpMask: String): ArrayList<ViewDescriptor> {
        val wireframeNodes = ArrayList<ViewDescriptor>()
        for (composeNode in composeTree) {
            val wireframeNode = when (composeNode) {
                is ComposeLayoutNode -> {
                    ++SerialState.next
                    val node = ViewDescriptor(
                        viewId = SerialState.next,
                        viewClassName = "ComposeContainerView",
                        resourceName = null,
                        left = composeNode.coordinates.left,
                        top = composeNode.coordinates.top,
                        width = composeNode.width,
                        height = composeNode.height,
                    )

                    // Masking is resolved before any text is read. A parent "amp-block" is final.
                    // Otherwise markers apply in modifier order: "amp-block" wins outright, even over
                    // later markers, and "amp-unmask" cannot lift an "amp-mask" already in effect.
                    val ampMask: String = if (parentAmpMask == "amp-block") {
                        "amp-block"
                    } else {
                        // Worked cases: from an empty parent mask, markers [amp-unmask, amp-mask]
                        // end as amp-mask, while [amp-mask, amp-unmask] also stays amp-mask, and
                        // any amp-block yields amp-block.
                        var ampMaskVal = parentAmpMask
                        composeNode.modifiers.filterIsInstance<MaskModifierElement>().forEach {
                            when (it.value) {
                                "amp-unmask" -> if (ampMaskVal != "amp-mask" && ampMaskVal != "amp-block") {
                                    ampMaskVal = "amp-unmask"
                                }

                                "amp-mask" -> if (ampMaskVal != "amp-block") ampMaskVal = "amp-mask"
                                "amp-block" -> ampMaskVal = "amp-block"
                            }
                        }
                        ampMaskVal
                    }

                    // A blocked node keeps only its id and bounds; its children, text and
                    // modifiers are never read, so nothing beneath it reaches the wireframe.
                    if (ampMask == "amp-block") {
                        node.viewClassName = "AmpBlockedView"
                    } else {
                        node.children = buildWireframes(composeNode.children.toList(), ampMask)

                        // Configurations from semantics nodes are preferred; only when the node
                        // has none are the configurations of SemanticsModifier instances used.
                        val semantics = composeNode.semanticsNodes.map {
                            it.config
                        }.ifEmpty {
                            composeNode.modifiers.filterIsInstance<SemanticsModifier>().map {
                                it.semanticsConfiguration
                            }
                        }
                        val text = semantics.mapNotNull {
                            // A single property may hold several strings, joined with the default
                            // comma separator, e.g. ["A", "B"] becomes "A, B"; across
                            // configurations the parts are then joined with a space.
                            it.getOrNull(SemanticsProperties.Text)?.joinToString()
                        }
                        if (text.isNotEmpty()) {
                            val textValue = text.joinToString(" ")
                            node.viewClassName = "ComposeTextView"
                            node.label = if (ampMask == "amp-mask") {
                                // Masking keeps the length, replacing every character including
                                // spaces, so "Hi there" becomes eight asterisks.
                                textValue.map { '*' }.joinToString("")
                            } else {
                                textValue
                            }
                        }

                        // Runs after the plain-text step, so an editable field overwrites both the
                        // class name and label set there; unlike plain text, its value is masked
                        // unless the mask is exactly amp-unmask.
                        val editText = semantics.mapNotNull {
                            it.getOrNull(SemanticsProperties.EditableText)?.text
                        }
                        if (editText.isNotEmpty()) {
                            val editTextValue = editText.joinToString(" ")
                            node.viewClassName = "ComposeEditText"
                            node.label = if (ampMask == "amp-unmask") {
                                editTextValue
                            } else {
                                editTextValue.map { '*' }.joinToString("")
                            }
                        }

                        // Modifiers run after the text steps and in modifier order, so a later
                        // role, toggle or painter can replace a class name chosen from text; the
                        // last writer wins.
                        for (modifier in composeNode.modifiers) {
                            // Each modifier gets its own try, so a failed cast or a missing
                            // reflected member skips just that modifier and the node is still
                            // returned.
                            try {
                                when (modifier) {
                                    is SemanticsModifier -> {
                                        // A SemanticsConfiguration iterates as key and value
                                        // entries, so each property set on the modifier is checked
                                        // in turn.
                                        for ((key, value) in modifier.semanticsConfiguration) {
                                            when (key) {
                                                SemanticsProperties.Role -> {
                                                    node.viewClassName = when {
                                                        value == Role.Image -> "ComposeImageView"
                                                        value == Role.Button -> "ComposeButton"
                                                        else -> "ComposeViewWithRole$value"
                                                    }
                                                }

                                                SemanticsProperties.ToggleableState -> {
                                                    node.viewClassName = "ComposeToggeableView"
                                                }

                                                SemanticsProperties.Password -> {
                                                }
                                            }
                                        }
                                    }

                                    else -> {
                                        // Built-in modifier elements are matched by class simple
                                        // name, and their properties read by reflection; a name
                                        // that differs falls through and changes nothing.
                                        when (modifier::class.simpleName) {
                                            "BackgroundElement" -> {
                                                val color = ComposeReflectionUtils.getPropertyValue(modifier, "color") as Color
                                                val alpha: Float = (ComposeReflectionUtils.getPropertyValue(modifier, "alpha") as Number).toFloat()
                                                // A background is set only when alpha is above zero
                                                // and the packed color value is non-zero; otherwise
                                                // the node keeps whatever background it had.
                                                if (alpha > 0f && color.value > 0u) {
                                                    node.backgroundColor = ColorHex.toHex(color.toArgb())
                                                }
                                            }
                                            "LayoutIdElement" -> {
                                                // first throws when no member is named layoutId; the
                                                // catch below then logs it and moves on.
                                                val property = modifier::class.members.first { it.name == "layoutId" } as KProperty1<Any, *>
                                                property.isAccessible = true
                                                val layoutId = property.get(modifier)
                                                // String ids are quoted, e.g. "header" becomes
                                                // "\"header\"", while any other id uses toString,
                                                // e.g. 5 becomes "5".
                                                node.resourceName = if (layoutId is CharSequence) "\"$layoutId\"" else layoutId.toString()
                                            }
                                            "PaddingElement" -> {
                                                // Padding values are read but not mapped
                                                val startDp = (ComposeReflectionUtils.getPropertyValue(modifier, "start") as Dp).value
                                                val topDp = (ComposeReflectionUtils.getPropertyValue(modifier, "top") as Dp).value
                                                val endDp = (ComposeReflectionUtils.getPropertyValue(modifier, "end") as Dp).value
                                                val bottomDp = (ComposeReflectionUtils.getPropertyValue(modifier, "bottom") as Dp).value
                                            }
                                            "PainterElement" -> {
                                                val property = modifier::class.members.first { it.name == "painter" } as KProperty1<Any, *>
                                                property.isAccessible = true

                                                // Only a BitmapPainter marks the node as an image;
                                                // vector or other painters leave the class name
                                                // unchanged.
                                                val painter = property.get(modifier) as Painter?
                                                if (painter is BitmapPainter) {
                                                    node.viewClassName = "ComposeImageView"
                                                }
                                            }
                                            "TextStringSimpleElement" -> {
                                                // Falls back to a density of 1 when the node has
                                                // none, leaving the size in unscaled units.
                                                val density = composeNode.density?.density ?: 1f

                                                val property = modifier::class.members.first { it.name == "style" } as KProperty1<Any, *>
                                                property.isAccessible = true

                                                val style = property.get(modifier) as TextStyle
                                                // Any custom or loaded font family that is not one
                                                // of the generic families maps to sans-serif.
                                                node.fontFamily = when (style.fontFamily) {
                                                    FontFamily.Default -> "sans-serif"
                                                    FontFamily.Monospace -> "monospace"
                                                    FontFamily.SansSerif -> "sans-serif"
                                                    FontFamily.Serif -> "serif"
                                                    else -> "sans-serif"
                                                }

                                                // Font size scaled by the screen density
                                                node.textSize = (style.fontSize.value * density).roundToInt().toFloat()

                                                node.verticalAlign = "center"
                                                node.horizontalAlign = when (style.textAlign) {
                                                    TextAlign.Center -> "center"
                                                    TextAlign.Start -> "start"
                                                    TextAlign.End -> "end"
                                                    TextAlign.Left -> "start" // Treat Left as start
                                                    TextAlign.Right -> "end"
                                                    TextAlign.Justify -> "center" // Handle justify case,
                                                    else -> "start" // Default to start if unknown
                                                }
                                                node.textColor = ColorHex.toHex(style.color.toArgb())
                                            }
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                // Logs both the message and the full stack trace, then continues
                                // with the next modifier.
                                logger?.error("Error applying modifier $modifier. ${e.message}")
                                logger?.error(e.stackTraceToString())
                            }
                        }
                    }

                    node
                }

                is AndroidViewNode -> {
                    // A node whose view is null yields null and is dropped when results are
                    // collected.
                    composeNode.view?.let { view ->
                        val simpleName = view::class.simpleName ?: "UnknownView"
                        // Matching is by substring of the class simple name, so any view class
                        // whose name contains ComposeView takes this path.
                        if (simpleName.contains("ComposeView")) {
                            // Nested ComposeView: map its compose children under the view's node
                            val androidViewNode = androidViewSnapshot.createNode(view)
                            // The parent's mask is passed on unchanged, since this node carries no
                            // mask modifiers of its own.
                            androidViewNode.children = buildWireframes(composeNode.children.toList(), parentAmpMask)
                            androidViewNode
                        } else {
                            // Other views are captured by the snapshotter, which receives no mask
                            // level from this tree.
                            androidViewSnapshot.takeSnapshot(view)
                        }
                    }
                }

                else -> null // Other node types are ignored
            }

            // Null results are skipped, so the returned list can be shorter than the input but
            // keeps its order.
            wireframeNode?.let { wireframeNodes.add(wireframeNode) }
        }

        return wireframeNodes
    }
}
