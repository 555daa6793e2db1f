/*
 * Runs the onboarding step that lists the typologies of the chosen genere and lets the user pick
 * one. refreshContent asks TipologiaBeneHelper for the typologies of the gender derived from
 * MapBoundsSearch.searchParameters.genere and loads them into the adapter. Tapping a row narrows
 * idTipologie to that typology, clears the price range and moves on to price selection. onStart
 * sets the header image and action bar title from the same genere.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseOnboardingFragment
import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import app.adapter.SingleTypologyFilterAdapter

class OnBoardingTypologyChoiceFragment : BaseOnboardingFragment() {

    /**
     * Lazy and starts with no items until refreshContent fills it. It uses requireActivity, so it
     * must first be touched while the fragment is attached.
     */
    private val adapter: SingleTypologyFilterAdapter by lazy {
        SingleTypologyFilterAdapter(arrayOf(), requireActivity(),
            { tipologiaBene ->

                // Update search parameters singleton
                val searchParameters = MapBoundsSearch.searchParameters
                val currentlyContainedTypologies = searchParameters.idTipologie
                // A tapped id that is already selected leaves the list untouched, e.g. [3, 7]
                // stays [3, 7] when 7 is tapped. Otherwise the list becomes only the new id, e.g.
                // [3] becomes [5].
                if (!currentlyContainedTypologies.contains(tipologiaBene.idTipologiaBene!!)) {
                    searchParameters.idTipologie = listOf(tipologiaBene.idTipologiaBene!!).toLongArray()
                }

                // Notify adapter for change
                adapter.notifyDataSetChanged()

                // Reset price
                searchParameters.prezzoDa = null
                // With both prices null, the price step opens on the full range, from its first to
                // its last step.
                searchParameters.prezzoA = null

                findNavController().navigate(com.elmebex.astegiudiziarie.R.id.action_onBoardingCategoryChoiceFragment_to_onBoardingPriceSelectionFragment)
            }, {})
    }

    private fun setupRecyclerView() {

        // The layout manager is built on the application context, not the fragment's.
        val layoutManager = LinearLayoutManager(OIApplication.appContext())

        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            adapter = this@OnBoardingTypologyChoiceFragment.adapter
        }
    }

    override fun refreshContent() {
        // Each result replaces the whole item list and redraws every row.
        TipologiaBeneHelper.getTipologie(type = TipologiaBeneHelper.genderFromTypology(MapBoundsSearch.searchParameters.genere)) {
                values ->
            adapter.items = values
            adapter.notifyDataSetChanged()
        }
    }

    override fun setupViews() {
        setupRecyclerView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(com.elmebex.astegiudiziarie.R.layout.fragment_onboarding_category_choice, container, false)
    }

    override fun onStart() {
        super.onStart()

        val searchParameters = MapBoundsSearch.searchParameters

        // Matches genere against the GENDER enum names. A null or unknown value gives an empty
        // title and leaves the image as inflated.
        val categoryType = searchParameters?.genere
        val categoryLabel: String
        when (categoryType) {
            TipologiaBene.GENDER.IMMOBILI.name -> {
                requireView().findViewById<ImageView>(R.id.image).setImageResource(com.elmebex.astegiudiziarie.R.drawable.ic_onboarding_categoria_immobili)
                categoryLabel = "Immobili"
            }
            TipologiaBene.GENDER.IMMATERIALI.name -> {
                requireView().findViewById<ImageView>(R.id.image).setImageResource(com.elmebex.astegiudiziarie.R.drawable.ic_onboarding_categoria_immateriali)
                categoryLabel = "Immateriali"
            }
            TipologiaBene.GENDER.MOBILI.name -> {
                requireView().findViewById<ImageView>(R.id.image).setImageResource(com.elmebex.astegiudiziarie.R.drawable.ic_onboarding_categoria_mobili)
                categoryLabel = "Mobili"
            }
            TipologiaBene.GENDER.AZIENDE.name -> {
                requireView().findViewById<ImageView>(R.id.image).setImageResource(com.elmebex.astegiudiziarie.R.drawable.ic_onboarding_categoria_aziende)
                categoryLabel = "Aziende"
            }
            else -> categoryLabel = ""
        }

        (requireActivity() as OnBoardingHostActivity).supportActionBar?.title = categoryLabel
    }
}
