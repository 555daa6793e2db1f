/*
 * Runs the onboarding step where the user picks a price range on a two-thumb slider. Slider
 * positions are indices into an array of price steps supplied by PriceHelper for the gender
 * derived from the chosen genere. refreshContent gets that array, loading it first when
 * PriceHelper has none cached, and setupRangePicker stores it in prices. It then places the thumbs
 * from the shared MapBoundsSearch.searchParameters and keeps the two labels in sync. On apply, the
 * chosen steps are written back as prezzoDa/prezzoA, location fields are cleared and navigation
 * moves to the address step.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.fragment.findNavController
import app.ui.base.BaseOnboardingFragment
import app.search.MapBoundsSearch
import com.jem.rubberpicker.RubberRangePicker
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import java.text.NumberFormat
import java.util.Locale

class OnBoardingPriceSelectionFragment : BaseOnboardingFragment() {

    /**
     * Italian currency format with maximumFractionDigits set to 0, so prices render as whole euros
     * with no cents.
     */
    private val currencyFormatter by lazy {
        NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
            this.maximumFractionDigits = 0
        }
    }

    /**
     * Price steps, where slider position i stands for prices[i]. It is assigned only in
     * setupRangePicker, so reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prices: IntArray

    private fun setupRangePicker(prices: IntArray) {
        this.prices = prices
        val seekbar = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range)
        seekbar.min = 0
        // The slider spans the array indices, e.g. 5 steps give positions 0 to 4.
        seekbar.max = prices.size - 1

        val searchParameters = MapBoundsSearch.searchParameters
        // The saved Float price is truncated to Int and looked up exactly among the steps, e.g.
        // 50000.0 in [0, 50000, 100000] gives index 1. A null price starts at the first step.
        val startingIndex = searchParameters.prezzoDa?.toFloat()?.toInt()?.let { price ->
            prices.indexOf(price)
        } ?: 0

        // A null upper price puts the end thumb on the last step, the open top of the range.
        val endIndex = searchParameters.prezzoA?.toFloat()?.toInt()?.let { price ->
            prices.indexOf(price)
        } ?: (prices.size - 1)
        seekbar.currentStartValue = startingIndex
        seekbar.currentEndValue = endIndex
        requireView().findViewById<TextView>(R.id.start_price_tv).text =
            currencyFormatter.format(prices[seekbar.currentStartValue])
        // The last step is labelled with a ">" prefix, e.g. "> 100.000 €", since it stands for
        // that price or more.
        requireView().findViewById<TextView>(R.id.end_price_tv).text =
            if (prices[seekbar.currentEndValue] == prices.last()) {
                "> %s".format(currencyFormatter.format(prices.last()))
            } else {
                "%s".format(currencyFormatter.format(prices[seekbar.currentEndValue]))
            }
        // Only value changes matter here; touch start and stop are ignored.
        seekbar.setOnRubberRangePickerChangeListener(object :
            RubberRangePicker.OnRubberRangePickerChangeListener {
            override fun onStartTrackingTouch(
                rangePicker: RubberRangePicker,
                isStartThumb: Boolean
            ) {
                // no-op
            }

            override fun onStopTrackingTouch(rangePicker: RubberRangePicker, isStartThumb: Boolean) {
                // no-op
            }

            override fun onProgressChanged(
                rangePicker: RubberRangePicker,
                startValue: Int,
                endValue: Int,
                fromUser: Boolean
            ) {
                updateLabels()
            }

            // Reads the thumbs back from the seekbar and repeats the initial labelling, including
            // the ">" prefix on the last step.
            private fun updateLabels() {
                requireView().findViewById<TextView>(R.id.start_price_tv).text =
                    currencyFormatter.format(prices[seekbar.currentStartValue])
                requireView().findViewById<TextView>(R.id.end_price_tv).text =
                    if (prices[seekbar.currentEndValue] == prices.last()) {
                        "> %s".format(currencyFormatter.format(prices[seekbar.currentEndValue]))
                    } else {
                        "%s".format(currencyFormatter.format(prices[seekbar.currentEndValue]))
                    }
            }
        })
    }

    /**
     * The gender chosen from genere selects which price scale is used. Once
     * PriceHelper.sliderValues is filled, later refreshes set up the picker straight away.
     */
    override fun refreshContent() {
        val gender = TipologiaBeneHelper.genderFromTypology(MapBoundsSearch.searchParameters.genere)
        if (PriceHelper.sliderValues == null) {
            PriceHelper.retrieveSliderValues {
                // A user who left the step meanwhile has no picker to set up; onStart sets it up
                // on return.
                if (view == null) return@retrieveSliderValues
                this.setupRangePicker(PriceHelper.getSliderValues(gender))
            }
        } else {
            this.setupRangePicker(PriceHelper.getSliderValues(gender))
        }
    }

    /**
     * Maps slider indices back to prices, so it needs setupRangePicker to have run. A tap before
     * the steps arrive would hit the uninitialised prices.
     */
    private fun onApplyClicked(view: View) {
        val startValue = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentStartValue
        val endValue = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentEndValue
        val priceStart = prices[startValue]
        val priceEnd = prices[endValue]
        val searchParameters = MapBoundsSearch.searchParameters
        searchParameters.prezzoDa = priceStart.toFloat()
        searchParameters.prezzoA = priceEnd.toFloat()
        // Address, description, municipality, map position and both bounding-box corners are
        // cleared, so the address step that follows starts without a saved location.
        searchParameters.indirizzo = null
        searchParameters.indirizzoPerDisplay = null
        searchParameters.indirizzoPerEtichettaSalvataggio = null
        searchParameters.descrizione = null
        searchParameters.mapPosition = null
        searchParameters.comune = null
        searchParameters.latitudineNW = null
        searchParameters.longitudineNW = null
        searchParameters.latitudineSE = null
        searchParameters.longitudineSE = null
        findNavController().navigate(com.elmebex.astegiudiziarie.R.id.action_onBoardingPriceSelectionFragment_to_onBoardingAddressInputFragment)
    }

    override fun setupViews() {
        requireView().findViewById<AppCompatButton>(R.id.button_apply).setOnClickListener { view ->
            onApplyClicked(view)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(com.elmebex.astegiudiziarie.R.layout.fragment_onboarding_price_selection, container, false)
    }
}
