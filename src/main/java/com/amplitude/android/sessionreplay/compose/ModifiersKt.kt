package com.amplitude.android.sessionreplay.compose

import androidx.annotation.Keep
import androidx.compose.ui.Modifier
import compose.mask.MaskModifierElement

/**
 * Amplitude session replay modifiers
 *
 * This file contains extension functions for Compose [Modifier] that allow you to mask, unmask, or block
 * UI elements during session replay capture.
 */

/**
 * Marks a Composable element for masking in session replay captures.
 *
 * @return Modified [Modifier] that marks the element for masking
 */
@Keep
fun Modifier.ampMask(): Modifier {
    // Appends the "amp-mask" tag after any modifiers already on the receiver, so earlier modifiers
    // in the chain are kept.
    return this.then(MaskModifierElement("amp-mask"))
}

/**
 * Unmasks content within its scope during session replay captures.
 *
 * @return Modified [Modifier] that unmasks content within its scope
 */
@Keep
fun Modifier.ampUnmask(): Modifier {
    // Same pattern as ampMask, but with the "amp-unmask" tag, which is what tells it apart.
    return this.then(MaskModifierElement("amp-unmask"))
}

/**
 * Blocks a Composable element from being captured in session replay.
 *
 * @return Modified [Modifier] that marks the element to be blocked from capture
 */
@Keep
fun Modifier.ampBlock(): Modifier {
    // The "amp-block" tag is the only difference from the other two modifiers.
    return this.then(MaskModifierElement("amp-block"))
}
