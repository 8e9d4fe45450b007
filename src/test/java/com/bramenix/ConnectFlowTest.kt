/*
 * Tests ConnectWebActivity and ChromeTabActForWeb on Robolectric, starting each screen the way a
 * host app would. A dynamic proxy records every ConnectCallback call as the method name plus its
 * argument list. events reads the debug lines that trackEvent logs under the "PhylloConnect" tag.
 * Tests can therefore assert both on host callbacks and on the event trail. Page navigation is
 * simulated by calling the WebView client's shouldOverrideUrlLoading with a proxied request.
 */
package com.bramenix

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import androidx.browser.customtabs.CustomTabsIntent
import com.bramenix.activities.ChromeTabActForWeb
import com.bramenix.activities.ConnectWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/** The flows of the connect screen and the sign-in tab, run from PhylloConnect.open(). */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val page = "https://connect.example/web"
    /**
     * oAuthURL comes last, and its own query c=1&s=2 follows unencoded. authorization_id parses as
     * A1 and work_platform_id as W1, while the sign-in address must be taken from the raw text
     * after the marker.
     */
    private val authLink = "phyllo://auth?authorization_id=A1&work_platform_id=W1&oAuthURL=https://sign.example/o?c=1&s=2"
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    /**
     * All five callback methods take arguments, so a is never null here; an exit becomes
     * "onExit[BACK_PRESSED, u1]". Returning null suits these Unit methods.
     */
    private val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectCallback::class.java)) { _, m, a ->
        calls += m.name + a.toList(); null
    } as ConnectCallback

    /**
     * The extra pairs follow environment and userId, so they can add keys such as externalSdkName;
     * a repeated key would override, because mapOf keeps the last value.
     */
    private fun open(vararg extra: Pair<String, Any?>): ActivityController<ConnectWebActivity> {
        PhylloConnect.initialize(app, mapOf("environment" to page, "userId" to "u1", *extra), callback)
        PhylloConnect.open()
        return Robolectric.buildActivity(ConnectWebActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * Answers getUrl with the parsed address and every other call with the redirect flag, so
     * isRedirect reports that flag.
     */
    private fun request(url: String, redirect: Boolean) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else redirect
    } as WebResourceRequest

    /**
     * The result is true when the client takes the navigation over, and false when the WebView may
     * load the address itself.
     */
    private fun ConnectWebActivity.link(url: String, redirect: Boolean = false) =
        shadowOf(mWebView).webViewClient.shouldOverrideUrlLoading(mWebView, request(url, redirect))

    private fun ConnectWebActivity.script() = shadowOf(mWebView).lastEvaluatedJavascript

    private fun events() = ShadowLog.getLogsForTag("PhylloConnect").map { it.msg }

    /**
     * Hiding the loader first shows that onPageStarted makes it visible again, rather than it just
     * staying visible from setup.
     */
    @Test
    fun openShowsPageAndLoader() {
        val screen = open().get()
        assertTrue(screen.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(page, shadowOf(screen.mWebView).lastLoadedUrl)
        assertEquals("WEBVIEW_OPEN {url=$page, reason=null}", events().single())
        screen.mLoader.visibility = View.GONE
        shadowOf(screen.mWebView).webViewClient.onPageStarted(screen.mWebView, page, null)
        assertEquals(View.VISIBLE, screen.mLoader.visibility)
    }

    @Test
    fun pageGetsInitParameters() {
        val screen = open().get()
        val client = shadowOf(screen.mWebView).webViewClient
        // A finished load of any other address hides the loader but hands no script; only the
        // environment page gets javascript:initialize with the init map plus "sdk":"native".
        client.onPageFinished(screen.mWebView, "https://other.example/")
        assertNull(screen.script())
        assertEquals(View.GONE, screen.mLoader.visibility)
        client.onPageFinished(screen.mWebView, page)
        val script = screen.script()!!
        assertTrue(script.startsWith("javascript:initialize({") && "\"sdk\":\"native\"" in script && "\"userId\":\"u1\"" in script)

        // externalSdkName replaces the "native" sdk value, and a load error also hides the loader.
        val flutter = open(PhylloConnect.PARAM_EXTERNAL_SDK_NAME to "flutter").get()
        shadowOf(flutter.mWebView).webViewClient.onReceivedError(flutter.mWebView, null, null)
        assertEquals(View.GONE, flutter.mLoader.visibility)
        shadowOf(flutter.mWebView).webViewClient.onPageFinished(flutter.mWebView, page)
        assertTrue(flutter.script()!!.contains("\"sdk\":\"flutter\""))
    }

    @Test
    fun authLinkOpensSignInTab() {
        val screen = open().get()
        assertTrue(screen.link(authLink))
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(1011, started.requestCode)
        assertEquals(ChromeTabActForWeb::class.java.name, started.intent.component!!.className)
        assertEquals("https://sign.example/o?c=1&s=2", started.intent.getStringExtra("authUrl"))
        assertEquals("A1", started.intent.getStringExtra("authID"))
        // The name, closed_by and reason keys are logged as empty rather than null, even though
        // authLink has no work_platform_name.
        assertEquals("PLATFORM_POPUP_OPEN {url=https://sign.example/o?c=1&s=2, work_platform_name=, work_platform_id=W1, " +
            "closed_by=, reason=}", events().last())

        // The tab activity built from the captured intent must launch a custom tab with a session
        // extra and stay open while that tab shows.
        val tab = Robolectric.buildActivity(ChromeTabActForWeb::class.java, started.intent).setup().get()
        val custom = shadowOf(tab).nextStartedActivity
        assertEquals(Uri.parse("https://sign.example/o?c=1&s=2"), custom.data)
        assertTrue(custom.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertFalse(tab.isFinishing)
    }

    @Test
    fun closedSignInTabTellsPageFailed() {
        val screen = open().get()
        screen.link(authLink)
        val started = shadowOf(screen).nextStartedActivityForResult
        val tab = Robolectric.buildActivity(ChromeTabActForWeb::class.java, started.intent).setup()
        // Pause then stop is the custom tab covering the activity; restart then resume is the user
        // coming back. Only on that return does the activity finish with RESULT_OK.
        tab.pause().stop()
        assertFalse(tab.get().isFinishing)
        tab.restart().resume()
        assertTrue(tab.get().isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(tab.get()).resultCode)
        val result = shadowOf(tab.get()).resultIntent
        assertEquals("A1", result.getStringExtra("oAuthId"))

        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertEquals("javascript:redirectControl(\"status\\u003dfailed\\u0026authorization_id\\u003dA1\");", screen.script())
    }

    @Test
    fun signInTabWithoutAddressFinishesAtOnce() {
        // An empty authUrl counts as missing: the activity finishes during setup and starts
        // nothing.
        val tab = Robolectric.buildActivity(ChromeTabActForWeb::class.java, Intent().putExtra("authUrl", "")).setup().get()
        assertTrue(tab.isFinishing)
        assertNull(shadowOf(tab).nextStartedActivity)
    }

    @Test
    fun platformRedirectReachesRunningScreen() {
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("phyllo://auth?code=c1&state=s1"))
        val info = app.packageManager.resolveActivity(redirect, 0)!!.activityInfo
        assertEquals(ConnectWebActivity::class.java.name, info.name)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode)
        val screen = open()
        screen.newIntent(redirect)
        assertEquals("javascript:redirectControl(\"code\\u003dc1\\u0026state\\u003ds1\");", screen.get().script())
    }

    @Test
    fun outcomesReachHostCallback() {
        val screen = open().get()
        screen.link("phyllo://connected?account_id=a1&work_platform_id=w1&user_id=u1")
        screen.link("phyllo://disconnected?account_id=a1&work_platform_id=w1&user_id=u1")
        // Connected and disconnected links log no PLATFORM_POPUP_CLOSE. A failure after an auth
        // link logs one whose url is the whole auth link.
        assertFalse(events().any { it.startsWith("PLATFORM_POPUP_CLOSE") })
        screen.link(authLink)
        screen.link("phyllo://failure?reason=denied&work_platform_id=w1&user_id=u1")
        assertTrue(events().last().startsWith("PLATFORM_POPUP_CLOSE {url=$authLink"))
        // A failure leaves the screen open, while tokenExpired and exit finish it.
        assertFalse(screen.isFinishing)
        screen.link("phyllo://tokenExpired?user_id=u1")
        assertTrue(screen.isFinishing)

        val exiting = open().get()
        exiting.link("phyllo://exit?reason=DONE&user_id=u1")
        assertTrue(exiting.isFinishing)
        assertEquals("WEBVIEW_CLOSE {url=phyllo://exit?reason=DONE&user_id=u1, reason=DONE}", events().last())
        // Both screens share one callback, so calls holds each outcome once, in order, with values
        // taken from the link query.
        assertEquals(listOf("onAccountConnected[a1, w1, u1]", "onAccountDisconnected[a1, w1, u1]",
            "onConnectionFailure[denied, w1, u1]", "onTokenExpired[u1]", "onExit[DONE, u1]"), calls)
    }

    @Test
    fun externalLinkGoesToChromeElseChooser() {
        val screen = open()
        // Redirects and the environment page stay in the WebView; any other address goes out, to
        // the com.android.chrome package first.
        assertFalse(screen.get().link("https://help.example/faq", redirect = true))
        assertFalse(screen.get().link(page))
        assertTrue(screen.get().link("https://help.example/faq"))
        val chrome = shadowOf(screen.get()).nextStartedActivity
        assertEquals("com.android.chrome", chrome.`package`)
        assertEquals(Uri.parse("https://help.example/faq"), chrome.data)
        assertTrue(events().last().startsWith("EXTERNAL_LINK_OPEN {url=https://help.example/faq"))
        // Coming back through pause and resume is what logs EXTERNAL_LINK_CLOSE.
        screen.pause().resume()
        assertTrue(events().last().startsWith("EXTERNAL_LINK_CLOSE {url=https://help.example/faq"))

        // With activity checks on and only the chooser resolvable, starting the Chrome intent
        // throws ActivityNotFoundException. The screen then falls back to a chooser and shows the
        // toast.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo())
        screen.get().link("https://help.example/terms")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen.get()).nextStartedActivity.action)
        assertEquals("Chrome Browser App is not installed ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backClosesScreenAndExits() {
        val screen = open().get()
        // Back gives BACK_PRESSED both as the exit reason and as the WEBVIEW_CLOSE reason, with an
        // empty url.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("onExit[BACK_PRESSED, u1]"), calls)
        assertEquals("WEBVIEW_CLOSE {url=, reason=BACK_PRESSED}", events().last())
    }
}
