package dom.replay

/**
 * Groups child nodes under one id, with no tag name or attributes, unlike ElementNode.
 */
class FragmentNode(id: Int, childNodes: List<*>) : SerialState()
