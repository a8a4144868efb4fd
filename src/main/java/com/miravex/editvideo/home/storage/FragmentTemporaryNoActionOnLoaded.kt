/*
 * Completion callback with an empty body, for loads needing nothing after.
 */
package com.miravex.editvideo.home.storage

internal object FragmentTemporaryNoActionOnLoaded : () -> Unit {
    override fun invoke() {}
}
