/*
 * Shows a SchedaDettaglioFragment in the container under its toolbar, and makes the toolbar's home
 * button act like back.
 */
package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.R
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.elmebex.astegiudiziarie.R.id

class SchedaDettaglioActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_scheda_dettaglio)
        setSupportActionBar(findViewById(id.toolbar))
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, SchedaDettaglioFragment())
                .commit()
    }

    /**
     * Routing home through onBackPressed closes this screen the same way the system back key does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

}
