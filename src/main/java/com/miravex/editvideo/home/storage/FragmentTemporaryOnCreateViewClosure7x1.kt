package com.miravex.editvideo.home.storage

internal object FragmentTemporaryOnCreateViewClosure7x1 : () -> Unit {
    override fun invoke() {}
}
