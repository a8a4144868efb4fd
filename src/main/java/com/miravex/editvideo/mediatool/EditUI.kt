package com.miravex.editvideo.mediatool

private const val MIN_TIME_FRAME = 1000

private const val SHOW_PROGRESS = 2
