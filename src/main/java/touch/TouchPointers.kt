/*
 * Turns a touch MotionEvent into one mouse-interaction event per active pointer for replay. Only
 * the first-finger down and the last-finger up are recorded, and every other action returns null.
 */
package touch

import android.os.Build
import android.view.MotionEvent
import dom.replay.ElementNode
import dom.replay.MouseInteractionData
import dom.replay.MouseInteractionEvent

object TouchPointers {
    fun buildPointers(motionEvent: MotionEvent, time: Long): ArrayList<MouseInteractionEvent>? {
        // ACTION_POINTER_DOWN, ACTION_MOVE and other masked actions fall through to the null
        // return.
        val type = when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> 7
            MotionEvent.ACTION_UP -> 9
            else -> {
                return null // ignore other actions
            }
        }
        val pointersList = ArrayList<MouseInteractionEvent>()
        val pointerCount = motionEvent.pointerCount
        for (i in 0 until pointerCount) {
            val id = motionEvent.getPointerId(i)
            // Every pointer gets the same node id, read from ElementNode.
            val nodeId = ElementNode.nodeId
            // Per-pointer raw coordinates exist only from API 29. Older devices report the primary
            // pointer's position for every pointer.
            val mouseX = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                motionEvent.getRawX(i)
            } else {
                motionEvent.rawX
            }
            val mouseY = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                motionEvent.getRawY(i)
            } else {
                motionEvent.rawY
            }
            // The 1000 added to time for up events keeps them after the matching down event.
            val data = MouseInteractionData(type, nodeId, mouseX, mouseY, id)

            pointersList.add(
                MouseInteractionEvent(
                    data,
                    if (type == 9) time + 1000 else time
                )
            )
        }
        return pointersList
    }
}
