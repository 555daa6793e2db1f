/*
 * Shows map search results in a bottom sheet of mini previews that stays in step with the map's
 * visible area, on top of MapResultsFragment. setupBottomSheet stores the sheet's behavior in
 * bottomSheetBehavior and reports the first fully visible card when scrolling stops. showResults
 * later animates that same behavior. Each showResults call uses either new results or the shared
 * SearchSingletons list. It keeps only geocoded items inside the visible map, sorted north to
 * south, and puts ungeocoded items after them. It updates the count, animates the sheet while
 * holding the inherited lock, and builds or refills the mini-preview adapter.
 */
package app.search

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MiniPreviewTabletAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.ui.home.SchedaDettaglioActivity

class MapResultsFragment2 : MapResultsFragment() {

    private val TAG: String = MapResultsFragment2::class.java.simpleName

    /**
     * Wraps another comparator and only breaks its ties, putting the larger longitude first; for
     * two items both at latitude 45.0 with longitudes 9.1 and 9.2, the one at 9.2 comes first.
     */
    class LongitudeTieBreakComparator(private val comparator: Comparator<MapSearchResult>) :
        Comparator<MapSearchResult> {
        override fun compare(o1: MapSearchResult, o2: MapSearchResult): Int {
            val def = comparator.compare(o1, o2)
            val res = if (def == 0) {
                // tie-break
                compareValues(o2.longitudine, o1.longitudine)
            } else {
                def
            }
            return res
        }

    }

