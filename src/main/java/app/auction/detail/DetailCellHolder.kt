/*
 * Base holder for expandable detail cards: subclasses fill a LinearLayout with id layout_container
 * through the row helpers, and this class drives expansion. The collapse button's tag stores the
 * current State, set to EXPANDED in the constructor. Each click flips it, swapping the arrow icon
 * and either calling the subclass's phone or tablet expand hook or calling clearContent. Rows are
 * inflated from the application context and read shared data from the lazily captured
 * SchedaDettaglioModel.scheda.
 */
package app.auction.detail

import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

abstract class DetailCellHolder(view: View) : RecyclerView.ViewHolder(view) {

    enum class State {
        EXPANDED,
        COLLAPSED;
    }

    /**
     * Texts and optional click actions for the two columns of addTwoColumnRow; a null upper label
     * hides its column, so a row built from create() shows both columns hidden until labels are
     * set.
     */
    data class CellData(
        var leftUpperLabel: String?,
        var leftLowerLabel: String?,
        var rightUpperLabel: String?,
        var rightLowerLabel: String?
    ) {

        var leftClickListener: (() -> Unit)? = null
        var rightClickListener: (() -> Unit)? = null

        /**
         * The JvmName is needed because a function called setLeftUpperLabel would otherwise clash
         * on the JVM with the setter generated for the var; the same holds for the three lines
         * below.
         */
        @JvmName("setLeftUpperLabelValue") fun setLeftUpperLabel(value: String?) { leftUpperLabel = value }
        @JvmName("setLeftLowerLabelValue") fun setLeftLowerLabel(value: String?) { leftLowerLabel = value }
        @JvmName("setRightUpperLabelValue") fun setRightUpperLabel(value: String?) { rightUpperLabel = value }
        @JvmName("setRightLowerLabelValue") fun setRightLowerLabel(value: String?) { rightLowerLabel = value }

        companion object {
            fun create() = CellData(null, null, null, null)
        }
    }

    private val tag = DetailCellHolder::class.java.simpleName

