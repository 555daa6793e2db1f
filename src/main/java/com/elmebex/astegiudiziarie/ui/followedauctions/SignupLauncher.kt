/*
 * Opens UserHostActivity for a result like LoginLauncher, with the same request code. It adds a
 * true boolean under the signup extra key, which is the only difference from login.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import android.content.Intent
import constants.PreferenceKeys
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity

class SignupLauncher(private val fragment: AstePreferiteFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivityForResult(
            Intent(fragment.requireActivity(), UserHostActivity::class.java)
                .putExtra(PreferenceKeys.ExtraKeys.getSignupExtraKey(), true),
            fragment.userHostRequestCode
        )
    }
}
