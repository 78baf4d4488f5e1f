/*
 * Passes the intent from an activity result to a stored callback when the request code is this
 * class's own 9893.
 */
package allcloud.misc

import android.content.Intent

class FilePicker {
    private lateinit var result: (Intent) -> Unit
    fun handleOnActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_CODE) result(intent!!)
    }

    companion object {
        private var REQUEST_CODE = 9893
    }
}
