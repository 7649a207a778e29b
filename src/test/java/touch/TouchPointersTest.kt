/*
 * Builds two-pointer MotionEvents and checks that buildPointers gives one event per pointer for
 * down and up, with type, target, pointer id and position, and returns null for a move.
 */
package touch

import android.view.MotionEvent
import com.google.gson.Gson
import dom.replay.ElementNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchPointersTest {

    private fun event(action: Int): MotionEvent {
        // Pointer ids are 3 and 4, at (10,20) and (30,40).
        val properties = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i + 3; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = 10f + i * 20; y = 20f + i * 20 } }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun downAndUpGiveOneEventPerPointer() {
        val down = TouchPointers.buildPointers(event(MotionEvent.ACTION_DOWN), 500L)!!.map { JSONObject(Gson().toJson(it)) }
        assertEquals(2, down.size)
        for ((i, json) in down.withIndex()) {
            val data = json.getJSONObject("value")
            assertEquals(500L, json.getLong("timestamp"))
            // Type 7 means down, the target is the body's node id, and the pointer id comes from
            // the event.
            assertEquals(listOf(7, ElementNode.nodeId, 3 + i), listOf(data.getInt("type"), data.getInt("nodeId"), data.getInt("id")))
            assertEquals(listOf(10.0 + i * 20, 20.0 + i * 20), listOf(data.getDouble("mouseX"), data.getDouble("mouseY")))
        }
        val up = TouchPointers.buildPointers(event(MotionEvent.ACTION_UP), 500L)!!.map { JSONObject(Gson().toJson(it)) }
        // Up events are stamped 1000 ms after the given time, so 500 gives 1500.
        assertEquals(listOf(1500L, 1500L), up.map { it.getLong("timestamp") })
        assertEquals(9, up[0].getJSONObject("value").getInt("type"))
        assertNull(TouchPointers.buildPointers(event(MotionEvent.ACTION_MOVE), 500L))
    }
}
