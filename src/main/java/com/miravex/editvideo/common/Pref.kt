/*
 * Reads and writes typed values in one private SharedPreferences file named "Pref", keyed by the
 * caller's string. Each setter ignores a null or empty key, writes through an editor and commits
 * synchronously by default; passing asynchronous = true uses apply instead. Getters return the
 * stored value or the given default. Every method rethrows a failure as a plain Exception whose
 * message names the method.
 */
package com.miravex.editvideo.common

import android.content.Context
import android.content.SharedPreferences

class Pref {

    companion object {
        /**
         * The preferences are fetched on each call and no instance is kept, so any Context can be
         * passed.
         */
        private fun getSettings(context: Context): SharedPreferences {
            return context.getSharedPreferences(KEY_SETTING, Context.MODE_PRIVATE)
        }

        private const val KEY_SETTING = "Pref"

        fun putInt(context: Context, key: String?, value: Int, asynchronous: Boolean = false) {
            // A null or empty key writes nothing and raises no error.
            if (key != null && key != "") {
                try {
                    val editor = getSettings(context).edit()
                    editor.putInt(key, value)

                    // commit blocks until the value is on disk and reports the result; apply
                    // updates memory at once and writes in the background.
                    if (asynchronous) {
                        editor.apply()
                    } else {
                        editor.commit()
                    }
                } catch (e: Exception) {
                    // The original exception survives only as text in the message, after "putInt
                    // -> ", so callers must catch Exception.
                    throw Exception("putInt -> " + e)
                }
            }
        }

        /**
         * Unlike the setters, the key is passed on unchecked. A value stored under the same key
         * with another type throws ClassCastException, which is rethrown here as Exception.
         */
        fun getInt(context: Context, key: String?, valueDefault: Int): Int {
            try {
                return getSettings(context).getInt(key, valueDefault)
            } catch (e: Exception) {
                throw Exception("getInt -> " + e)
            }
        }

        fun putLong(context: Context, key: String?, value: Long, asynchronous: Boolean = false) {
            if (key != null && key != "") {
                try {
                    val editor = getSettings(context).edit()
                    editor.putLong(key, value)

                    if (asynchronous) {
                        editor.apply()
                    } else {
                        editor.commit()
                    }
                } catch (e: Exception) {
                    throw Exception("putLong -> " + e)
                }
            }
        }

        fun getLong(context: Context, key: String?, valueDefault: Long): Long {
            try {
                return getSettings(context).getLong(key, valueDefault)
            } catch (e: Exception) {
                throw Exception("getLong -> " + e)
            }
        }

        fun putString(
            context: Context,
            key: String?,
            value: String?,
            asynchronous: Boolean = false
        ) {
            if (key != null && key != "") {
                try {
                    val editor = getSettings(context).edit()
                    // A null value is passed on as it is, and SharedPreferences treats putString
                    // with null like removing the key.
                    editor.putString(key, value)

                    if (asynchronous) {
                        editor.apply()
                    } else {
                        editor.commit()
                    }
                } catch (e: Exception) {
                    throw Exception("putString -> " + e)
                }
            }
        }

        /**
         * valueDefault may be null, so a missing key yields null.
         */
        fun getString(context: Context, key: String?, valueDefault: String?): String? {
            try {
                return getSettings(context).getString(key, valueDefault)
            } catch (e: Exception) {
                throw Exception("getString -> " + e)
            }
        }

        fun putBoolean(
            context: Context,
            key: String?,
            value: Boolean,
            asynchronous: Boolean = false
        ) {
            if (key != null && key != "") {
                try {
                    val editor = getSettings(context).edit()
                    editor.putBoolean(key, value)

                    if (asynchronous) {
                        editor.apply()
                    } else {
                        editor.commit()
                    }
                } catch (e: Exception) {
                    throw Exception("putBoolean -> " + e)
                }
            }
        }

        fun getBoolean(context: Context, key: String?, valueDefault: Boolean): Boolean {
            try {
                return getSettings(context).getBoolean(key, valueDefault)
            } catch (e: Exception) {
                throw Exception("getBoolean -> " + e)
            }
        }
    }
}
