package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Android's date picker in a DialogFragment. It opens on [initial] (today when null), limits the
 * choice to [min]..[max] when they are given, and hands the picked day to the callback as a
 * Calendar at midnight.
 */
class DatePickerDialog : DialogFragment(), android.app.DatePickerDialog.OnDateSetListener {

    private var initial: Calendar? = null
    private var min: Calendar? = null
    private var max: Calendar? = null
    private var onDateSet: ((Calendar) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val start = initial ?: Calendar.getInstance()
        return android.app.DatePickerDialog(
            requireContext(),
            this,
            start.get(Calendar.YEAR),
            start.get(Calendar.MONTH),
            start.get(Calendar.DAY_OF_MONTH)
        ).apply {
            min?.let { datePicker.minDate = it.timeInMillis }
            max?.let { datePicker.maxDate = it.timeInMillis }
        }
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val picked = Calendar.getInstance()
        picked.clear()
        picked.set(year, month, dayOfMonth)
        onDateSet?.invoke(picked)
    }

    companion object {
        fun newInstance(
            @Suppress("UNUSED_PARAMETER") activity: AppCompatActivity,
            initial: Calendar?,
            min: Calendar?,
            max: Calendar?,
            onDateSet: (Calendar) -> Unit
        ): DatePickerDialog = DatePickerDialog().also {
            it.initial = initial
            it.min = min
            it.max = max
            it.onDateSet = onDateSet
        }
    }
}
