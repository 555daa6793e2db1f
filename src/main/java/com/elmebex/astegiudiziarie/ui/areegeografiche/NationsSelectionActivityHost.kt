/*
 * Hosts the place-selection navigation graph and hands the launching intent's extras to it as
 * start arguments, so the first fragment finds its selection operation there. The toolbar becomes
 * the action bar, titled from toolbarTitleKey or a default string, and is linked to the nav
 * controller for up navigation. The cancel menu item acts as back.
 */
package com.elmebex.astegiudiziarie.ui.areegeografiche

import com.elmebex.astegiudiziarie.R
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import constants.ExtraKeys
import databinding.NationsSelectionActivityBinding

class NationsSelectionActivityHost : AppCompatActivity() {

    lateinit private var navController: NavController
    private lateinit var binding: NationsSelectionActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NationsSelectionActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        navController = findNavController(R.id.nav_host_fragment)
        // The extras are required: intent.extras!! throws if the activity is started without any.
        navController.setGraph(R.navigation.navigation_nation_selection, intent.extras!!)

        setSupportActionBar(binding.toolbar)
        // Uses the default title string when the extras lack toolbarTitleKey.
        val toolbarTitle = intent?.extras?.getString(ExtraKeys.toolbarTitleKey, getString(R.string.seleziona_luogo))
        toolbarTitle?.let { supportActionBar?.title = it }

        NavigationUI.setupActionBarWithNavController(this, navController)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_scelta_nazioni, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_cancel -> {
                // Cancel is handled exactly like the back key, without setting a result itself.
                this.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
