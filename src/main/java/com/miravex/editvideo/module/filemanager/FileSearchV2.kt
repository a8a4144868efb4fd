/*
 * Loads the device's video entries from MediaStore whose storage path contains a given substring
 * and turns each row into a MediaFile. The single suspend function moves the work onto the IO
 * dispatcher, then picks one of two query shapes by API level. From Q up, it matches against
 * RELATIVE_PATH and takes size and timestamps from MediaStore columns. Older versions match the
 * absolute DATA path and read size and modification time from the file itself. Results keep the
 * cursor's descending date order, newest first.
 */
package com.miravex.editvideo.module.filemanager

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore

import com.miravex.editvideo.common.AppLog
import com.miravex.editvideo.model.MediaFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FileSearch"

class FileSearchV2 {
    companion object {
        /**
         * Must be called from a coroutine. The result is a fresh ArrayList the caller may modify.
         * If the resolver returns a null cursor, the use block is skipped and an empty list comes
         * back.
         */
        suspend fun queryVideo(context: Context, filter: String): MutableList<MediaFile> =
            withContext(Dispatchers.IO) {
                val listFiles = ArrayList<MediaFile>()
                // RELATIVE_PATH exists only from Q onward, so this branch decides both which
                // column the filter is matched against and where each field's value comes from.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val projection = arrayOf(
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DATE_TAKEN,
                        MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.RELATIVE_PATH,
                        MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DESCRIPTION,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE
                    )
                    // RELATIVE_PATH holds only the directory part, so the file name itself is
                    // never matched here. The filter is wrapped in % on both sides so it matches
                    // anywhere in that path: "Camera" becomes "%Camera%" and matches a
                    // RELATIVE_PATH such as "DCIM/Camera/". Binding it as a selection argument
                    // keeps quotes in the filter from breaking the SQL.
                    val query = MediaStore.Video.Media.RELATIVE_PATH + " like ?"
                    val selectionArgs = arrayOf("%$filter%")
                    // Rows are ordered by DATE_TAKEN, newest first, while the timestamp stored on
                    // each MediaFile below is DATE_ADDED.
                    val sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC"
                    context.contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, query, selectionArgs, sortOrder
                    )
                        ?.use { cursor ->
                            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            // Column indexes are looked up once, before the loop.
                            // getColumnIndexOrThrow throws IllegalArgumentException if a projected
                            // column is absent, and nothing on this branch catches it, so it
                            // propagates out of queryVideo.
                            val dateTakenColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                            val dateAddColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                            val nameColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                            val pathColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH)
                            val mimeTypeColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                            val descriptionColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION)
                            val durationColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                            // Unlike the pre-Q branch, these reads are not wrapped in try, so a
                            // row that throws aborts the whole query instead of being skipped.
                            while (cursor.moveToNext()) {
                                val id = cursor.getLong(idColumn)
                                val dateTaken = cursor.getLong(dateTakenColumn)
                                val dateAdded = cursor.getLong(dateAddColumn)
                                val name = cursor.getString(nameColumn)
                                val path = cursor.getString(pathColumn)
                                val description = cursor.getString(descriptionColumn)
                                val duration = cursor.getLong(durationColumn)
                                val size = cursor.getLong(sizeColumn)
                                // The content URI is the video collection URI with the row id
                                // appended; id 42 gives the collection URI followed by "/42".
                                val contentUri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                                )
                                val mimeType = cursor.getString(mimeTypeColumn)
                                AppLog.e(TAG, "dateTaken $dateTaken")
                                AppLog.e(TAG, "dateAdded $dateAdded")
                                // DATE_ADDED is in seconds, so it is multiplied by 1000 to give
                                // milliseconds, matching the File.lastModified value the pre-Q
                                // branch passes in the same position: 1600000000 becomes
                                // 1600000000000. The sixth argument is null because no absolute
                                // path is read on this branch. The seventh carries the relative
                                // path, where the pre-Q branch passes the parent directory.
                                listFiles.add(
                                    MediaFile(
                                        id,
                                        name,
                                        dateAdded * 1000,
                                        mimeType,
                                        contentUri,
                                        null,
                                        path,
                                        description,
                                        size,
                                        duration
                                    )
                                )
                            }
                        }
                } else {
                    // Before Q, the projection reads DATA, the absolute file path, instead of
                    // RELATIVE_PATH. It has no SIZE column, because size is taken from the file
                    // below.
                    val projection = arrayOf(
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DESCRIPTION,
                        MediaStore.Video.Media.DURATION,
                    )
                    // The substring match is the same as above but runs against the full absolute
                    // path, so the filter can also hit the file name or directories above the
                    // media folder.
                    val query = MediaStore.Video.Media.DATA + " like ?"
                    val selectionArgs = arrayOf("%$filter%")
                    val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
                    context.contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, query, selectionArgs, sortOrder
                    )
                        ?.use { cursor ->
                            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                            val dateColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                            val nameColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                            val mimeTypeColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                            val descriptionColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION)
                            val durationColumn =
                                cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                            while (cursor.moveToNext()) {
                                // Each row is read inside its own try. One bad row, for example a
                                // null DATA value that makes File(path) throw, is logged and
                                // skipped while the remaining rows are still collected.
                                try {
                                    val id = cursor.getLong(idColumn)
                                    val name = cursor.getString(nameColumn)
                                    val path = cursor.getString(pathColumn)
                                    val description = cursor.getString(descriptionColumn)
                                    val duration = cursor.getLong(durationColumn)
                                    val contentUri = ContentUris.withAppendedId(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                                    )
                                    val mimeType = cursor.getString(mimeTypeColumn)
                                    // Timestamp and size come from the file system here.
                                    // lastModified is already in milliseconds. Both lastModified
                                    // and length return 0 when the file is missing or unreadable,
                                    // so such rows are still added, with zero values.
                                    val file = File(path)
                                    listFiles.add(
                                        MediaFile(
                                            id,
                                            name,
                                            file.lastModified(),
                                            mimeType,
                                            contentUri,
                                            path,
                                            file.parentFile?.path,
                                            description,
                                            file.length(),
                                            duration
                                        )
                                    )
                                } catch (e: Exception) {
                                    AppLog.e(TAG, "Error find sql $e")
                                }

                            }
                        }
                }
                // This list is the value of withContext, handed back to the caller's context once
                // the IO work finishes.
                listFiles
            }
    }
}
