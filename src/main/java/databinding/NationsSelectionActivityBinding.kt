/*
 * Inflates nations_selection_activity without a parent and exposes its LinearLayout root and its
 * toolbar. The private constructor leaves inflate as the only way to build one.
 */
package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.elmebex.astegiudiziarie.R

/** Binding of the layout nations_selection_activity, written by hand. */
class NationsSelectionActivityBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): NationsSelectionActivityBinding {
            val root = inflater.inflate(R.layout.nations_selection_activity, null, false) as LinearLayout
            return NationsSelectionActivityBinding(root, root.findViewById(R.id.toolbar))
        }
    }
}
