/*
 * Turns the sign-in tab's launch extras into one of two LiveData events. If "authUrl" is present,
 * authUrl gets that address paired with "authID". If it is null or empty, finishEvent is set to
 * true.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ChromeTabViewModel : ViewModel() {

    /** The sign-in address and its authorization id. */
    val authUrl = MutableLiveData<Pair<String, String?>>()
    val finishEvent = MutableLiveData<Boolean>()

    fun handleIntentExtras(extras: Bundle?) {
        val url = extras?.getString("authUrl")
        if (url.isNullOrEmpty()) {
            finishEvent.value = true
        } else {
            authUrl.value = Pair(url, extras.getString("authID"))
        }
    }
}
