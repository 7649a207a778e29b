/*
 * Robolectric tests that place a Compose host holding one embedded TextView inside a FrameLayout,
 * below a 40 px TextView, and snapshot the whole screen. The helper returns the host's wireframe
 * together with the host view, so tests can compare bounds with its real screen location. One test
 * checks node types, bounds, text style and layout id. The other checks how ampMask, ampUnmask and
 * ampBlock combine.
 */
package app.replay.compose

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.amplitude.android.sessionreplay.Diagnostics
import com.amplitude.android.sessionreplay.compose.ampBlock
import com.amplitude.android.sessionreplay.compose.ampMask
import com.amplitude.android.sessionreplay.compose.ampUnmask
import com.amplitude.common.Logger
import dom.replay.ViewDescriptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import snapshot.ViewSnapshotter

@RunWith(RobolectricTestRunner::class)
class ComposeSnapshotTest {

    /**
     * Only errors are kept; the first test expects this list to stay empty, so any error logged
     * during the scan fails it.
     */
    private val errors = mutableListOf<String>()
    private val logger = object : Logger {
        override fun debug(message: String) {}
        override fun warn(message: String) {}
        override fun error(message: String) { errors += message }
    }

    private fun snapshot(content: @Composable () -> Unit): Pair<ViewDescriptor, AndroidComposeView> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = AndroidComposeView(activity)
        host.setContent(content)
        // Added after setContent, so it is a child view of the host; both tests expect its
        // "embedded" label inside the Compose wireframe.
        host.addView(TextView(activity).apply { text = "embedded" }, FrameLayout.LayoutParams(100, 30))
        val root = FrameLayout(activity)
        root.addView(TextView(activity).apply { text = "above" }, FrameLayout.LayoutParams(200, 40))
        // The 50 px top margin puts the host below the 40 px TextView, so screen bounds differ
        // from bounds in root.
        root.addView(host, FrameLayout.LayoutParams(300, 300).apply { topMargin = 50 })
        activity.setContentView(root)
        // Runs the pending layout pass; AndroidComposeView builds its scene in onLayout, and
        // asking for its semantics owner before that throws.
        shadowOf(Looper.getMainLooper()).idle()
        val diagnostics = Diagnostics()
        val snapshot = ViewSnapshotter(logger, diagnostics, null).takeSnapshot(root)!!
        // One Compose timing entry is expected for the single Compose host in the tree.
        assertEquals(1, diagnostics.captureComposeMs.size)
        // Index 1, because the "above" TextView is the root's first child.
        return snapshot.children!![1] to host
    }

    /**
     * Flattens depth-first, parent before children, so single and count see every node.
     */
    private fun ViewDescriptor.all(): List<ViewDescriptor> = listOf(this) + children.orEmpty().flatMap { it.all() }

    @Test
    fun capturesComposeContentWithBoundsOnScreen() {
        val (wireframe, host) = snapshot {
            Column {
                Box(Modifier.size(40.dp).background(Color.Red))
                BasicText("Hello", style = TextStyle(Color.Blue, 12.sp, textAlign = TextAlign.Center))
                Box(Modifier.size(20.dp).padding(2.dp).layoutId("header").semantics { role = Role.Button })
                Image(BitmapPainter(ImageBitmap(4, 4)), null)
            }
        }
        // Expected bounds come from the real screen location, not constants, because Robolectric
        // decides where the content starts.
        val location = IntArray(2).also { host.getLocationOnScreen(it) }
        assertEquals("ComposeContainerView", wireframe.viewClassName)
        assertEquals(listOf(location[0], location[1], 300, 300), listOf(wireframe.left, wireframe.top, wireframe.width, wireframe.height))
        val nodes = wireframe.all()
        // Color.Red is ARGB 0xFFFF0000; written alpha last, as in ColorHex, it becomes #ff0000ff.
        val red = nodes.single { it.backgroundColor == "#ff0000ff" }
        // The first Column child sits at the host's top-left, and 40.dp comes out as 40, so the
        // test density is 1.
        assertEquals(listOf(location[0], location[1], 40, 40), listOf(red.left, red.top, red.width, red.height))
        val text = nodes.single { it.label == "Hello" }
        assertEquals("ComposeTextView", text.viewClassName)
        // The text starts directly below the 40-high red box.
        assertEquals(location[1] + 40, text.top)
        // Color.Blue gives #0000ffff in the same alpha-last form.
        assertEquals(listOf("sans-serif", 12f, "center", "#0000ffff"), listOf(text.fontFamily, text.textSize, text.horizontalAlign, text.textColor))
        // The layoutId value shows up quoted as the resource name of the node whose role is
        // Button.
        assertEquals("\"header\"", nodes.single { it.viewClassName == "ComposeButton" }.resourceName)
        assertEquals(1, nodes.count { it.viewClassName == "ComposeImageView" })
        // The embedded Android view keeps its own class name.
        assertEquals("TextView", nodes.single { it.label == "embedded" }.viewClassName)
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun maskModifiersMaskUnmaskAndBlock() {
        val (wireframe, _) = snapshot {
            Column {
                Column(Modifier.ampMask()) {
                    BasicText("Secret")
                    BasicText("Still", Modifier.ampUnmask())
                }
                BasicTextField("typed", {}, Modifier.ampUnmask())
                BasicTextField("hidden", {})
                Box(Modifier.ampBlock()) { BasicText("Blocked") }
                Box(Modifier.ampBlock().ampUnmask()) { BasicText("Blocked") }
                Box(Modifier.ampBlock().ampMask()) { BasicText("Blocked") }
            }
        }
        val labels = wireframe.all().mapNotNull { it.label }
        // Masked text keeps its length: "Secret" gives six stars and "Still" five, so ampUnmask
        // inside an ampMask column does not reveal it. The unmasked field shows "typed" and the
        // plain field "hidden" is masked. The three blocked boxes give no label, and the embedded
        // TextView stays readable.
        assertEquals(listOf("******", "*****", "typed", "******", "embedded"), labels)
        val blocked = wireframe.all().filter { it.viewClassName == "AmpBlockedView" }
        // All three blocked boxes become AmpBlockedView with no children, whatever mask modifier
        // follows ampBlock.
        assertEquals(listOf(null, null, null), blocked.map { it.children })
    }
}
