package com.miravex.editvideo.home.storage

const val FROM_TEMPORARY = "FROM_TEMPORARY"
