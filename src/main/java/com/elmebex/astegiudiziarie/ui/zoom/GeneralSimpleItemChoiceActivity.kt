/*
 * Shows a single list picker whose rows depend on a mode taken from the launching intent, and
 * writes the user's picks straight into the shared MapBoundsSearch.searchParameters instead of
 * returning them in the result intent. onCreate reads the mode and gives the RecyclerView an
 * adapter for that mode. In categories mode, onStart then loads the category rows asynchronously.
 * onCreateOptionsMenu adds a clear action for each mode and a filter field only for courts.
 * Categories allow several selections and keep the screen open, while the other modes toggle one
 * id and close at once, so callers get RESULT_OK with no data and must re-read the shared
 * parameters.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import app.adapter.CategoriaBeneAdapter
import com.elmebex.astegiudiziarie.adapter.GenericSimpleItemAdapter
import com.elmebex.astegiudiziarie.comms.helper.CategoriaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.ModalitaVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.NumeroPubblicazioneHelper
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaProceduraHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaBene
import com.elmebex.astegiudiziarie.comms.model.ModalitaVendita
import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.TipoAsta
import com.elmebex.astegiudiziarie.comms.model.TipoVendita
import com.elmebex.astegiudiziarie.comms.model.Tribunale
import constants.PreferenceKeys
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.search.MapBoundsSearch

open class GeneralSimpleItemChoiceActivity<T> : AppCompatActivity() {

    /**
     * Set only in court mode from the menu's action view and stays null otherwise, which is why
     * setupSearchView reaches it through safe calls.
     */
    private var searchView: SearchView? = null

    /**
     * These lazy lookups resolve on first use, so nothing may touch them before setContentView
     * runs in onCreate.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }

    /**
     * Replaced in onCreate from the intent extra before any adapter is built. The extra is
     * required, because the non-null cast throws when it is missing.
     */
    private var mode = MODE.categories

    // Toggles the selected category in the search parameters and keeps the selected categories in sync
    private val categoryAdapter: CategoriaBeneAdapter by lazy {
        // The adapter starts with no rows, and onStart fills it. The click lambda refers back to
        // categoryAdapter, which works because the lazy value exists before any click can fire.
        // Example: with idCategorie [3, 7], tapping 7 gives [3] and tapping 9 gives [3, 9]. Each
        // branch builds a new LongArray instead of editing the old one.
        CategoriaBeneAdapter(arrayOf()) { selectedElement: CategoriaBene ->
            if (MapBoundsSearch.searchParameters.idCategorie.contains(selectedElement.idCategoriaBene!!)) {
                MapBoundsSearch.searchParameters.idCategorie = MapBoundsSearch.searchParameters.idCategorie.filter { element ->
                    element != selectedElement.idCategoriaBene
                }.toLongArray()
            } else {
                MapBoundsSearch.searchParameters.idCategorie = MapBoundsSearch.searchParameters.idCategorie.toMutableList().apply {
                    add(selectedElement.idCategoriaBene!!)
                }.toLongArray()
            }
            categoryAdapter.notifyDataSetChanged()
            // categorie is rebuilt only from the rows loaded now, so a selected id with no loaded
            // row stays in idCategorie but is left out of categorie. A row with a null id uses -1
            // for the check.
            MapBoundsSearch.searchParameters.categorie = categoryAdapter.items.filter {
                MapBoundsSearch.searchParameters.idCategorie.contains(it.idCategoriaBene ?: -1L)
            }.toTypedArray()
        }
    }

    companion object {
        /**
         * The request code is exposed both as a constant and through getRequestCode, and this
         * class itself never reads it.
         */
        const val requestCode = 29856

        fun getRequestCode(): Int {
            return requestCode
        }
    }

    /**
     * attachments and previousSales have no branch in setupRecyclerView or in the clear action, so
     * in those modes the list gets a null adapter and clear does nothing.
     */
    enum class MODE {
        categories, sale_types, sale_modes, publication_number, court, attachments, previousSales, procedure_types
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode must be read before setupRecyclerView, because the choice of adapter depends on
        // it.
        mode = intent.getSerializableExtra(PreferenceKeys.ExtraKeys.selectionModeKey()) as MODE
        setContentView(R.layout.activity_simple_recycler_view)
        setSupportActionBar(this.toolbar)
        // The navigation button and back both report RESULT_OK without data, since any selection
        // is already stored in the shared search parameters.
        this.toolbar.setNavigationOnClickListener { _ ->
            setResult(Activity.RESULT_OK)
            finish()
        }
        setupRecyclerView()
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.menu_clear_and_search_view, menu)
        // Clear resets only the current mode's selection and then redraws, so checked marks
        // disappear at once. In categories mode it empties idCategorie but leaves categorie as it
        // was. In court mode it brings back the full sorted list, undoing a text filter, and does
        // not touch idTribunale. Returning false lets normal menu handling go on.
        menu?.findItem(R.id.action_clear)?.setOnMenuItemClickListener {
            when (mode) {
                MODE.categories -> {
                    MapBoundsSearch.searchParameters.idCategorie = LongArray(0)
                    categoryAdapter.notifyDataSetChanged()
                }
                MODE.sale_types -> {
                    MapBoundsSearch.searchParameters.idTipologiaVendita = null
                    this.recyclerView.adapter?.notifyDataSetChanged()
                }
                MODE.procedure_types -> {
                    MapBoundsSearch.searchParameters.idTipologiaProcedura = null
                    this.recyclerView.adapter?.notifyDataSetChanged()
                }
                MODE.sale_modes -> {
                    MapBoundsSearch.searchParameters.idModalitaVendita = null
                    this.recyclerView.adapter?.notifyDataSetChanged()
                }
                MODE.publication_number -> {
                    MapBoundsSearch.searchParameters.idPubblicazione = null
                    this.recyclerView.adapter?.notifyDataSetChanged()
                }
                MODE.court -> {
                    val adapter = this.recyclerView.adapter as GenericSimpleItemAdapter<Tribunale>
                    adapter.items = TribunaleHelper.sortCourtsAndAuthorities(TribunaleHelper.items, true).toTypedArray()
                    adapter.notifyDataSetChanged()
                }
                else -> { }
            }
            false
        }
        // The search field is kept only for courts. Every other mode hides it, so the text
        // listener can only run in court mode.
        when (mode) {
            MODE.court -> {
                val searchItem = menu?.findItem(R.id.search)
                searchView = searchItem?.actionView as SearchView
                setupSearchView()
            }
            else -> {
                val searchItem = menu?.findItem(R.id.search)
                searchItem?.isVisible = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStart() {
        super.onStart()
        when(mode) {
            MODE.categories -> {
                // The parent id falls back to -1 when the extra is absent. The helper's callback
                // replaces all rows. This runs on every onStart, so coming back to the screen
                // reloads the category list.
                val idCategoriaSuperiore = intent.getLongExtra(PreferenceKeys.ExtraKeys.parentCategoryIdKey(), -1)
                CategoriaBeneHelper.getCategoriaBene(idCategoriaSuperiore) { items: Array<CategoriaBene>, _ ->
                    categoryAdapter.items = items
                    categoryAdapter.notifyDataSetChanged()
                }
            }
            else -> {

            }
        }
    }

    private fun setupSearchView() {
        // The field starts collapsed. When it opens, it is pre-filled with
        // searchParameters.descrizione without submitting.
        this.searchView?.isIconified = true
        this.searchView?.setOnSearchClickListener {
            searchView?.setQuery(MapBoundsSearch.searchParameters.descrizione, false)
        }
        this.searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Blank or whitespace-only text leaves the current list as it is, so emptying the
                // box does not bring back all courts; the clear action does that. Example: "mil"
                // keeps every court whose descrizione or sigla contains "MIL" in any case, and the
                // matches are then sorted with sortCourtsAndAuthorities(…, true).
                newText?.let {
                    if(!TextUtils.isEmpty(it.trim())) {
                        val adapter = this@GeneralSimpleItemChoiceActivity.recyclerView.adapter as GenericSimpleItemAdapter<Tribunale>
                        when (mode) {
                            MODE.court -> {
                                adapter.items = TribunaleHelper.items.filter { tribunale: Tribunale ->
                                    tribunale.descrizione?.contains(it, true) ?: false || tribunale.sigla?.contains(it, true) ?: false
                                }.toTypedArray().let { courts ->
                                    TribunaleHelper.sortCourtsAndAuthorities(courts, true).toTypedArray()
                                }
                            }
                            else -> {
                                adapter.items = TribunaleHelper.items.let { courts ->
                                    TribunaleHelper.sortCourtsAndAuthorities(courts, true).toTypedArray()
                                }
                            }
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
                // Both callbacks return false so SearchView keeps its default handling, and
                // submitting does nothing beyond the filtering already done while typing.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

        })
    }

    protected open fun setupRecyclerView() {
        // The layout manager is built with the application context, while the divider uses this
        // activity.
        val context = OIApplication.getAppContext()
        val linearLayoutManager = LinearLayoutManager(context)
        this.recyclerView.setHasFixedSize(true)
        this.recyclerView.layoutManager = linearLayoutManager
        this.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Each mode except categories gets a new GenericSimpleItemAdapter over the helper's items.
        // The helpers are read at this moment, so rows loaded later are not shown.
        this.recyclerView.adapter = when (mode) {
            MODE.categories -> {
                categoryAdapter
            }
            MODE.sale_types -> {
                // Tapping the type already selected clears it, and any other type replaces it.
                // Example: with idTipologiaVendita 2, tapping ID 2 sets null and tapping ID 5 sets
                // 5. The screen then closes, so one tap both chooses and exits.
                GenericSimpleItemAdapter(TipoVenditaHelper.items) { selectedElement: TipoVendita ->
                    if (MapBoundsSearch.searchParameters.idTipologiaVendita == selectedElement.ID) {
                        MapBoundsSearch.searchParameters.idTipologiaVendita = null
                    } else {
                        MapBoundsSearch.searchParameters.idTipologiaVendita = selectedElement.ID
                    }
                    this.recyclerView.adapter?.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            MODE.procedure_types -> {
                // This uses the same toggle-and-close rule, keyed on idTipologiaProcedura and
                // TipoAsta.id.
                GenericSimpleItemAdapter(TipologiaProceduraHelper.items) { selectedElement: TipoAsta ->
                    if (MapBoundsSearch.searchParameters.idTipologiaProcedura == selectedElement.id) {
                        MapBoundsSearch.searchParameters.idTipologiaProcedura = null
                    } else {
                        MapBoundsSearch.searchParameters.idTipologiaProcedura = selectedElement.id
                    }
                    this.recyclerView.adapter?.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            MODE.sale_modes -> {
                // This uses the same toggle-and-close rule for idModalitaVendita, compared against
                // ModalitaVendita.ID.
                GenericSimpleItemAdapter(ModalitaVenditaHelper.items) { selectedElement: ModalitaVendita ->
                    if (MapBoundsSearch.searchParameters.idModalitaVendita == selectedElement.ID) {
                        MapBoundsSearch.searchParameters.idModalitaVendita = null
                    } else {
                        MapBoundsSearch.searchParameters.idModalitaVendita = selectedElement.ID
                    }
                    this.recyclerView.adapter?.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            MODE.publication_number -> {
                // This uses the same toggle-and-close rule for idPubblicazione, compared against
                // NumeroPubblicazione.id.
                GenericSimpleItemAdapter(NumeroPubblicazioneHelper.items) { selectedElement: NumeroPubblicazione ->
                    if (MapBoundsSearch.searchParameters.idPubblicazione == selectedElement.id) {
                        MapBoundsSearch.searchParameters.idPubblicazione = null
                    } else {
                        MapBoundsSearch.searchParameters.idPubblicazione = selectedElement.id
                    }
                    this.recyclerView.adapter?.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            MODE.court -> {
                // Courts are sorted with the same call that search and clear use, so the starting
                // list, filtered results and cleared list all share one order.
                GenericSimpleItemAdapter(TribunaleHelper.items.let {
                    TribunaleHelper.sortCourtsAndAuthorities(it, true).toTypedArray()
                }) { selectedElement: Tribunale ->
                    if (MapBoundsSearch.searchParameters.idTribunale == selectedElement.idTribunale) {
                        MapBoundsSearch.searchParameters.idTribunale = null
                    } else {
                        MapBoundsSearch.searchParameters.idTribunale = selectedElement.idTribunale
                    }
                    this.recyclerView.adapter?.notifyDataSetChanged()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            else -> null
        }
    }
}
