package dom.replay

/**
 * When id is omitted, nextId() runs again for every instance created.
 */
class ElementNode(
    id: Int = nextId(),
    tagName: String,
    attributes: Map<String, Any?> = mapOf(),
    childNodes: List<*> = listOf<Any>(),
    ) : SerialState() {

    companion object {
        // Taken once from the shared counter when the class is initialised
        @JvmField
        val nextNodeId = ++next
    }

}