    /**
     * Italian currency format pinned to exactly two decimals, so 12.5f is written with a comma and
     * ",50" rather than ",5".
     */
    private val currencyFormatter by lazy {
        NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
        }
    }

    private val dateFormatter by lazy {
        // Single-letter H, m and s fields let parsing accept hours, minutes and seconds with or
        // without a leading zero.
        SimpleDateFormat("yyyy-MM-dd'T'H:m:s", Locale.getDefault())
    }

    /**
     * Captured on first access; if SchedaDettaglioModel later points to another scheda, this
     * holder keeps the one it saw first, and lotto below follows that same snapshot.
     */
    protected val scheda by lazy { SchedaDettaglioModel.scheda }

    protected val lotto by lazy { scheda?.lotto }

    protected val unavailableSymbol: String by lazy { OIApplication.appContext.getString(R.string.unavailable_symbol) }

    protected val notAvailable: String by lazy { OIApplication.appContext.getString(R.string.not_available) }

    /**
     * Uses the application context, so inflated rows get the application theme rather than the
     * hosting activity's.
     */
    protected val inflater by lazy { LayoutInflater.from(OIApplication.appContext) }

    /**
     * Only layouts containing button_collapse become toggleable; the tag must hold a State because
     * toggleExpanded casts it, and starting at EXPANDED means the first click collapses the card.
     */
    init {
        val button: Button? = view.findViewById(R.id.button_collapse)
        button?.tag = State.EXPANDED
        button?.setOnClickListener { toggleExpanded() }
    }

    /**
     * Falls back to the plain Float text if formatting throws, so callers always get a string.
     */
    fun formatCurrency(amount: Float): String {
        return try {
            currencyFormatter.format(amount)
        } catch (e: Exception) {
            amount.toString()
        }
    }

    fun addDetailRow(upperLabel: String?, lowerLabel: String?): View {
        val detailViewRow = inflater.inflate(R.layout.cell_scheda_dettaglio_detail, null).apply {
            layoutParams = createLayoutParams()
            // The upper label is hidden for null or whitespace-only text and otherwise shown
            // upper-cased in the default locale.
            if (upperLabel.isNullOrBlank()) {
                findViewById<TextView>(R.id.upper_label).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.upper_label).text = upperLabel.uppercase(Locale.getDefault())
            }
            // Only a non-null blank value becomes unavailableSymbol: "  " shows the symbol, while
            // null leaves the text empty.
            findViewById<TextView>(R.id.lower_label).text = if (lowerLabel != null && lowerLabel.isNullOrBlank()) unavailableSymbol else lowerLabel
        }
        // The row is appended after any rows already in layout_container and returned so callers
        // can adjust it.
        itemView.findViewById<LinearLayout>(R.id.layout_container).addView(detailViewRow)
        return detailViewRow
    }

    open fun addTwoColumnRow(cellData: CellData): View {
        val detailViewRow = inflater.inflate(R.layout.cell_scheda_dettaglio_detail_two_columns, null)
        with (detailViewRow) {
            // A column without an upper label is hidden
            if (cellData.leftUpperLabel == null) {
                findViewById<LinearLayout>(R.id.cell_left).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.left_upper_label).text = cellData.leftUpperLabel?.uppercase(Locale.getDefault())
                // A missing lower label falls back to unavailableSymbol, unlike addDetailRow,
                // which leaves null text empty.
                findViewById<TextView>(R.id.left_lower_label).text = cellData.leftLowerLabel ?: unavailableSymbol
            }
            // The listener is set independently of the label, so a column hidden above still
            // carries it.
            cellData.leftClickListener?.let { listener ->
                findViewById<LinearLayout>(R.id.cell_left).setOnClickListener {
                    listener()
                }
            }
            if (cellData.rightUpperLabel == null) {
                findViewById<LinearLayout>(R.id.cell_right).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.right_upper_label).text = cellData.rightUpperLabel?.uppercase(Locale.getDefault())
                findViewById<TextView>(R.id.right_lower_label).text = cellData.rightLowerLabel ?: unavailableSymbol
            }
            cellData.rightClickListener?.let { listener ->
                findViewById<LinearLayout>(R.id.cell_right).setOnClickListener {
                    listener()
                }
            }
        }
        itemView.findViewById<LinearLayout>(R.id.layout_container).addView(detailViewRow)
        return detailViewRow
    }

    /**
     * Resolves the string resource for the upper label and delegates to addDetailRow.
     */
    fun addResourceRow(resourceId: Int, lowerLabel: String) = addDetailRow(OIApplication.appContext.getString(resourceId), lowerLabel)

    open fun addSectionHeader(upperLabel: String?, lowerLabel: String?) {
        val headerCellView = inflater.inflate(R.layout.cell_scheda_dettaglio_section_header, null)
        // Nothing is added when both labels are null or empty; otherwise both views are hidden and
        // each non-null label is shown again, so upper "A" with lower null shows only the upper
        // line, while an empty non-null label stays visible but blank.
        if (!TextUtils.isEmpty(upperLabel) || !TextUtils.isEmpty(lowerLabel)) {
            headerCellView.findViewById<TextView>(R.id.header_upper_label).visibility = View.GONE
            headerCellView.findViewById<TextView>(R.id.header_lower_label).visibility = View.GONE
            if (upperLabel != null) {
                headerCellView.findViewById<TextView>(R.id.header_upper_label).visibility = View.VISIBLE
                headerCellView.findViewById<TextView>(R.id.header_upper_label).text = upperLabel
            }
            if (lowerLabel != null) {
                headerCellView.findViewById<TextView>(R.id.header_lower_label).visibility = View.VISIBLE
                headerCellView.findViewById<TextView>(R.id.header_lower_label).text = lowerLabel
            }
            headerCellView.layoutParams = createLayoutParams()
            // Failures while adding the header are logged instead of thrown, so the rest of the
            // card can still be built.
            try {
                itemView.findViewById<LinearLayout>(R.id.layout_container).addView(headerCellView)
            } catch (t: Throwable) {
                Log.e(tag, t.message ?: "Errore generico")
            }
        }
    }

    private fun createLayoutParams(): ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    abstract fun expandContent(vararg args: Any?)

    abstract fun expandContentWide(vararg args: Any?)

    open fun clearContent() {
        itemView.findViewById<LinearLayout>(R.id.layout_container).removeAllViews()
    }

    /**
     * Read only when toggleExpanded runs, after construction has finished, even though this
     * property is declared after the init block.
     */
    private val isTablet = DeviceProperties.isTablet(OIApplication.appContext.resources)

    fun toggleExpanded(vararg args: Any?) {
        val button = itemView.findViewById<Button>(R.id.button_collapse)
        // The cast relies on the State placed in the tag by init; COLLAPSED expands, EXPANDED
        // clears, and the when yields the new state stored back in the tag.
        button.tag = when (button.tag as State) {
            State.COLLAPSED -> {
                itemView.findViewById<Button>(R.id.button_collapse).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(OIApplication.appContext, R.drawable.ic_up), null)
                if (isTablet) {
                    // args is passed without a spread operator, so the hook receives a one-element
                    // array whose single element is this call's args array.
                    expandContentWide(args)
                } else {
                    expandContent(args)
                }
                State.EXPANDED
            }
            State.EXPANDED -> {
                itemView.findViewById<Button>(R.id.button_collapse).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(OIApplication.appContext, R.drawable.ic_right), null)
                // Collapsing removes the rows rather than hiding them, so each expand rebuilds
                // them from scratch.
                clearContent()
                State.COLLAPSED
            }
        }
    }
}