    /**
     * Orders by descending latitude, so northern items come first: 45.5 sorts before 44.0.
     */
    class LatitudeComparator : Comparator<MapSearchResult> {
        override fun compare(o1: MapSearchResult, o2: MapSearchResult): Int {
            return compareValues(o2.latitudine, o1.latitudine)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets this fragment add entries to the host's options menu.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.map_search_results, container, false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible, so a screen view is logged on each
        // return to it, not just on creation.
        val analytics = FirebaseAnalytics.getInstance(requireContext())
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to "Risultati su mappa Tablet",
            FirebaseAnalytics.Param.SCREEN_CLASS to MapResultsFragment2::class.java.simpleName
        ))
    }

    /**
     * Click handler for the dismiss button set in showResults; it shrinks the sheet to its peek
     * height.
     */
    private fun collapseBottomSheet(view: View?) {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    override fun setupBottomSheet() {
        val bsPhone = requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
        // BottomSheetBehavior.from throws if bottom_sheet_phone has no BottomSheetBehavior in the
        // layout.
        val sheetBehavior = BottomSheetBehavior.from(bsPhone)
        bottomSheetBehavior = sheetBehavior

        bottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        // In landscape the sheet opens fully and cannot be hidden, and a divider for a horizontal
        // list is added at index 0.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            bottomSheetBehavior.setPeekHeight(resources.getDimensionPixelOffset(R.dimen.bottom_sheet_peek_height))
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomSheetBehavior.setHideable(false)
            val dividerItemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.HORIZONTAL)
            requireView().findViewById<RecyclerView>(R.id.mini_preview_phone_recyclerview).addItemDecoration(dividerItemDecoration, 0)
        }

        // Once scrolling stops, the first completely visible card becomes the selection; that
        // position is -1 when no card is fully shown, and any exception from onMiniPreviewSelected
        // is ignored.
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
            .findViewById<RecyclerView>(R.id.mini_preview_phone_recyclerview)
            .addOnScrollListener(object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The cast requires the list to use a LinearLayoutManager; it sits outside
                        // the try, so a mismatch is not caught.
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
                        try {
                            onMiniPreviewSelected(firstCompletelyVisibleItem)
                        } catch (e: Exception) {}
                    }
                }
            })
    }

    override fun showResults(results: List<MapSearchResult>?, state: Int?, animate: Boolean) {
        // The dismiss button only shows when new results arrive; the re-filter branch hides it.
        val origin = if (results == null) {
            // no new results: check which of the last results are visible on the map
            requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss)
                .visibility = View.INVISIBLE

            // A null value in the shared results gives an empty list, so the count then shows
            // no_results.
            SearchSingletons.searchResults.value?.toList() ?: emptyList()
        } else {
            requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss)
                .visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).setOnClickListener { view ->
                collapseBottomSheet(view)
            }
            results
        }

        // Ungeocoded items are kept whatever the map shows, since they cannot be placed in its
        // bounds.
        val ungeocoded_items = ArrayList<MapSearchResult>()
        for (item in origin) {
            if (!item.geolocalizzato) ungeocoded_items.add(item)
        }
        val geocoded_items = ArrayList<MapSearchResult>()
        for (item in origin) {
            // If googleMap or its projection is null, the check is not true, so every geocoded
            // item is dropped.
            if (item.geolocalizzato && googleMap?.projection?.visibleRegion?.latLngBounds?.contains(item.coordinates) == true) geocoded_items.add(item)
        }
        // Latitude decides first and longitude only breaks ties, so items at (45.5, 9.0), (45.0,
        // 9.1) and (45.0, 9.2) end up in that order: 45.5 first, then 9.2 before 9.1.
        val sorted_geocoded_items = geocoded_items.sortedWith(LongitudeTieBreakComparator(
            LatitudeComparator()
        ))
        // The final order is the sorted visible geocoded items, then the ungeocoded ones in their
        // source order.
        val sr = ArrayList<MapSearchResult>()
        sr.addAll(sorted_geocoded_items)
        sr.addAll(ungeocoded_items)

        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
            .findViewById<TextView>(R.id.results_count).text = if (sr.isNotEmpty()) {
            String.format(
                getString(R.string.n_of_m_results),
                1,
                sr.size
            )
        } else {
            getString(R.string.no_results)
        }
        // Only new results move the sheet; re-filtering after the map moves leaves it as it is.
        if (results != null) {
            // The lock stays held until onAnimationEnd unlocks it, so it spans the whole
            // animation.
            lock.lock()
            // The property name "state" makes the animator drive getState and setState on the
            // behavior, starting from the current state; a null state means expand.
            val objectAnimator = ObjectAnimator.ofInt(bottomSheetBehavior, "state", state ?: BottomSheetBehavior.STATE_EXPANDED)
            objectAnimator.addListener(object: Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // The animation does not repeat, so the lock is let go here when it ends (a
                // cancelled animation ends too).
                override fun onAnimationEnd(animation: Animator) {
                    lock.unlock()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {
                    objectAnimator.addListener(object: Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            lock.unlock()
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}

                    })
                }
            })
            objectAnimator.duration = 500
            objectAnimator.start()
        }

        // The first call builds the adapter and stores it in miniPreviewAdapter; later calls reuse
        // it and only swap its items.
        if (miniPreviewAdapter == null) {
            val activity = requireActivity() as AppCompatActivity
            val adapter = MiniPreviewTabletAdapter(
                sr,
                { selected: MapSearchResult ->
                    Log.d(TAG, selected.toString())
                    // Fetches the full record by idLotto; the !! throws if the tapped result has
                    // none.
                    SchedaDettaglioModel.getScheda(
                        selected.idLotto!!
                    ) { scheda, e ->
                        if (e == null) {
                            // Copies the mini preview from the search result onto the fetched
                            // record.
                            scheda?.miniPreview = selected.miniPreview
                            // The user may have left the screen before the answer came.
                            if (view == null) return@getScheda
                            startActivity(
                                Intent(
                                    requireActivity(),
                                    SchedaDettaglioActivity::class.java
                                )
                            )
                        } else {
                            // requireView throws once the view is destroyed, so the snackbar is
                            // wrapped to survive a late error reply.
                            try {
                                Snackbar.make(
                                    requireView(),
                                    e.toFullErrorString(),
                                    Snackbar.LENGTH_LONG
                                )
                                    .show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                },
                activity
            )
            // The new adapter goes on the sheet's list and is stored, so the next call takes the
            // update branch.
            requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
                .findViewById<RecyclerView>(R.id.mini_preview_phone_recyclerview)
                .adapter = adapter
            miniPreviewAdapter = adapter
        } else {
            // Update adapter data
            val oldAdapter = miniPreviewAdapter as MiniPreviewTabletAdapter
            oldAdapter.setItems(sr)
            // All rows rebind, since the list may have changed in both content and order.
            oldAdapter.notifyDataSetChanged()
        }
    }

}
