/*
 * First onboarding choice, where each of four tiles picks a genre of goods. Each handler writes
 * the enum name into genere and ordinal + 1 into tipoRicerca, then calls goToCategoryChoice. That
 * method clears the selected categories and navigates to the category choice screen. Because
 * tipoRicerca comes from the ordinal, reordering the TipologiaBene.GENDER constants changes the
 * numbers sent.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import com.elmebex.astegiudiziarie.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.navigation.fragment.findNavController
import app.ui.base.BaseOnboardingFragment
import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

class OnBoardingGenderChoiceFragment : BaseOnboardingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_gender_choice, container, false)
    }

    override fun refreshContent() {
        // do nothing
    }

    override fun setupViews() {
        requireView().findViewById<LinearLayout>(com.elmebex.astegiudiziarie.R.id.button_immobili).apply {
            setOnClickListener { this@OnBoardingGenderChoiceFragment.selectImmobili(it) }
        }
        requireView().findViewById<LinearLayout>(com.elmebex.astegiudiziarie.R.id.button_mobili).apply {
            setOnClickListener { this@OnBoardingGenderChoiceFragment.selectMobili(it) }
        }
        requireView().findViewById<LinearLayout>(com.elmebex.astegiudiziarie.R.id.button_immateriali).apply {
            setOnClickListener { this@OnBoardingGenderChoiceFragment.selectImmateriali(it) }
        }
        requireView().findViewById<LinearLayout>(com.elmebex.astegiudiziarie.R.id.button_aziende).apply {
            setOnClickListener { this@OnBoardingGenderChoiceFragment.selectAziende(it) }
        }
    }

    private fun selectImmobili(view: View) {
        val searchParameters = MapBoundsSearch.searchParameters()
        searchParameters.genere = TipologiaBene.GENDER.IMMOBILI.name
        // tipoRicerca is one-based: a constant at ordinal 0 gives 1, and one at ordinal 2 gives 3.
        searchParameters.tipoRicerca = TipologiaBene.GENDER.IMMOBILI.ordinal + 1
        goToCategoryChoice()
    }

    private fun selectMobili(view: View) {
        val searchParameters = MapBoundsSearch.searchParameters()
        searchParameters.genere = TipologiaBene.GENDER.MOBILI.name
        searchParameters.tipoRicerca = TipologiaBene.GENDER.MOBILI.ordinal + 1
        goToCategoryChoice()
    }

    private fun selectImmateriali(view: View) {
        val searchParameters = MapBoundsSearch.searchParameters()
        searchParameters.genere = TipologiaBene.GENDER.IMMATERIALI.name
        searchParameters.tipoRicerca = TipologiaBene.GENDER.IMMATERIALI.ordinal + 1
        goToCategoryChoice()
    }

    private fun selectAziende(view: View) {
        val searchParameters = MapBoundsSearch.searchParameters()
        searchParameters.genere = TipologiaBene.GENDER.AZIENDE.name
        searchParameters.tipoRicerca = TipologiaBene.GENDER.AZIENDE.ordinal + 1
        goToCategoryChoice()
    }

    fun goToCategoryChoice() {
        // reset category list
        MapBoundsSearch.searchParameters().idTipologie = LongArray(0)

        findNavController().navigate(R.id.action_onBoardingGenderChoiceFragment_to_onBoardingCategoryChoiceFragment)
    }
}
