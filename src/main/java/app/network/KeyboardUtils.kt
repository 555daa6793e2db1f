/*
 * Hides an activity's soft keyboard through the system input method service, using the window
 * token of the currently focused view.
 */
package app.network

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity

class KeyboardUtils {

	companion object {

		fun hideKeyboard(activity : AppCompatActivity) {
			// currentFocus is null when no view has focus
			val inputManager : InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			// A flags value of 0 asks for no special hide behaviour.
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()?.getWindowToken(), 0)
		}

	}

}
