/*
 * Pairs a caller-supplied node id with its text content.
 */
package dom.replay

class TextNode(val id: Int, val textContent: String) : SerialState()
