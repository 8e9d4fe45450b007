/*
 * Keeps the host app's setup in a singleton. initialize stores the application context, the init
 * map, the page address taken from "environment", the user id and the callback. open then starts
 * ConnectWebActivity in a new task, and later code reads these fields. trackEvent only writes a
 * debug log line with the event name and its property map, tagged "PhylloConnect" by makeLogTag.
 */
package com.bramenix

import android.content.Context
import android.content.Intent
import com.bramenix.activities.ConnectWebActivity
import com.bramenix.utils.LogUtils

/** Where the connect page is; the host app gives its address as the init map's "environment". */
class Environment(val webviewUrl: String)

object PhylloConnect {
    const val PARAM_SDK = "sdk"
    const val PARAM_EXTERNAL_SDK_NAME = "externalSdkName"
    private val TAG = LogUtils.makeLogTag(PhylloConnect::class.java)

    enum class EVENT {
        WEBVIEW_OPEN, WEBVIEW_CLOSE, PLATFORM_POPUP_OPEN, PLATFORM_POPUP_CLOSE, EXTERNAL_LINK_OPEN, EXTERNAL_LINK_CLOSE
    }

    private lateinit var context: Context
    var initMap: Map<String, Any?> = emptyMap()
    lateinit var environment: Environment
    var userId: String? = null
    var callback: ConnectCallback? = null

    /**
     * Must run before open, because context is lateinit; the application context is kept, not the
     * caller's.
     */
    fun initialize(context: Context, initMap: Map<String, Any?>, callback: ConnectCallback) {
        this.context = context.applicationContext
        this.initMap = initMap
        // "environment" must map to a String, or the cast throws; "userId" may be absent and then
        // stays null.
        environment = Environment(initMap["environment"] as String)
        userId = initMap["userId"] as String?
        this.callback = callback
    }

    fun open() {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from an application context
        // rather than an activity.
        val intent = Intent(context, ConnectWebActivity::class.java)
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun trackEvent(event: EVENT, properties: Map<String, String?>) {
        LogUtils.LOGD(TAG, "${event.name} $properties")
    }
}
