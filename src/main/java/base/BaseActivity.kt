package base

import android.content.Intent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    /** Lets the soft keyboard resize the content, so that the web form stays in view. */
    fun initWindow() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Wraps startActivityForResult so that subclasses get the result back through onLaunchResult
     * rather than onActivityResult.
     */
    fun launchForResult(requestCode: Int, intent: Intent) {
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after the superclass has handled the result.
        onLaunchResult(requestCode, resultCode, data)
    }

    /**
     * Empty by default. Subclasses override it to act on results.
     */
    open fun onLaunchResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
