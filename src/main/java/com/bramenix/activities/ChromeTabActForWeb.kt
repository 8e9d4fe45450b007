/*
 * Hosts an OAuth page in a custom tab and hands an "oAuthId" extra back to whatever launched it.
 * onCreate builds a TabHelper whose callback only logs navigation events. It then calls
 * initViewModel, which attaches LiveData observers and passes the launching intent's extras to
 * ChromeTabViewModel. Both a back press and a resume after the tab has closed end the activity
 * through onBackPressed with RESULT_OK.
 */
package com.bramenix.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import com.bramenix.R
import com.bramenix.utils.LogUtils
import com.bramenix.widgets.LoadingView
import tabs.TabHelper
import viewmodel.ChromeTabViewModel

class ChromeTabActForWeb : BaseActivity() {

    /**
     * Created in onCreate and nullable, so the safe calls in openAuth, onResume and onDestroy do
     * nothing when it is absent.
     */
    private var tabHelper: TabHelper? = null
    /**
     * Stays null until setOAuthId is called, and is returned as-is, so the caller may receive a
     * null "oAuthId" extra.
     */
    private var oAuthId: String? = null
    private lateinit var mViewModel: ChromeTabViewModel

    companion object {
        private val TAG = LogUtils.makeLogTag(ChromeTabActForWeb::class.java)
    }

    /**
     * Always reports RESULT_OK, with or without an ID. ConnectWebActivity's onLaunchResult reads
     * this "oAuthId" extra for request code 1011.
     */
    override fun onBackPressed() {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("oAuthId", oAuthId)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chrome_tab)
        val loader = findViewById<LoadingView>(R.id.loader)
        // The callback only logs, so no navigation event changes the activity's state.
        tabHelper = TabHelper(this,
            object: CustomTabsCallback() {
                override fun onNavigationEvent(code: Int, extras: Bundle?) {
                    when (code) {
                        CustomTabsCallback.NAVIGATION_FAILED -> {
                            LogUtils.LOGD(TAG, "NAVIGATION_FAILED")
                        }
                        CustomTabsCallback.NAVIGATION_FINISHED -> {
                            LogUtils.LOGD(TAG, "NAVIGATION_FINISHED")
                        }
                        CustomTabsCallback.TAB_HIDDEN -> {
                            LogUtils.LOGD(TAG, "TAB_HIDDEN")
                        }
                        CustomTabsCallback.TAB_SHOWN -> {
                            LogUtils.LOGD(TAG, "TAB_SHOWN")
                        }
                        else -> {
                            LogUtils.LOGD(TAG, " Navigation Event  $code")
                        }
                    }
                }
            })

        initViewModel()
    }

    private fun initViewModel() {
        LogUtils.LOGD(TAG, "initViewModel")
        // The provider is scoped to this activity, so the same view model is returned across
        // configuration changes.
        mViewModel = ViewModelProvider(this).get(ChromeTabViewModel::class.java)
        mViewModel.authUrl.observe(this, ChromeTabObserver(this))
        mViewModel.finishEvent.observe(this, ChromeTabStateObserver(this))
        // The extras come from the launching intent; ConnectWebActivity fills them with "authUrl"
        // and "authID".
        mViewModel.handleIntentExtras(intent.extras)
    }

    fun openAuth(url: String?) {
        LogUtils.LOGD(TAG, "openAuth $url")
        // A null url throws NullPointerException, and nothing opens when tabHelper is null.
        tabHelper?.openUrl(url!!)
    }

    fun setOAuthId(oAuthId: String?) {
        this.oAuthId = oAuthId
    }

    override fun onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy")
        // The helper is released before the superclass tears down the activity.
        tabHelper?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // On returning from a closed tab, the activity finishes through the same result path as a
        // back press.
        if (tabHelper?.isClosed() == true) {
            onBackPressed()
        }
    }
}
