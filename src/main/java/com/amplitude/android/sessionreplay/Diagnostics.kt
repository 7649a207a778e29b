/*
 * Holds mutable timing lists that capture code appends to; tests check their sizes.
 */
package com.amplitude.android.sessionreplay

/**
 * Timings in milliseconds: whole snapshots in captureMs, Compose wireframe building in
 * captureComposeMs.
 */
class Diagnostics {
    val captureMs = mutableListOf<Long>()
    val captureComposeMs = mutableListOf<Long>()
}
