/*
 * Lets the user pick a nation, or a province grouped under its region, with the list and the
 * outcome chosen by the SelectionOperation in the fragment arguments. setupRecyclerView attaches
 * one of two lazily built adapters. The search listener then checks which adapter is attached and
 * refills that adapter's items from AreaGeograficaHelper. Tapping a nation writes its id into
 * UserHelper.user's userInfo and finishes the host activity with RESULT_OK. Tapping a province
 * navigates to the comune list, passing the province and the same operation.
 */
package com.elmebex.astegiudiziarie.ui.areegeografiche

import app.adapter.NationAdapter
import app.adapter.ProvinciaAdapter
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AreaGeograficaHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import constants.ExtraKeys

class NationSelectionListFragment : Fragment() {

    /**
     * Read from the arguments under selectionOperationKey: the three nation cases use
     * nationAdapter and the two province cases use regionAdapter.
     */
    enum class SelectionOperation {
        NATION_OF_BIRTH,
        PROVINCE_OF_BIRTH,
        NATION_OF_RESIDENCE,
        PROVINCE_OF_RESIDENCE,
        CITIZENSHIP,
    }
    /**
     * Built on first access with an empty list, then filled with every nation from
     * AreaGeograficaHelper.nazioni.
     */
    val nationAdapter: NationAdapter by lazy {
        NationAdapter(
            { nazione ->
                val selectionOperation = requireArguments().get(ExtraKeys.selectionOperationKey) as? SelectionOperation
                when (selectionOperation) {
                    // If user or userInfo is null, the assignment is skipped but the activity
                    // still finishes with RESULT_OK.
                    SelectionOperation.CITIZENSHIP -> { UserHelper.user?.userInfo?.idNazioneCittadinanza = nazione.id}
                    // A new birth nation clears the birth comune and foreign locality, so no place
                    // from the earlier nation stays paired with it.
                    SelectionOperation.NATION_OF_BIRTH -> { UserHelper.user?.userInfo?.idNazioneNascita = nazione.id
                        UserHelper.user?.userInfo?.idComuneNascita = null
                        UserHelper.user?.userInfo?.localitaEsteraNascita = null
                    }
                    // Residence follows the same rule as birth: the comune and foreign locality
                    // are reset alongside the new nation.
                    SelectionOperation.NATION_OF_RESIDENCE -> {
                        UserHelper.user?.userInfo?.apply {
                            idNazioneResidenza = nazione.id
                            idComuneResidenza = null
                            localitaEsteraResidenza = null
                        }
                    }
                    else -> return@NationAdapter
                }
                // The caller only gets RESULT_OK; the chosen value is handed over through
                // UserHelper.user, not through the result intent.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }, arrayListOf())
            .apply {
                this.items.clear()
                this.items.addAll(AreaGeograficaHelper.nazioni)
                this.notifyDataSetChanged()
            }
    }

    /**
     * Starts with the regions-with-provinces list; searching replaces it with a flat list of
     * matching provinces.
     */
    val regionAdapter: ProvinciaAdapter by lazy {
        ProvinciaAdapter(
            { provincia ->
                val selectionOperation = requireArguments().get(ExtraKeys.selectionOperationKey) as? SelectionOperation
                val bundle = when (selectionOperation) {
                    SelectionOperation.PROVINCE_OF_BIRTH -> {
                        // For birth, a null userInfo cancels the navigation; residence has no such
                        // check.
                        UserHelper.user?.userInfo ?: return@ProvinciaAdapter
                        bundleOf(ExtraKeys.provinciaKey to provincia,ExtraKeys.selectionOperationKey to SelectionOperation.PROVINCE_OF_BIRTH)
                    }
                    SelectionOperation.PROVINCE_OF_RESIDENCE -> {
                        bundleOf(ExtraKeys.provinciaKey to provincia,ExtraKeys.selectionOperationKey to SelectionOperation.PROVINCE_OF_RESIDENCE)
                    }
                    else -> return@ProvinciaAdapter
                }

                // The comune list receives the chosen province and the same operation, so it knows
                // which field to fill.
                findNavController().navigate(com.elmebex.astegiudiziarie.R.id.action_nationSelectionListFragment_to_comuneSelectionListFragment,bundle)
            }, arrayListOf()
        ).apply {
            this.items.clear()
            this.items.addAll(AreaGeograficaHelper.getRegioniConProvince())
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.elmebex.astegiudiziarie.R.layout.fragment_list_for_selection,null)
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(OIApplication.appContext)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            this.setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.addItemDecoration(DividerItemDecoration(OIApplication.appContext, DividerItemDecoration.VERTICAL))
        }

        // An unknown operation leaves the recycler view without an adapter, so the list stays
        // empty and filter matches neither branch.
        when (requireArguments().get(ExtraKeys.selectionOperationKey) as? SelectionOperation) {
            SelectionOperation.CITIZENSHIP,
            SelectionOperation.NATION_OF_BIRTH,
            SelectionOperation.NATION_OF_RESIDENCE -> nationAdapter
            SelectionOperation.PROVINCE_OF_BIRTH,
            SelectionOperation.PROVINCE_OF_RESIDENCE -> regionAdapter
            else -> null
        }.also { adapter ->
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        }
    }

    private fun setupSearchView() {
        requireView().findViewById<SearchView>(R.id.searchView).apply {
            // Opens the search field already expanded instead of as an icon.
            isIconified = false
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    filter(query)
                    // Returning false leaves the submit to SearchView's default handling after
                    // filtering.
                    return false

                }

                override fun onQueryTextChange(newText: String): Boolean {
                    filter(newText)
                    return false
                }

                private fun filter(text: String) {
                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                    // Dispatching on the attached adapter's type filters whichever list
                    // setupRecyclerView chose; with no adapter, typing does nothing.
                    when (recyclerView.adapter) {
                        is NationAdapter -> {
                            if (text.isNotEmpty()) {
                                // Case-insensitive substring match on name or sigla, e.g. "it"
                                // matches a nation whose name or sigla contains "it" or "IT"; null
                                // fields never match.
                                val filtrate = AreaGeograficaHelper.nazioni.filter {
                                    it.nazione?.contains(text, true)==true ||
                                    it.sigla?.contains(text, true)==true
                                }
                                nationAdapter.items.clear()
                                nationAdapter.items.addAll(filtrate)
                                nationAdapter.notifyDataSetChanged()
                            } else {
                                // Clearing the query restores the full nation list.
                                nationAdapter.items.clear()
                                nationAdapter.items.addAll(AreaGeograficaHelper.nazioni)
                                nationAdapter.notifyDataSetChanged()
                            }
                        }

                        is ProvinciaAdapter -> {
                            // While searching, only matching provinces are listed, without their regions
                            if (text.isNotEmpty()) {
                                // Same case-insensitive match on sigla or description, searched
                                // over all provinces regardless of region.
                                val filtrate = AreaGeograficaHelper.province.filter {
                                    it.sigla?.contains(text, true)==true ||
                                    it.descrizione?.contains(text, true)==true
                                }
                                regionAdapter.items.clear()
                                regionAdapter.items.addAll(filtrate)
                                regionAdapter.notifyDataSetChanged()
                            } else {
                                regionAdapter.items.clear()
                                // Clearing the query brings back the grouped
                                // regions-with-provinces list.
                                regionAdapter.items.addAll(AreaGeograficaHelper.getRegioniConProvince())
                                regionAdapter.notifyDataSetChanged()
                            }
                        }
                    }

                }
            })
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps call requireView, so they can only run once onCreateView has returned a view.
        setupSearchView()
        setupRecyclerView()
    }
}
