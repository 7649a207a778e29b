/*
 * Wraps the element as a document inside a fragment with a freshly drawn id, paired with a zero
 * initial offset.
 */
package dom.replay

class FullSnapshotEvent(node: ElementNode, val timestamp: Long) : Holder(
    mapOf(
        "node" to FragmentNode(
            id = IdSequence.nextId(),
            childNodes = listOf(DocumentFactory.wrapInDocument(node))
        ),
        "initialOffset" to mapOf("left" to 0, "top" to 0),
        )
)
