/*
 * Observers that act on ChromeTabActForWeb. An address-and-id pair stores the id before the
 * address is opened, and any Boolean value, true or false, backs out.
 */
package com.bramenix.activities

import androidx.lifecycle.Observer

class ChromeTabObserver(private val activity: ChromeTabActForWeb) : Observer<Pair<String, String?>> {
    override fun onChanged(value: Pair<String, String?>) {
        activity.setOAuthId(value.second)
        activity.openAuth(value.first)
    }
}

/** Ends the activity as a closed tab would. */
class ChromeTabStateObserver(private val activity: ChromeTabActForWeb) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        activity.onBackPressed()
    }
}
