package tree

/**
 * A node of a scanned Compose tree. Children are produced lazily.
 */
abstract class ComposeNode {
    abstract val children: Sequence<ComposeNode>
}
