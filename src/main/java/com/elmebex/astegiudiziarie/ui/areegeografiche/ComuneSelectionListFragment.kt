/*
 * Lists the comuni of the provincia passed in the arguments and lets the user pick one, narrowing
 * the list as a search query is typed. The adapter works on its own mutable copy of the comuni,
 * which the search listener clears and refills from the provincia on each query change. A tap
 * writes the chosen comune id into the birth or residence fields of the current user's userInfo,
 * as chosen by selectionOperation. It also clears the matching foreign locality and then ends the
 * host activity with RESULT_OK.
 */
package com.elmebex.astegiudiziarie.ui.areegeografiche

import app.adapter.ComuneAdapter
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.Provincia
import constants.ExtraKeys

/**
 * Frammento che si occupa di visualizzare la lista dei comuni di una data provincia
 */
class ComuneSelectionListFragment : Fragment()
{
    /**
     * Read on first use, so the fragment must be created with arguments holding a Provincia under
     * ExtraKeys.provincia; if the value is missing, the cast throws.
     */
    private val provincia : Provincia by lazy { requireArguments().getParcelable<Provincia>(ExtraKeys.provincia) as Provincia }

    /**
     * Decides which userInfo fields a tap updates, and must be present in the arguments under
     * ExtraKeys.selectionOperation.
     */
    val selectionOperation: NationSelectionListFragment.SelectionOperation by lazy {
        requireArguments().get(ExtraKeys.selectionOperation) as NationSelectionListFragment.SelectionOperation }

    /**
     * Built lazily from a copy of the comuni, or from an empty list when the provincia has none,
     * so filtering never alters provincia.comuni.
     */
    val adapter : ComuneAdapter by lazy {
        ComuneAdapter(
            provincia.comuni?.toMutableList() ?: mutableListOf()
        ) { citta ->
            when (selectionOperation) {
                NationSelectionListFragment.SelectionOperation.PROVINCE_OF_BIRTH -> {
                    // With no current user or userInfo nothing is written, yet the activity still
                    // closes with RESULT_OK.
                    UserHelper.user?.userInfo?.let { userInfo ->
                        userInfo.idComuneNascita = citta.idComune
                        userInfo.localitaEsteraNascita = null
                    }
                }
                NationSelectionListFragment.SelectionOperation.PROVINCE_OF_RESIDENCE -> {
                    UserHelper.user?.userInfo?.let { userInfo ->
                        userInfo.idComuneResidenza = citta.idComune
                        userInfo.localitaEsteraResidenza = null
                    }
                }
                else -> return@ComuneAdapter
            }
            requireActivity().apply {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the root view's layout parameters are not resolved against
        // container.
        return inflater.inflate(R.layout.fragment_list_for_selection, null)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    )
    {
        super.onViewCreated(view, savedInstanceState)

        setupSearchView()
        setupRecyclerView()
    }

    private fun setupSearchView()
    {
        val searchView = requireView().findViewById<SearchView>(R.id.searchView)
        // Expands the search field at once instead of showing only the search icon.
        searchView.isIconified = false
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener
        {
            override fun onQueryTextChange(newText: String?): Boolean
            {
                applyFilter(newText!!)
                // Returning false leaves the default SearchView handling of the event in place.
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean
            {
                applyFilter(query!!)
                return false
            }

            private fun applyFilter(text: String)
            {
                // A nonempty query keeps the comuni whose name, postal code or sigla contains it,
                // ignoring case; for example, typing "20" keeps every comune whose cap contains
                // those digits.
                if (text.isNotEmpty())
                {
                    val filteredList =
                        provincia.comuni?.filter {
                            it.descrizione?.contains(text, ignoreCase = true) == true
                                    || it.cap?.contains(text, ignoreCase = true) == true
                                    || it.sigla?.contains(text, ignoreCase = true) == true
                        }
                    adapter.items.clear()
                    // When the provincia has no comuni, filteredList is null and the list stays
                    // empty.
                    filteredList?.toCollection(adapter.items)
                    adapter.notifyDataSetChanged()
                }
                else
                {
                    // An empty query restores the full list of the provincia.
                    adapter.items.clear()
                    adapter.items.addAll(
                        provincia.comuni ?: emptyList()
                    )
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun setupRecyclerView()
    {
        val layoutManager = LinearLayoutManager(OIApplication.appContext)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            // The list's own size does not depend on its contents, so item changes do not force a
            // full relayout.
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
            addItemDecoration(DividerItemDecoration(OIApplication.appContext, DividerItemDecoration.VERTICAL))
            // Qualified with the fragment name because inside apply a bare adapter would refer to
            // the RecyclerView's own property.
            adapter = this@ComuneSelectionListFragment.adapter
        }
    }
}
