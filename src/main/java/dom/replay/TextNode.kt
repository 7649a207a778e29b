package dom.replay

/**
 * Leaf node that holds text content and has no child list, unlike FragmentNode and ElementNode.
 */
class TextNode(id: Int, textContent: String) : SerialState()
