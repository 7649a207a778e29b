package dom.replay

/**
 * One pointer of a touch: its interaction type (7 down, 9 up), the target node, the raw
 * position and the pointer id.
 */
class MouseInteractionData(val type: Int, val nodeId: Int, val mouseX: Float, val mouseY: Float, val id: Int)
