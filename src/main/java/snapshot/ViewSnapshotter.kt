/*
 * Walks a live Android view hierarchy and builds a matching tree of ViewDescriptor nodes for
 * session replay. takeSnapshot is the entry point: it times one recursive pass of snapshotNode and
 * reports the time to diagnostics and the logger. For each shown, non-empty view, createNode fills
 * in identity, class name, resource name, screen position and size. snapshotNode then adds
 * background color, padding, corner radii, text styling with masking, an optional PNG capture and
 * the children. A Compose host view is handed to the Compose scanner and mapper instead. The
 * mutable scale field is read on every image capture, so changing it affects later snapshots.
 */
package snapshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.replay.compose.ComposeAvailability
import app.replay.compose.ComposeWireframeMapper
import app.replay.compose.scan.ComposeTreeScanner
import color.ColorHex
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.common.Logger
import dom.replay.ViewDescriptor
import style.BorderRadii
import java.io.ByteArrayOutputStream
import java.util.Date

internal class ViewSnapshotter(
    private val logger: Logger?,
    private val diagnostics: Diagnostics?,
    private val captureClassNames: Set<String>?,
) {

    /**
     * Bitmap size factor: at 0.5 a 200x100 view gives a 100x50 bitmap, and no side is under one
     * pixel. The canvas is scaled by the same amount, so the view still draws in its own coordinates.
     */
    var scale: Float = 1.0F
    /**
     * The mapper is built once per snapshotter and receives this instance as androidViewSnapshot.
     * checkComposeAvailable() is applied at construction.
     */
    private val composeMapper: ComposeWireframeMapper =
        ComposeWireframeMapper(
            androidViewSnapshot = this,
            logger = logger,
            diagnostics = diagnostics,
        ).checkComposeAvailable()

    /**
     * Returns null for a filtered view, otherwise a node. Blocked and Compose views return early,
     * so none of the styling steps below apply to them.
     */
    private fun snapshotNode(view: View): ViewDescriptor? {
        // Filter out hidden, empty-sized views and `ViewStub`s.
        if (!view.isShown || view.width <= 0 || view.height <= 0) return null
        if (view is ViewStub) return null

        // For a blocked view, createNode already reports the class name AmpBlockedView. The node
        // returned on the next check therefore carries only id, name, position and size.
        val node = createNode(view)

        // Skip the entire subtree if this view is tagged with a block tag
        if (hasTagContaining(view, "amp-block")) return node

        // Compose: hand off the subtree to the Compose scanner. If Compose is
        // not available or the scan does not yield exactly one top-level node,
        // fall back to a single `AndroidComposeView` placeholder node.
        if (node.viewClassName == "AndroidComposeView") {
            return if (!ComposeAvailability.isAvailable.value) {
                composeMapper.logger?.error(
                    "Compose is not available. Skipping Compose snapshot. Learn more at " +
                        "https://developer.android.com/develop/ui/compose/setup",
                )
                // The fallback node has no children, label or background color.
                createNode(view)
            } else {
                val scanned = ComposeTreeScanner.scan(view).nodes()
                // The timing covers only wireframe building, not the scan above, and is added to
                // captureComposeMs.
                val t0 = Date().time
                val wireframes = composeMapper.buildWireframes(scanned, "")
                val t1 = Date().time
                composeMapper.diagnostics?.captureComposeMs?.add(t1 - t0)
                if (wireframes.size == 1) {
                    wireframes[0]
                } else {
                    composeMapper.logger?.error(
                        "Scanned view returned ${wireframes.size} top-level nodes. Expected 1.",
                    )
                    createNode(view)
                }
            }
        }

        // background color
        var backgroundColor: String? = null
        // drawableColor unwraps ripple and inset layers. A drawable type it does not handle leaves
        // backgroundColor null.
        val background = view.background
        if (background != null) {
            val color = drawableColor(background)
            if (color != null) {
                backgroundColor = color
            }
        }
        // Keep the button background color as it is.
        if (view is Button) {
            // The tint is read for the enabled state only, with TRANSPARENT as the fallback when
            // the list has no matching entry.
            val enabledState = intArrayOf(android.R.attr.state_enabled)
            val backgroundTintColor = view.backgroundTintList?.getColorForState(enabledState, Color.TRANSPARENT)
            // A button's tint replaces any background color found above; with no tint list that
            // color stays.
            backgroundColor = if (backgroundTintColor != null) {
                ColorHex.toHex(backgroundTintColor)
            } else {
                backgroundColor
            }
        }
        // Keep the toolbar color as it is.
        if (view.viewClassName == "ActionBarContainer") {
            // The theme's colorPrimary replaces whatever color the background gave, even a button
            // tint.
            val typedValue = TypedValue()
            val theme = view.context.theme
            theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
            backgroundColor = ColorHex.toHex(typedValue.data)
        }
        node.backgroundColor = backgroundColor

        // padding
        val padding: Rect? = run {
            // Only inset and ripple backgrounds report padding. For an inset, the padding comes
            // from the drawable it wraps, not from the inset itself.
            if (view.background != null) {
                var d: Drawable = view.background
                val padding = Rect()
                when (d) {
                    is InsetDrawable -> {
                        d.drawable?.getPadding(padding)
                        padding
                    }
                    is RippleDrawable -> {
                        d.getPadding(padding)
                        padding
                    }
                    else -> null
                }
            } else {
                null
            }
        }
        // The padding is stored in a BorderRadii, and a zero side becomes null: Rect(8, 0, 8, 0)
        // gives BorderRadii(8, null, 8, null).
        if (padding != null) {
            val left = if (padding.left == 0) null else padding.left
            val top = if (padding.top == 0) null else padding.top
            val right = if (padding.right == 0) null else padding.right
            val bottom = if (padding.bottom == 0) null else padding.bottom
            node.padding = BorderRadii(left, top, right, bottom)
        }

        // corner radii
        val cornerRadii: BorderRadii? = run {
            if (view.background != null) {
                val background = view.background
                when (background) {
                    is GradientDrawable -> {
                        val radii = try {
                            // The array holds an x and a y radius per corner, from top-left
                            // clockwise; each corner's x radius is read.
                            background.cornerRadii?.let { array ->
                                BorderRadii(array[0].toInt(), array[2].toInt(), array[4].toInt(), array[6].toInt())
                            }
                        } catch (e: Exception) {
                            this.logger?.error("Error getting cornerRadii.")
                            null
                        }
                        // With no per-corner array, or after an error reading it, one positive
                        // cornerRadius goes to all four corners, truncated: 12.7f gives 12 on
                        // each.
                        radii ?: run {
                            val cornerRadius = background.cornerRadius
                            if (cornerRadius > 0.0f) {
                                BorderRadii(cornerRadius.toInt(), cornerRadius.toInt(), cornerRadius.toInt(), cornerRadius.toInt())
                            } else {
                                null
                            }
                        }
                    }
                    is RippleDrawable -> {
                        // The automatic radius is recorded as a fixed 10 on every side.
                        if (background.radius == RippleDrawable.RADIUS_AUTO) {
                            BorderRadii(10, 10, 10, 10)
                        } else if (background.radius != 0) {
                            BorderRadii(background.radius, background.radius, background.radius, background.radius)
                        } else {
                            null
                        }
                    }
                    else -> null
                }
            } else {
                null
            }
        }
        node.cornerRadii = cornerRadii

        if (view is TextView) {
            // The hint is used when the text is null or empty, so hints are masked by the same
            // rules below.
            val textString = if (!view.text.isNullOrEmpty()) view.text.toString() else view.hint?.toString() ?: ""

            // Mask or block the label according to the view's tags, class and input type
            val maskedLabel =
                when {
                    // Branch order sets precedence: block wins over unmask, and unmask wins over
                    // the EditText, input type 129 and amp-mask rules. Masking keeps the length,
                    // so "hello" becomes "*****".
                    hasTagContaining(view, "amp-block") -> ""
                    hasTagContaining(view, "amp-unmask") -> textString
                    view.viewClassName.contains("EditText") ||
                        view.inputType == 129 ||
                        hasTagContaining(view, "amp-mask") ->
                        "*".repeat(textString.length)
                    else -> textString
                }
            node.label = maskedLabel

            // Text color, and text size in pixels.
            node.textColor = ColorHex.toHex(view.currentTextColor)
            node.textSize = view.textSize

            // Typefaces are compared by identity with the system defaults; any other typeface
            // leaves fontFamily unset.
            val typeface = when {
                view.typeface == Typeface.DEFAULT -> "sans-serif"
                view.typeface == Typeface.DEFAULT_BOLD -> "sans-serif-bold"
                view.typeface == Typeface.MONOSPACE -> "monospace"
                view.typeface == Typeface.SERIF -> "serif"
                else -> null
            }
            if (typeface != null) {
                node.fontFamily = typeface
            }

            // Only true is stored; false leaves allCaps null.
            node.allCaps = if (view.isAllCaps) true else null

            // Vertical alignment defaults to "center" and only changes for gravity-based
            // alignment. Other alignments leave horizontalAlign unset.
            node.verticalAlign = "center"
            when (view.textAlignment) {
                View.TEXT_ALIGNMENT_TEXT_START, View.TEXT_ALIGNMENT_VIEW_START -> node.horizontalAlign = "start"
                View.TEXT_ALIGNMENT_TEXT_END, View.TEXT_ALIGNMENT_VIEW_END -> node.horizontalAlign = "end"
                View.TEXT_ALIGNMENT_CENTER -> node.horizontalAlign = "center"
                View.TEXT_ALIGNMENT_GRAVITY -> {
                    // Gravity is split by mask. For gravity CENTER, the horizontal part is
                    // CENTER_HORIZONTAL, giving "center", and the vertical part is
                    // CENTER_VERTICAL, also giving "center".
                    node.horizontalAlign = when (view.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                        Gravity.START, Gravity.LEFT -> "start"
                        Gravity.END, Gravity.RIGHT -> "end"
                        Gravity.CENTER_HORIZONTAL, Gravity.CENTER -> "center"
                        else -> "start"
                    }

                    // Handle verticalAlign (vertical gravity)
                    node.verticalAlign = when (view.gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                        Gravity.TOP -> "start"
                        Gravity.BOTTOM -> "end"
                        Gravity.CENTER_VERTICAL, Gravity.CENTER -> "center"
                        else -> "center"
                    }
                }
            }

            // Record which sides carry compound drawables
            val drawables = view.compoundDrawables
            // The loop only finds whether any side has a drawable, then writes flags for all four
            // sides at once, in the order left, top, right, bottom. A single right drawable gives
            // BorderRadii(0, 0, 1, 0). With none, compoundDrawables stays unset.
            loop@ for (i in drawables.indices) {
                val drawable = drawables[i]
                if (drawable != null) {
                    node.compoundDrawables = BorderRadii(
                        if (drawables[0] != null) 1 else 0,
                        if (drawables[1] != null) 1 else 0,
                        if (drawables[2] != null) 1 else 0,
                        if (drawables[3] != null) 1 else 0,
                    )
                    break@loop
                }
            }
        }

        // Render image views and configured classes into a base64 PNG
        if ((view is ImageView || this.captureClassNames?.contains(view.viewClassName) == true) && view.isLaidOut) {
            // Capture covers image views plus views whose class name, as viewClassName reports it,
            // is in captureClassNames. A null set means image views only. isLaidOut is checked so
            // the view is not drawn before layout.
            val bitmap = Bitmap.createBitmap(
                (view.width * scale).toInt().coerceAtLeast(1),
                (view.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)
            view.draw(canvas)
            node.imageBase64 = encodeBitmap(bitmap)
        }

        // Children are visited in index order, and rejected children are dropped. A group whose
        // children are all rejected gets an empty list rather than null.
        if (view is ViewGroup && view.childCount > 0) {
            val children = arrayListOf<ViewDescriptor>()
            for (i in 0 until view.childCount) {
                val subview: View? = view.getChildAt(i)
                if (subview != null) {
                    val childNode = snapshotNode(subview)
                    if (childNode != null) children.add(childNode)
                }
            }
            node.children = children
        }

        return node
    }

    /**
     * Times the whole recursive pass in wall-clock milliseconds using Date. It returns null when
     * the root view itself is filtered out.
     */
    fun takeSnapshot(view: View): ViewDescriptor? {
        val t0 = Date().time
        val results = snapshotNode(view)
        val t1 = Date().time
        this.diagnostics?.captureMs?.add(t1 - t0)
        this.logger?.debug("snapshot complete (${t1 - t0} ms)")
        return results
    }

    private fun encodeBitmap(bitmap: Bitmap): String? {
        // The stream starts at the bitmap's allocation byte count. Base64.DEFAULT output contains
        // line breaks.
        if (bitmap.width <= 0 || bitmap.height <= 0 || bitmap.isRecycled) return null
        return ByteArrayOutputStream(bitmap.allocationByteCount).use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 30, stream)
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        }
    }

    private fun hasTagContaining(view: View, substring: String): Boolean {
        // Tags that are not strings, null included, never match. The tag is lowercased but the
        // substring is not, so callers must pass lowercase text.
        val tag = view.tag as? String ?: return false
        return tag.lowercase().contains(substring)
    }

    /**
     * Resolves a drawable to a hex color by recursion: a ripple uses its first layer and an inset
     * uses the drawable it wraps. Any error while reading ripple layers gives null.
     */
    private fun drawableColor(drawable: Drawable): String? {
        return when (drawable) {
            is ColorDrawable -> {
                ColorHex.toHex(drawable.color)
            }

            // for Button ripple Color
            is RippleDrawable -> {
                try {
                    if (drawable.numberOfLayers > 0) {
                        val colorDrawable: Drawable? = drawable.getDrawable(0)
                        return if (colorDrawable != null) drawableColor(colorDrawable) else null
                    } else {
                        return null
                    }
                } catch (e: Throwable) {
                    return null
                }
            }

            is InsetDrawable -> {
                return drawable.drawable?.let { drawableColor(it) }
            }

            is GradientDrawable -> {
                if (drawable.colors != null && drawable.colors!!.isNotEmpty()) {
                    val color = drawable.colors?.get(0)
                    if (color != null) {
                        // Only the first gradient color is used, and its alpha is dropped, so a
                        // half-transparent red is recorded as opaque red.
                        val redColorValue = Color.red(color)
                        val greenColorValue = Color.green(color)
                        val blueColorValue = Color.blue(color)
                        val opaqueColor: Int = Color.rgb(redColorValue, greenColorValue, blueColorValue)
                        return ColorHex.toHex(opaqueColor)
                    }
                    return null
                } else {
                    val color = drawable.color
                    // No color state list gives null. A default of opaque white also gives null.
                    return if ((color?.defaultColor ?: return null) != Color.WHITE) {
                        ColorHex.toHex(color.defaultColor)
                    } else {
                        null
                    }
                }
            }

            else -> return null
        }
    }

    private fun sanitizeResourceName(name: String): String {
        // Dots, colons and slashes all become dashes, so "app.pkg:id/title" becomes
        // "app-pkg-id-title".
        return name.replace(Regex("\\."), "-")
            .replace(Regex("[:]"), "-")
            .replace(Regex("[/]"), "-")
    }

    /**
     * Because blocked views report AmpBlockedView, the Compose check and captureClassNames never
     * see their real class. An anonymous class has no simpleName and reports "unknown".
     */
    private val View.viewClassName: String
        get() = if (hasTagContaining(this, "amp-block")) {
            "AmpBlockedView"
        } else {
            this::class.simpleName ?: "unknown"
        }

    internal fun createNode(view: View): ViewDescriptor {
        // The position is absolute on screen, not relative to the parent.
        val pos = IntArray(2)
        view.getLocationOnScreen(pos)

        // The identity hash ties the id to this view object within the process, and two views are
        // not guaranteed distinct ids.
        val viewId = System.identityHashCode(view)
        // Only a positive view id gets a resource name. Any failed lookup becomes null instead of
        // stopping the snapshot.
        val name: String? = try {
            if (view.id > 0 && view.resources != null) {
                val name = view.resources.getResourceName(view.id)
                sanitizeResourceName(name)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        return ViewDescriptor(viewId, view.viewClassName, name, pos[0], pos[1], view.width, view.height)
    }
}
