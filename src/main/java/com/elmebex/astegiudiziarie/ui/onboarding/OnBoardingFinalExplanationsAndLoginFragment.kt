/*
 * Final onboarding screen that offers login or skipping to the main screen. Each choice starts its
 * target activity with an onboarding flag extra, stores "onboardingVisited" = true in the default
 * shared preferences and finishes the host activity, so back navigation cannot return to
 * onboarding.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import com.elmebex.astegiudiziarie.R
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.PreferenceManager
import app.ui.base.BaseOnboardingFragment
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import common.Constants

class OnBoardingFinalExplanationsAndLoginFragment : BaseOnboardingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_onboarding_final_explanation_and_login, container, false)
    }

    override fun setupViews() {

        // button_apply is looked up in the activity's layout, not in this fragment's view.
        requireActivity().findViewById<AppCompatButton>(com.elmebex.astegiudiziarie.R.id.button_apply).apply {
            setOnClickListener { this@OnBoardingFinalExplanationsAndLoginFragment.openUserHost(it) }
        }

        requireView().apply {
            findViewById<AppCompatButton>(com.elmebex.astegiudiziarie.R.id.button_not_now).apply {
                setOnClickListener { this@OnBoardingFinalExplanationsAndLoginFragment.openMainScreen(it) }
            }
        }
    }

    private fun openUserHost(view: View) {
        startActivity(
            Intent(requireActivity(), UserHostActivity::class.java)
                .putExtra(Constants.KEY_ONBOARDING_LOGIN, true)
        )
        // The flag is written after startActivity and before finish. apply() saves the preference
        // asynchronously.
        markOnboardingVisited()
        requireActivity().finish()
    }

    private fun openMainScreen(view: View) {
        startActivity(
                Intent(requireActivity(), MainActivity::class.java)
                        .putExtra(Constants.KEY_ONBOARDING_SKIPPED, true)
        )
        markOnboardingVisited()
        requireActivity().finish()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu item that the address screen shows is hidden on this screen.
        menuItem?.isVisible = false
    }

    override fun refreshContent() {
        // do nothing
    }

    private fun markOnboardingVisited() {
        PreferenceManager.getDefaultSharedPreferences(OIApplication.appContext()).edit()
                .putBoolean("onboardingVisited", true).apply()
    }

}
