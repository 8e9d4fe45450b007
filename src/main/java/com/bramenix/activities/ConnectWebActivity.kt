/*
 * Shows the connect web page in a WebView and acts as the bridge between that page and the app.
 * After each page under the connect URL loads, the SDK init parameters are passed into the page
 * through an initialize JavaScript call. Links whose URL starts with "phyllo" are parsed as deep
 * links. Depending on the host, these fire PhylloConnect callbacks, launch ChromeTabActForWeb for
 * OAuth, or finish the activity. Other links open in Chrome, except redirects and the connect URL
 * itself. The OAuth tab's result comes back through onLaunchResult and reaches the page as a
 * redirectControl call, while open and close events are tracked along the way.
 */
package com.bramenix.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.bramenix.DeepLinkParser
import com.bramenix.EventPropertiesBuilder
import com.bramenix.PhylloConnect
import com.bramenix.R
import com.bramenix.utils.LogUtils
import com.bramenix.widgets.LoadingView
import com.google.gson.Gson

class ConnectWebActivity : BaseActivity() {

    lateinit var mWebView: WebView
    lateinit var mLoader: LoadingView
    /**
     * Holds the last auth deep link that carried oAuthURL. trackPopupClose reads it when a
     * "connected" or "failure" link arrives.
     */
    private var authLink: String? = null
    private val TAG = LogUtils.makeLogTag(ConnectWebActivity::class.java)
    /**
     * Overwritten on every page start and reported in the back-press close event.
     */
    var currentUrl = ""
    private var externalUrl = ""
    /**
     * Set by openInChromeTab and cleared by onResume, so each external link produces exactly one
     * close event.
     */
    private var externalLinkOpened: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_web)
        initWindow()
        LogUtils.LOGD(TAG, "onCreate")
        mLoader = findViewById(R.id.loader)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        mWebView = findViewById(R.id.web_container)

        // The page is driven through evaluateJavascript calls (initialize and redirectControl),
        // which need JavaScript enabled.
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.setSupportZoom(true)
        mWebView.settings.setSupportMultipleWindows(false)
        mWebView.webChromeClient = WebChromeClient()
        // The webViewClient property is initialized in the constructor, so it already exists here
        // even though it is declared below onCreate.
        mWebView.webViewClient = webViewClient
        mWebView.settings.pluginState = WebSettings.PluginState.ON
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.loadWithOverviewMode = true
        mWebView.settings.useWideViewPort = true
        PhylloConnect.trackEvent(PhylloConnect.EVENT.WEBVIEW_OPEN, EventPropertiesBuilder.webviewProperties(PhylloConnect.environment.webviewUrl, null))
        mWebView.loadUrl(PhylloConnect.environment.webviewUrl)
    }

    private val webViewClient = object : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Any resource error, including one for a sub-resource, hides the loader.
            hideLoader()
        }


        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            url?.let {
                // Only URLs that start with the connect URL receive the initialize call.
                if (it.startsWith(PhylloConnect.environment.webviewUrl)) {
                    // Hands the SDK init parameters to the connect page
                    val gson = Gson()
                    // The map is copied, so setting the SDK key here leaves PhylloConnect.initMap
                    // unchanged.
                    val params = HashMap(PhylloConnect.initMap)
                    // For example, if the external SDK name key maps to "x", the page gets
                    // PARAM_SDK "x"; without that key it gets "native". A non-String value fails
                    // the cast.
                    if (params.containsKey(PhylloConnect.PARAM_EXTERNAL_SDK_NAME)) {
                        params[PhylloConnect.PARAM_SDK] = params[PhylloConnect.PARAM_EXTERNAL_SDK_NAME] as String
                    } else {
                        params[PhylloConnect.PARAM_SDK] = "native"
                    }
                    // Gson turns the map into a JSON object literal, which makes the call read
                    // initialize({...});.
                    val javascript = "initialize(${gson.toJson(params)});"
                    view?.evaluateJavascript("javascript:$javascript", null)
                }
            }
            hideLoader()

        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            showLoader("")
            // A null url throws NullPointerException.
            currentUrl = url!!
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Any URL with the "phyllo" prefix is consumed here and never loaded. A null request
            // or URL throws because of the !!.
            if (request?.url?.toString()?.startsWith("phyllo")!!) {
                handleDeepLink(request?.url?.toString())
                return true
            } else {
                // A true result stops the WebView from loading the URL, because the link has
                // already been sent to the browser.
                return shouldOpenExternally(request)
            }
        }
    }


    /**
     * Decides whether a link requested by the web view is opened outside the application.
     * The connect page itself and redirects stay inside the web view.
     */
    private fun shouldOpenExternally(
        request: WebResourceRequest?
    ): Boolean {

        val url: String
        // On API N and below, only an exact match of the connect URL stays in the WebView; above
        // N, redirects stay as well. For example, the connect URL with "?a=1" appended does not
        // match, so on API N and below it always goes to Chrome.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            if (PhylloConnect.environment.webviewUrl == request?.url.toString()) {
                return false
            } else {
                url = request?.url.toString()
                openInChromeTab(url)
                return true
            }
        } else {
            if (request!!.isRedirect || PhylloConnect.environment.webviewUrl == request.url.toString()) {
                return false
            }
            url = request.url.toString()
            openInChromeTab(url)
            return true
        }

    }

    private fun trackPopupClose() {
        // Reports a close only when the stored auth link carried oAuthURL, and always gives "user"
        // as the closer.
        if (authLink?.contains("oAuthURL") == true) {
            val queryParamModel = DeepLinkParser.parseQueryParams(authLink)
            PhylloConnect.trackEvent(
                PhylloConnect.EVENT.PLATFORM_POPUP_CLOSE,
                EventPropertiesBuilder.platformPopupProperties(
                    authLink!!, queryParamModel?.workPlatformName ?: "", queryParamModel?.workplatformID
                        ?: "", "user", "Popup closed by User"
                )
            )
        }
    }

    /**
     * Opens a URL in the Chrome app, or lets the user pick a browser when Chrome is missing.
     */
    private fun openInChromeTab(url: String) {
        // Set before launching, so the onResume that follows the return from the browser emits the
        // close event.
        externalLinkOpened = true
        externalUrl = url
        PhylloConnect.trackEvent(
            PhylloConnect.EVENT.EXTERNAL_LINK_OPEN,
            EventPropertiesBuilder.externalLinkProperties(url, "", "")
        )
        val webpage = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Limits the view intent to Chrome. If Chrome is not installed, the package is cleared so
        // the chooser lists any app that can open the link.
        intent.setPackage("com.android.chrome")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Chrome Browser App is not installed ", Toast.LENGTH_SHORT).show()
            intent.setPackage(null)
            val newIntent = Intent.createChooser(intent, "Select Browser")
            startActivity(newIntent)
        }
    }

    private fun handleDeepLink(url: String?) {
        val uri = Uri.parse(url)
        val scheme = uri.getScheme()

        if (TextUtils.equals(scheme, "phyllo")) {
            when (uri.getHost()) {
                "auth" -> if (url?.contains("oAuthURL")!!) {
                    val oAuthURL = DeepLinkParser.extractOAuthUrl(url)
                    val queryParamModel = DeepLinkParser.parseQueryParams(url)

                    // When extractOAuthUrl returns null, the auth link produces no action at all.
                    if (oAuthURL != null) {
                        val bundle = Bundle()
                        bundle.putString("authUrl", oAuthURL)
                        bundle.putString("authID", queryParamModel?.authId)


                        // Stored so that a later "connected" or "failure" link can report the
                        // popup close.
                        authLink = url
                        PhylloConnect.trackEvent(
                            PhylloConnect.EVENT.PLATFORM_POPUP_OPEN,
                            EventPropertiesBuilder.platformPopupProperties(
                                oAuthURL, queryParamModel?.workPlatformName ?: "",
                                queryParamModel?.workplatformID ?: "", "", ""
                            )
                        )

                        // The result returns through onLaunchResult under request code 1011.
                        val intent = Intent(this@ConnectWebActivity, ChromeTabActForWeb::class.java)
                        intent.putExtras(bundle)
                        // 1011 is the request code of the OAuth tab
                        launchForResult(1011, intent)
                    }
                } else {
                    redirectControl(uri.getEncodedQuery())
                }
                "connected" -> {
                    run {
                        val queryParamModel = DeepLinkParser.parseQueryParams(url)
                        PhylloConnect.callback?.onAccountConnected(
                            queryParamModel?.accountID,
                            queryParamModel?.workplatformID,
                            queryParamModel?.userId
                        )
                        // After a successful connection, the popup close is reported, but the
                        // activity stays open.
                        trackPopupClose()
                    }
                }
                "disconnected" -> {
                    val queryParamModel = DeepLinkParser.parseQueryParams(url)
                    // A disconnect fires only the callback; no event is tracked and the activity
                    // stays open.
                    PhylloConnect.callback?.onAccountDisconnected(
                        queryParamModel?.accountID,
                        queryParamModel?.workplatformID,
                        queryParamModel?.userId
                    )
                }
                "exit" -> {
                    run {
                        val queryParamModel = DeepLinkParser.parseQueryParams(url)
                        PhylloConnect.trackEvent(PhylloConnect.EVENT.WEBVIEW_CLOSE,
                            EventPropertiesBuilder.webviewProperties(url!!, queryParamModel?.reason))
                        PhylloConnect.callback?.onExit(
                            queryParamModel?.reason,
                            queryParamModel?.userId
                        )

                        // On exit, the close event and the callback both fire before finishing.
                        finish()
                    }
                }
                "failure" -> {
                    run {
                        val queryParamModel = DeepLinkParser.parseQueryParams(url)
                        PhylloConnect.callback?.onConnectionFailure(
                            queryParamModel?.reason,
                            queryParamModel?.workplatformID,
                            queryParamModel?.userId
                        )
                        trackPopupClose()
                    }
                }
                "tokenExpired" -> {
                    run {
                        val queryParamModel = DeepLinkParser.parseQueryParams(url)
                        PhylloConnect.callback?.onTokenExpired(
                            queryParamModel?.userId
                        )
                        // An expired token finishes the activity without tracking an event.
                        finish()
                    }
                }
            }
        }
    }

    private fun showLoader(text: String) {
        // Shown with empty text on every page start; hideLoader runs when the page finishes or an
        // error arrives.
        mLoader?.visibility = View.VISIBLE
        mLoader?.setLoadingText(text)
    }

    fun hideLoader() {
        if (mLoader?.visibility == View.VISIBLE) {
            mLoader?.visibility = View.GONE
        }
    }

    fun redirectControl(encodedUrl: String?) {
        // A null argument becomes the string "null". Gson quotes and escapes the value, so
        // "status=failed&authorization_id=a1" arrives as the JavaScript string argument of
        // redirectControl.
        val javascript = "redirectControl(${Gson().toJson(encodedUrl.toString())});"
        mWebView.evaluateJavascript("javascript:$javascript", null)
    }

    override fun onBackPressed() {
        // After the superclass handles the press, the close is reported with the last started URL
        // and PhylloConnect.userId.
        super.onBackPressed()
        PhylloConnect.trackEvent(PhylloConnect.EVENT.WEBVIEW_CLOSE,
            EventPropertiesBuilder.webviewProperties(currentUrl, "BACK_PRESSED"))
        PhylloConnect.callback?.onExit("BACK_PRESSED", PhylloConnect.userId)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null data URI becomes the string "null", which has no "phyllo" scheme and is ignored.
        handleDeepLink(intent?.data.toString())
    }

    override fun onResume() {
        super.onResume()
        // Emits the external-link close event once, on the first resume after openInChromeTab.
        if (externalLinkOpened) {
            PhylloConnect.trackEvent(
                PhylloConnect.EVENT.EXTERNAL_LINK_CLOSE,
                EventPropertiesBuilder.externalLinkProperties(externalUrl, "", "")
            )
            externalLinkOpened = false
        }
    }

    override fun onLaunchResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == 1011) {
            // Every OK result for request 1011 reaches the page as status=failed with the returned
            // ID. For example, ID "a1" gives "status=failed&authorization_id=a1", and a null data
            // intent makes the ID "null".
            redirectControl("status=failed&authorization_id=" + data?.getStringExtra("oAuthId"))
        }
    }
}
