package compose.mask

import androidx.compose.ui.Modifier

/**
 * Marks a composable with a mask tag: "amp-mask", "amp-unmask" or "amp-block".
 */
class MaskModifierElement(val value: String) : Modifier.Element
