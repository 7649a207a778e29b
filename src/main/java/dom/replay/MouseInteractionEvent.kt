/*
 * Hands the interaction data straight to Holder and keeps the timestamp alongside it.
 */
package dom.replay

class MouseInteractionEvent(mouseInteractionData: MouseInteractionData, val timestamp: Long) : Holder(mouseInteractionData)
