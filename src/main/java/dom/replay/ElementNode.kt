package dom.replay

/**
 * When id is omitted, nextId() runs again for every instance created.
 */
class ElementNode(
    val id: Int = IdSequence.nextId(),
    val tagName: String,
    val attributes: Map<String, Any?> = mapOf(),
    val childNodes: List<*> = listOf<Any>(),
    ) : SerialState() {

    companion object {
        // Taken once from the shared counter when the class is initialised
        @JvmField
        val nodeId = ++next
    }

}
