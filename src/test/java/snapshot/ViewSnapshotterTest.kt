/*
 * Robolectric tests of ViewSnapshotter on real widgets. One puts ten children in a vertical
 * LinearLayout and checks which become nodes, with their labels, colours, screen bounds, images
 * and blocking. The other reads typeface, all caps, gravity-based alignment, compound drawables
 * and per-corner radii from a single TextView.
 */
package snapshot

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.Diagnostics
import dom.replay.ViewDescriptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import style.BorderRadii

@RunWith(RobolectricTestRunner::class)
class ViewSnapshotterTest {

    @Test
    fun snapshotsShownViewsWithTextMaskingAndImages() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Every child gets 200 by 40 px, so each one sits 40 px below the one before.
        fun add(view: View) = root.addView(view, LinearLayout.LayoutParams(200, 40))
        add(TextView(activity).apply { text = "Hello"; setTextColor(Color.RED) })
        add(EditText(activity).apply { setText("secret") })
        add(EditText(activity).apply { setText("shown"); tag = "amp-unmask" })
        // A password input type masks a plain TextView too: "pass" gives four stars.
        add(TextView(activity).apply { text = "pass"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        // The background tint is read as the background colour: 0xFF112233 gives #112233ff.
        add(Button(activity).apply { text = "Go"; backgroundTintList = ColorStateList.valueOf(0xFF112233.toInt()) })
        add(ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.BLUE)) })
        add(FrameLayout(activity).apply { tag = "amp-block"; addView(TextView(activity).apply { text = "inside" }) })
        // Only the gradient's first colour is reported, and its alpha comes out as ff: 0x8000FF00
        // gives #00ff00ff. cornerRadius 6 gives 6 on all four corners.
        add(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x8000FF00.toInt(), Color.BLUE)).apply { cornerRadius = 6f } })
        // GONE views are dropped, which is why ten children give nine nodes.
        add(View(activity).apply { visibility = View.GONE })
        // Even with no drawable, this 1 by 1 ImageView still yields a PNG.
        root.addView(ImageView(activity), LinearLayout.LayoutParams(1, 1))
        activity.setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()

        val diagnostics = Diagnostics()
        // Scale is set to 0.5, yet the asserted width and height stay at 200 by 40.
        val node = ViewSnapshotter(null, diagnostics, null).apply { scale = 0.5f }.takeSnapshot(root)!!
        // One takeSnapshot call adds one captureMs entry.
        assertEquals(1, diagnostics.captureMs.size)
        val c = node.children!!
        assertEquals(9, c.size)
        // An EditText is masked unless it is tagged amp-unmask: "secret" gives six stars, while
        // "shown" stays readable.
        assertEquals(listOf("Hello", "******", "shown", "****", "Go"), c.take(5).map { it.label })
        assertEquals(listOf("TextView", "EditText", "EditText", "TextView", "Button", "ImageView", "AmpBlockedView", "View", "ImageView"), c.map { it.viewClassName })
        assertEquals("#ff0000ff", c[0].textColor)
        assertEquals("#112233ff", c[4].backgroundColor)
        // Expected bounds are the EditText's location on screen.
        val location = IntArray(2).also { root.getChildAt(1).getLocationOnScreen(it) }
        assertEquals(listOf(location[0], location[1], 200, 40), listOf(c[1].left, c[1].top, c[1].width, c[1].height))
        for (image in listOf(c[5], c[8])) {
            val png = Base64.decode(image.imageBase64, Base64.DEFAULT)
            // Only the four PNG signature bytes are compared.
            assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
        }
        // The blocked FrameLayout drops its child TextView and has no label.
        assertNull(c[6].children)
        assertNull(c[6].label)
        assertEquals("#00ff00ff", c[7].backgroundColor)
        assertEquals(BorderRadii(6, 6, 6, 6), c[7].cornerRadii)
    }

    @Test
    fun readsTypefaceCapsAlignmentAndCompoundDrawables() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val text = TextView(activity).apply {
            text = "Caps"
            isAllCaps = true
            // With TEXT_ALIGNMENT_GRAVITY, alignment comes from gravity END|BOTTOM, giving end
            // both horizontally and vertically.
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            gravity = android.view.Gravity.END or android.view.Gravity.BOTTOM
            typeface = android.graphics.Typeface.MONOSPACE
            // Only the left compound drawable is set, so the flags read 1,0,0,0 in left, top,
            // right, bottom order.
            setCompoundDrawables(ColorDrawable(Color.RED).apply { setBounds(0, 0, 8, 8) }, null, null, null)
        }
        // cornerRadii holds x,y pairs per corner, starting top-left and going clockwise. The
        // values 1 to 4 land in BorderRadii's four slots in that corner order.
        text.background = GradientDrawable().apply { cornerRadii = floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f) }
        activity.setContentView(text)
        shadowOf(Looper.getMainLooper()).idle()
        val node: ViewDescriptor = ViewSnapshotter(null, null, null).takeSnapshot(text)!!
        assertEquals(listOf("monospace", true, "end", "end"), listOf(node.fontFamily, node.allCaps, node.horizontalAlign, node.verticalAlign))
        assertEquals(BorderRadii(1, 0, 0, 0), node.compoundDrawables)
        assertEquals(BorderRadii(1, 2, 3, 4), node.cornerRadii)
    }
}
