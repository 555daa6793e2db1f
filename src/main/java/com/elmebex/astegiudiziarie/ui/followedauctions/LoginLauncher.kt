/*
 * Opens UserHostActivity for a result with the fragment's shared request code; this is the
 * adapter's login action.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import android.content.Intent
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity

class LoginLauncher(private val fragment: AstePreferiteFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivityForResult(
            Intent(fragment.requireActivity(), UserHostActivity::class.java),
            fragment.userHostRequestCode
        )
    }
}
