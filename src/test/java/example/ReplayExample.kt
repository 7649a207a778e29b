/*
 * Builds a screen of plain widgets plus a masked Compose column, snapshots the decor view and
 * converts the wireframe with NodeStyleConverter. The events list holds the meta event first, then
 * the full snapshot, then one touch down and one touch up. The test asserts nothing, so it fails
 * only if a step throws or a non-null assertion trips.
 */
package example

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AndroidComposeView
import com.amplitude.android.sessionreplay.compose.ampMask
import com.amplitude.android.sessionreplay.compose.ampUnmask
import com.google.gson.Gson
import dom.replay.FullSnapshotEvent
import dom.replay.Holder
import dom.replay.MetaEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import snapshot.EventEncoder
import snapshot.ViewSnapshotter
import style.NodeStyleConverter
import touch.TouchPointers
import java.util.zip.Inflater

/**
 * The host app's part, run under Robolectric: a screen is snapshotted, converted, wrapped in
 * events with a touch down and up, encoded, and each encoded event is printed inflated.
 */
@RunWith(RobolectricTestRunner::class)
class ReplayExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        screen.addView(TextView(activity).apply { text = "Welcome" })
        screen.addView(EditText(activity).apply { setText("my password") })
        screen.addView(Button(activity).apply { text = "Sign in" })
        screen.addView(ImageView(activity).apply { setImageResource(android.R.drawable.star_on) })
        // With the amp-block tag this view becomes a blocked box with no label, as
        // ViewSnapshotterTest checks.
        screen.addView(TextView(activity).apply { text = "Card 4242"; tag = "amp-block" })
        val compose = AndroidComposeView(activity)
        compose.setContent {
            // The column's mask hides "Balance 100", and, as ComposeSnapshotTest shows, the inner
            // ampUnmask does not reveal "Help".
            Column(Modifier.ampMask()) {
                BasicText("Balance 100")
                BasicText("Help", Modifier.ampUnmask())
            }
        }
        // These 300 by 120 px become the size of the Compose scene built at layout.
        screen.addView(compose, LinearLayout.LayoutParams(300, 120))
        activity.setContentView(screen)
        // Runs the pending layout, so views have bounds and the Compose scene exists before the
        // snapshot.
        shadowOf(Looper.getMainLooper()).idle()

        val now = System.currentTimeMillis()
        // The decor view covers the whole window, and its width and height feed the meta event.
        val wireframe = ViewSnapshotter(null, null, null).takeSnapshot(activity.window.decorView)!!
        val events = mutableListOf<Holder>(
            MetaEvent(wireframe.width, wireframe.height, now, "android://example"),
            FullSnapshotEvent(NodeStyleConverter(listOf()).convertNode(wireframe), now),
        )
        // One pointer at (40, 90); buildPointers returns null for other actions, so only down and
        // up are sent.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 40f, 90f, 0)
            events += TouchPointers.buildPointers(touch, now)!!
        }
        for (encoded in EventEncoder().encodeEvents(events)) {
            val inflater = Inflater()
            // Each result is a JSON string whose characters are the deflated bytes, one per
            // ISO-8859-1 char, so re-encoding as Latin-1 gives the compressed bytes back.
            inflater.setInput(Gson().fromJson(encoded, String::class.java).toByteArray(Charsets.ISO_8859_1))
            // The 1 MiB buffer limits the output; inflate returns the number of bytes written, and
            // only that many are printed.
            val out = ByteArray(1 shl 20)
            println(String(out, 0, inflater.inflate(out), Charsets.UTF_8))
        }
    }
}
