package browser

import android.os.Bundle

interface CustomTabCallback {
    fun onNavigationEvent(code: Int, extras: Bundle?)
}
