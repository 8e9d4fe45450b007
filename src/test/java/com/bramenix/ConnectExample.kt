/*
 * Runs the connect flow once on Robolectric, as a host app would, and prints each step. It
 * initializes PhylloConnect with a page address, a user id, a display name and a callback that
 * prints every outcome. open only queues the start, so the test builds the queued activity itself.
 * It then prints the loaded address, finishes the page load by hand, prints the script handed to
 * the page and backs out.
 */
package com.bramenix

import com.bramenix.activities.ConnectWebActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The example host app: `mvn -q test -Dtest=ConnectExample`. Robolectric plays the device. */
@RunWith(RobolectricTestRunner::class)
class ConnectExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val initMap = mapOf("environment" to "https://connect.example/", "userId" to "user-1", "clientDisplayName" to "Example")
        PhylloConnect.initialize(app, initMap, object : ConnectCallback {
            override fun onAccountConnected(accountId: String?, workPlatformId: String?, userId: String?) =
                println("connected: $accountId $workPlatformId $userId")
            override fun onAccountDisconnected(accountId: String?, workPlatformId: String?, userId: String?) =
                println("disconnected: $accountId $workPlatformId $userId")
            override fun onExit(reason: String?, userId: String?) = println("exit: $reason $userId")
            override fun onConnectionFailure(reason: String?, workPlatformId: String?, userId: String?) =
                println("failure: $reason $workPlatformId $userId")
            override fun onTokenExpired(userId: String?) = println("token expired: $userId")
        })
        PhylloConnect.open()
        // nextStartedActivity takes the intent queued by open. setup runs create, start and
        // resume, so the page address is already loaded when the shadow is read.
        val screen = Robolectric.buildActivity(ConnectWebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = shadowOf(screen.mWebView)
        println("loaded: ${web.lastLoadedUrl}")
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself with the loaded address, and the screen then hands the page its script.
        web.webViewClient.onPageFinished(screen.mWebView, web.lastLoadedUrl)
        println("handed to the page: ${web.lastEvaluatedJavascript}")
        screen.onBackPressed() // the user leaves the screen
    }
}
