/*
 * Hosts the onboarding navigation graph. The toolbar serves as the action bar and is bound to the
 * NavController, so its title and up arrow follow the current destination. Portrait orientation is
 * locked except on tablets.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import com.elmebex.astegiudiziarie.R
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import com.google.android.gms.common.util.DeviceProperties

class OnBoardingHostActivity: AppCompatActivity() {

    private lateinit var navController: NavController

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_host)
        // setup toolbar
        setSupportActionBar(findViewById(com.elmebex.astegiudiziarie.R.id.toolbar))
        // setup navigation
        navController = findNavController(R.id.nav_host_fragment)
        findViewById<Toolbar>(com.elmebex.astegiudiziarie.R.id.toolbar).apply {
            NavigationUI.setupWithNavController(this, navController)
        }
        // blocco la rotazione del telefono
        // mettendola lockata in verticale solo sui telefoni
        if (!DeviceProperties.isTablet(resources))
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onSupportNavigateUp(): Boolean {
        // When navigateUp cannot pop, for example at the start destination, the back press is used
        // instead. The method returns true in both cases.
        if (!navController.navigateUp()) {
            onBackPressed()
        }
        return true
    }
}
