// Stand-in for Compose's Android host view, which comes only from a registry that is not reachable
// here. It composes its content with Compose for Desktop's ImageComposeScene at the view's size and
// the display's density, and offers that scene as a RootForTest. Android views added to it are its
// embedded views.
package androidx.compose.ui.platform

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.unit.Density

class AndroidComposeView(context: Context) : FrameLayout(context), RootForTest {
    private var content: @Composable () -> Unit = {}
    private var scene: ImageComposeScene? = null

    override val density: Density = Density(context.resources.displayMetrics.density)

    /**
     * Throws before the first layout, unlike Compose's Android host, which has its semantics owner
     * from construction.
     */
    override val semanticsOwner: SemanticsOwner
        get() = checkNotNull(scene) { "AndroidComposeView is not laid out" }.semanticsOwners.first()

    @Deprecated("Not offered by this stand-in")
    override val textInputService: TextInputService
        get() = throw UnsupportedOperationException("not offered by this stand-in")

    /**
     * Always throws, unlike Compose's Android host, which dispatches the key event to its content.
     */
    override fun sendKeyEvent(keyEvent: KeyEvent): Boolean =
        throw UnsupportedOperationException("not offered by this stand-in")

    fun setContent(content: @Composable () -> Unit) {
        this.content = content
        scene?.close()
        scene = null
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (scene == null || changed) {
            scene?.close()
            // Desktop's scene root wraps its content, where a real host measures it at exactly the
            // view's size: a full-size box passes that size on.
            scene = ImageComposeScene(width, height, density) {
                Box(Modifier.fillMaxSize(), propagateMinConstraints = true) { content() }
            }.also { it.render() }
        }
    }
}
