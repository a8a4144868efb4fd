/*
 * Shared top-level constants: request codes, preference and intent-extra keys, folder names and
 * the storage permission pair. PATH_FOLDER_VIDEO joins Environment.DIRECTORY_DCIM and
 * FOLDER_NAME_ROOT into "DCIM/EditVideo". StorageUtil uses it as the MediaStore relative path and,
 * below Android Q, under the external storage root.
 */
package com.miravex.editvideo.common

import android.Manifest
import android.os.Environment
import java.io.File

/**
 * Request codes 1 to 7 are all distinct, so a single result callback can tell the requests apart.
 */
const val REQUEST_VIDEO_PERMISSIONS = 1
const val REQUEST_ACTION_MANAGE_OVERLAY_PERMISSION = 2
const val REQUEST_GOTO_SETTING_PERMISSION = 3
const val DELETE_PERMISSION_REQUEST = 4
const val REQUEST_SHARE = 5

const val REQUEST_TEMPORARY = 6
const val REQUEST_GALLERY = 7


const val PREF_KEY_lIST_VIDEO_ROOT = "PREF_KEY_lIST_VIDEO_ROOT"

const val PREF_CONFIG_EDIT = "PREF_CONFIG_EDIT"

const val KEY_PATH = "KEY_PATH"
const val KEY_OUTPUT = "KEY_OUTPUT"
const val KEY_NAME_FROM_URI = "KEY_NAME_FROM_URI"
const val KEY_GET_CMD = "KEY_GET_CMD"
const val KEY_RESET = "KEY_RESET"

const val KEY_LENGTH_VIDEO = "KEY_LENGTH_VIDEO"

const val FOLDER_NAME_ROOT = "EditVideo"
const val FOLDER_VIDEO = "Video"
const val FOLDER_PHOTO = "Photo"


const val PREF_PLAYER_ORIENTATION = "PREF_PLAYER_ORIENTATION"

val EDIT_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

val PATH_FOLDER_VIDEO = Environment.DIRECTORY_DCIM + File.separator + FOLDER_NAME_ROOT

const val DESCRIPTION = "new"

const val PREF_SELECTED_PROJECT = "PREF_SELECTED_PROJECT"
const val PREF_DIALOG_CREATE_PROJECT_RADIO_ID = "PREF_DIALOG_CREATE_PROJECT_RADIO_ID"

const val PREF_SEEK_TO = "PREF_SEEK_TO"
