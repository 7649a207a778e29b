/*
 * Encodes a full snapshot of one TextView and a meta event, inflates each result back to JSON and
 * checks the values. The snapshot must be a fragment holding html, then body, then the view's div
 * with its text. The meta event must carry its href and size, and both events carry version and
 * timestamp.
 */
package snapshot

import com.google.gson.Gson
import dom.replay.ElementNode
import dom.replay.FullSnapshotEvent
import dom.replay.Holder
import dom.replay.MetaEvent
import dom.replay.ViewDescriptor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import style.NodeStyleConverter
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
class EventEncoderTest {

    /**
     * Reverses the encoding: the Gson-decoded string's chars are the deflated bytes, one per
     * Latin-1 char, and the output is limited to 64 KiB.
     */
    private fun inflate(encoded: String): JSONObject {
        val inflater = Inflater()
        inflater.setInput(Gson().fromJson(encoded, String::class.java).toByteArray(Charsets.ISO_8859_1))
        val out = ByteArray(1 shl 16)
        return JSONObject(String(out, 0, inflater.inflate(out), Charsets.UTF_8))
    }

    @Test
    fun encodesSnapshotAndMetaEventsWithTheirValues() {
        // The view has id 7, sits at (0,0), measures 100 by 20 and has the label "Hi".
        val tree = ViewDescriptor(7, "TextView", null, 0, 0, 100, 20, label = "Hi")
        val events = listOf(FullSnapshotEvent(NodeStyleConverter(listOf()).convertNode(tree), 1000L), MetaEvent(320, 480, 999L, "app://main"))
        // Results come back in input order, snapshot first and meta second, even though meta has
        // the earlier timestamp.
        val (snapshot, meta) = EventEncoder().encodeEvents(events).map { inflate(it) }

        assertEquals(listOf("v1", 1000L), listOf(snapshot.getString("v"), snapshot.getLong("timestamp")))
        val value = snapshot.getJSONObject("value")
        assertEquals(0, value.getJSONObject("initialOffset").getInt("left"))
        val fragment = value.getJSONObject("node")
        // The fragment takes Holder.nextId, html is id 0 and body is ElementNode.nodeId, so only
        // the view keeps its own id, 7.
        assertEquals(Holder.nextId, fragment.getInt("id"))
        val html = fragment.getJSONArray("childNodes").getJSONObject(0)
        assertEquals(listOf(0, "html"), listOf(html.getInt("id"), html.getString("tagName")))
        val body = html.getJSONArray("childNodes").getJSONObject(0)
        assertEquals(listOf(ElementNode.nodeId, "body"), listOf(body.getInt("id"), body.getString("tagName")))
        val view = body.getJSONArray("childNodes").getJSONObject(0)
        // The view becomes a div that carries its Android class in data-view-class.
        assertEquals(listOf(7, "div", "TextView"), listOf(view.getInt("id"), view.getString("tagName"), view.getJSONObject("attributes").getString("data-view-class")))
        val text = view.getJSONArray("childNodes").getJSONObject(0)
        assertEquals("Hi", text.getString("textContent"))

        assertEquals(listOf("v1", 999L), listOf(meta.getString("v"), meta.getLong("timestamp")))
        val metaValue = meta.getJSONObject("value")
        assertEquals(listOf("app://main", 320, 480), listOf(metaValue.getString("href"), metaValue.getInt("width"), metaValue.getInt("height")))
    }
}
