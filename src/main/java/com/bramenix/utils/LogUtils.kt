/*
 * A thin wrapper over android.util.Log; a tag is the class's simple name.
 */
package com.bramenix.utils

import android.util.Log

object LogUtils {
    fun makeLogTag(cls: Class<*>): String = cls.simpleName

    fun LOGD(tag: String, message: String) {
        Log.d(tag, message)
    }
}
