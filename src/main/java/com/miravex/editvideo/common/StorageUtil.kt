/*
 * Helpers for putting rendered videos into the shared gallery, mapping content Uris back to file
 * paths, and checking free space. copyToGallery creates a MediaStore video entry, or below Android
 * Q a file under external storage with a row pointing at it. It then streams the source into that
 * entry through copyFile. getFileFromUri goes through getPathFromUri, which picks a MediaStore
 * query or a direct path from the document id and otherwise reads the DATA column.
 */
package com.miravex.editvideo.common

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * This is 1024 × 1024 × 1024 = 1,073,741,824 bytes, the space checkStorageNotLow requires.
 */
const val NUM_BYTES_NEEDED_FOR_MY_APP: Long = 1024L * 1024L * 1024L

class StorageUtil {
    companion object {
        /**
         * Returns a content Uri on Q and later, a file Uri before that, or null if the MediaStore
         * insert failed. progress receives the running chunk count, not bytes or a percentage.
         */
        fun copyToGallery(context: Context, fileInput: File, progress: (Long) -> Unit): Uri? {
            val currentTime = System.currentTimeMillis()
            val name = "$currentTime.mp4"

            val resolver = context.contentResolver
            var uriOutput: Uri? = null
            var outputStream: OutputStream? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.DATE_TAKEN, currentTime)
                    // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, hence the division:
                    // 1,234,567 ms becomes 1,234.
                    put(MediaStore.MediaColumns.DATE_ADDED, currentTime / 1000)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, PATH_FOLDER_VIDEO)
                    put(MediaStore.Video.Media.DESCRIPTION, DESCRIPTION)
                }
                uriOutput = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                if (uriOutput != null)
                    // If insert returns null, no stream is opened, the check below shows a toast,
                    // and null is returned.
                    outputStream = resolver.openOutputStream(uriOutput)
            } else {
                // Older releases write through a plain FileOutputStream. The row inserted below
                // records the file's absolute path in DATA, and the Uri it returns is not used.
                val externalDirFolder = Environment.getExternalStorageDirectory()
                val fullPath = "${externalDirFolder}${File.separator}$PATH_FOLDER_VIDEO"
                val fileDir = File(fullPath)
                if (!fileDir.exists()) {
                    fileDir.mkdirs()
                }
                val outputFile = File(fileDir, name)

                val pathFile = outputFile.absolutePath
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.DATE_ADDED, currentTime / 1000)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Images.Media.DESCRIPTION, DESCRIPTION)
                    put(MediaStore.Images.Media.DATA, pathFile)
                }
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)

                outputStream = FileOutputStream(pathFile)
                uriOutput = Uri.fromFile(File(pathFile))
            }

            if (outputStream != null) {
                copyFile(fileInput.inputStream(), outputStream, progress)
            } else {
                Toast.makeText(context, "Error, outputStream is null", Toast.LENGTH_SHORT).show()
            }

            return uriOutput
        }

        // Reports the number of 1 KB chunks copied so far.
        private fun copyFile(
            inputStream: InputStream,
            outputStream: OutputStream,
            progress: (Long) -> Unit
        ) {
            try {
                // With this 1024-byte buffer, a 2,500-byte file reads 1024, 1024 and 452 bytes, so
                // progress sees 1, 2 and 3. The count is of reads, not exact kilobytes.
                val buf = ByteArray(1024)
                var chunks: Long = 0
                var len: Int
                // read returns -1 at end of stream, so an empty input skips the loop and progress
                // is never called.
                while (inputStream.read(buf).also { len = it } > 0) {
                    outputStream.write(buf, 0, len)
                    chunks++
                    progress(chunks)
                }
            } finally {
                // Both streams are closed even when read, write or the progress callback throws,
                // and the exception still propagates.
                outputStream.close()
                inputStream.close()
            }
        }

        /**
         * Resolves the Uri to a file path; nothing is copied.
         */
        fun getFileFromUri(context: Context, uri: Uri): File? {
            // Returns null when no path is found. The File is not checked for existence.
            val path = getPathFromUri(context, uri)
            return if (path != null) {
                File(path)
            } else {
                null
            }
        }

        @SuppressLint("NewApi")
        private fun getPathFromUri(context: Context, uri: Uri): String? {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // Media document ids look like "type:id"; Downloads and storage ids are read below.
                val split = docId.split(":").toTypedArray()

                // An id without ':' leaves one element, so type is the whole id and the size check
                // below sends it to the DATA-column lookup.
                val type = split[0]
                var contentUri: Uri? = null
                var selection: String? = null
                when (type) {
                    "image" -> {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        selection = "_id=?"
                    }
                    "video" -> {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        selection = "_id=?"
                    }
                    "audio" -> {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        selection = "_id=?"
                    }
                    "msf" -> {
                        contentUri = MediaStore.Files.getContentUri("external")
                        selection = "_id=?"
                    }
                    // Downloads gives "raw:<path>", external storage "primary:<relative path>".
                    "raw" -> return docId.substringAfter(":")
                    "primary" -> return "${Environment.getExternalStorageDirectory()}/${docId.substringAfter(":")}"
                }
                // Other ids have no media type: the provider's own DATA column, if any, is read.
                if (contentUri == null || split.size < 2) return getPathFromDataColumn(context, uri)
                // For "video:42", this queries the video table with "_id=?" and argument "42" and
                // returns that row's DATA path.
                val selectionArgs = arrayOf(split[1])
                return getDataColumn(context, contentUri, selection, selectionArgs)
            } else return getPathFromDataColumn(context, uri)
        }

        /**
         * Queries the Uri itself and returns null when there is no cursor or no row.
         * getColumnIndexOrThrow throws IllegalArgumentException if the result has no DATA column.
         */
        private fun getPathFromDataColumn(context: Context, uri: Uri): String? {
            val projection = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.ImageColumns._ID
            )
            val cursor = context.contentResolver.query(uri, projection, null, null, null)
            return try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Video and Images DATA name the same "_data" column, so the projection above
                    // includes it.
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    cursor.getString(columnIndex)
                } else null

            } finally {
                cursor?.close()
            }
        }

        /**
         * The cursor is closed in finally whether or not a row is found.
         */
        private fun getDataColumn(
            context: Context,
            uri: Uri?,
            selection: String?,
            selectionArgs: Array<String>?
        ): String? {
            var cursor: Cursor? = null
            val column = MediaStore.Images.Media.DATA
            val projection = arrayOf(column)
            try {
                cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
                return if (cursor != null && cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    cursor.getString(columnIndex)
                } else null
            } finally {
                cursor?.close()
            }
        }

        /**
         * Builds a path such as newED plus the current milliseconds plus ".mp4" in the app's
         * external files directory. Only the path is built; no file is created.
         */
        fun outputInternalMemory(context: Context): String {
            val outputFile = context.getExternalFilesDir(null)
            return File(outputFile, "newED" + System.currentTimeMillis() + ".mp4").absolutePath
        }

        fun getRootInternalMemory(context: Context): File? {
            return context.getExternalFilesDir(null)
        }

        /**
         * Returns true when at least NUM_BYTES_NEEDED_FOR_MY_APP is available and false when less.
         * Any exception is logged and also yields true.
         */
        fun checkStorageNotLow(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val storageManager =
                        ContextCompat.getSystemService(context, StorageManager::class.java)!!
                    val applicationDirectory = context.getExternalFilesDir(null)!!
                    val applicationDirectoryStorageUuid =
                        storageManager.getUuidForPath(applicationDirectory)
                    // getAllocatableBytes also counts cache space the system could free.
                    // allocateBytes then asks the system to free that much on this volume.
                    val availableStorageInBytes =
                        storageManager.getAllocatableBytes(applicationDirectoryStorageUuid)

                    if (availableStorageInBytes >= NUM_BYTES_NEEDED_FOR_MY_APP) {
                        storageManager.allocateBytes(applicationDirectoryStorageUuid,
                            NUM_BYTES_NEEDED_FOR_MY_APP
                        )
                        return true
                    }
                    return false
                } catch (e: Exception) {
                    Log.e("checkStorage >= O", "Exception ${e.message}")
                }
            } else {
                try {
                    val directory = context.getExternalFilesDir(null)!!.absolutePath
                    val stat = StatFs(directory)
                    // Free bytes are block size times available blocks: 4,096-byte blocks with
                    // 300,000 free give 1,228,800,000, which passes the 1,073,741,824 threshold.
                    return stat.blockSizeLong * stat.availableBlocksLong >= NUM_BYTES_NEEDED_FOR_MY_APP
                } catch (e: Exception) {
                    Log.e("checkStorage >= O", "Exception ${e.message}")
                }
            }
            return true
        }
    }

}
