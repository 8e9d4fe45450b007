/*
 * Turns the host activity's lifecycle into custom-tab navigation events, because it watches the
 * activity rather than the tab. Creating it registers it as a lifecycle observer, and destroy
 * removes it. openUrl arms it: the first ON_STOP afterwards fires TAB_SHOWN and the next ON_START
 * fires TAB_HIDDEN. Each event fires at most once per instance, and isClosed stays true
 * afterwards.
 */
package tabs

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Opens addresses in a Chrome custom tab. The tab covering the activity is reported as
 * TAB_SHOWN, the user coming back from it as TAB_HIDDEN.
 */
class TabHelper(private val activity: AppCompatActivity, private val callback: CustomTabsCallback) :
    LifecycleEventObserver {

    private var opened = false
    private var shown = false
    private var closed = false

    init {
        activity.lifecycle.addObserver(this)
    }

    fun openUrl(url: String) {
        opened = true
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
    }

    fun isClosed() = closed

    fun destroy() {
        activity.lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // An ON_STOP before openUrl is ignored, so backgrounding the activity earlier does not
        // count as the tab showing.
        if (event == Lifecycle.Event.ON_STOP && opened && !shown) {
            shown = true
            callback.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null)
        } else if (event == Lifecycle.Event.ON_START && shown && !closed) {
            closed = true
            callback.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null)
        }
    }
}
