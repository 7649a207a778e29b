/*
 * Checks once, on first read, whether a Compose UI class loads, and caches the answer.
 */
package app.replay.compose

object ComposeAvailability {
    /**
     * True when Compose UI is on the class path at run time.
     */
    val isAvailable: Lazy<Boolean> = lazy {
        runCatching { Class.forName("androidx.compose.ui.node.RootForTest") }.isSuccess
    }
}
