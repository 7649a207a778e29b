package tree

import android.view.View

/**
 * An Android view embedded in Compose content; its children are the view's own Compose scan.
 */
class AndroidViewNode(val view: View?, override val children: Sequence<ComposeNode>) : ComposeNode()
