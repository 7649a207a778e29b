/*
 * Pairs a caller-supplied id with a list of child nodes of any type.
 */
package dom.replay

class FragmentNode(val id: Int, val childNodes: List<*>) : SerialState()
