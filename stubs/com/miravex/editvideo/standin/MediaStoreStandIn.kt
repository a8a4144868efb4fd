// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: rows in
// SQLite, files on disk. The host registers it: Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
package com.miravex.editvideo.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/**
 * One table holds all media. A Uri ending in a number (content://media/external/video/media/3)
 * is that row; any other Uri of the authority is the whole collection.
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "media_standin.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT," +
                        " _display_name TEXT, relative_path TEXT, mime_type TEXT, description TEXT," +
                        " datetaken INTEGER, date_added INTEGER, duration INTEGER DEFAULT 0," +
                        " _size INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Without DATA the file goes to <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>; its folder
     * is created. Returns the collection Uri with the new _id appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues().apply { values?.let { putAll(it) } }
        if (row.getAsString(DATA) == null) {
            val relative = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
            val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            row.put(DATA, File(File(Environment.getExternalStorageDirectory(), relative), name).path)
        }
        File(row.getAsString(DATA)).parentFile?.mkdirs()
        val id = helper.writableDatabase.insertOrThrow(TABLE, null, row)
        return ContentUris.withAppendedId(uri, id)
    }

    /** _size is first refreshed from each file's length, as files are written after the insert. */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val db = helper.writableDatabase
        db.query(TABLE, arrayOf(ID, DATA), null, null, null, null, null).use { c ->
            while (c.moveToNext()) {
                val size = ContentValues().apply { put(SIZE, c.getString(1)?.let { File(it).length() } ?: 0L) }
                db.update(TABLE, size, "$ID = ?", arrayOf(c.getLong(0).toString()))
            }
        }
        val (sel, args) = where(uri, selection, selectionArgs)
        return db.query(TABLE, projection, sel, args, null, null, sortOrder)
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        return helper.writableDatabase.update(TABLE, values, sel, args)
    }

    /** Removes the matching rows and their files. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (sel, args) = where(uri, selection, selectionArgs)
        val db = helper.writableDatabase
        db.query(TABLE, arrayOf(DATA), sel, args, null, null, null).use { c ->
            while (c.moveToNext()) c.getString(0)?.let { File(it).delete() }
        }
        return db.delete(TABLE, sel, args)
    }

    /** Opens the row's DATA file in the given mode ("w" creates it). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(DATA), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: throw FileNotFoundException("No file for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    // On an item Uri the selection is narrowed to its _id; values stay SQL parameters.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return Pair(selection, args)
        val sel = if (selection.isNullOrEmpty()) "$ID = ?" else "$ID = ? AND ($selection)"
        return Pair(sel, arrayOf(id.toString()) + args.orEmpty())
    }

    companion object {
        private const val TABLE = "files"
        private const val ID = MediaStore.MediaColumns._ID
        private const val DATA = MediaStore.MediaColumns.DATA
        private const val SIZE = MediaStore.MediaColumns.SIZE
    }
}
