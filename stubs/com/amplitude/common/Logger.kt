// Stand-in for the logger interface of the maker's common library, which cannot be had here:
// only the members that this library calls. The host app hands in its own implementation.
package com.amplitude.common

interface Logger {
    fun debug(message: String)

    fun warn(message: String)

    fun error(message: String)
}
