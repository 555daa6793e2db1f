package com.elmebex.astegiudiziarie.ui.user

import com.elmebex.astegiudiziarie.R
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.google.android.gms.common.util.DeviceProperties
import constants.PreferenceKeys

class UserHostActivity : AppCompatActivity() {

    private lateinit var navController: NavController

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_host)

        navController = findNavController(R.id.nav_host_fragment)

        // Lock phones in portrait orientation
        if (!DeviceProperties.isTablet(resources)) {
            // Tablets keep free rotation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (intent.getBooleanExtra(PreferenceKeys.ExtraKeys.signupKey(), false)) {
            // With the signup extra, the whole graph is replaced by the signup graph; without it
            // (default false) the layout's graph stays.
            // Signup is then the first screen: its toolbar back leaves through the activity.
            intent.putExtra(PreferenceKeys.ExtraKeys.launchedAsActivityKey(), true)
            navController.graph = navController.navInflater.inflate(R.navigation.nav_signup)
        }
    }
}
