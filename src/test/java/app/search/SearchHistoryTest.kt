/*
 * Checks that saved searches form a history of at most ten entries, newest first, that saving an
 * existing search moves it to the front without growing the list, and that the stored copy loads
 * back the same.
 */
package app.search

import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchHistoryTest {

    @Before
    fun emptyHistory() {
        // searchHistory is shared state, so each test starts from an empty in-memory list.
        SearchSingletons.searchHistory.value = arrayListOf()
    }

    private fun show(keyword: String) {
        SearchSingletons.setSearchParameters(SearchParameters(descrizione = keyword))
        SearchSingletons.saveCurrentSearch { }
    }

    @Test
    fun historyKeepsTenNewestFirstAndIsRestored() {
        (1..12).forEach { show("k$it") }
        // Twelve saves leave k12 down to k3, because the two oldest entries fall off.
        assertEquals((12 downTo 3).map { "k$it" }, SearchSingletons.searchHistory.value!!.map { it.descrizione })

        show("k7")
        val history = SearchSingletons.searchHistory.value!!.map { it.descrizione }
        assertEquals(10, history.size)
        assertEquals(listOf("k7", "k12", "k11"), history.take(3))

        // Clearing the in-memory list first shows that loadSearchHistory reads the stored copy.
        SearchSingletons.searchHistory.value = arrayListOf()
        assertEquals(history, SearchSingletons.loadSearchHistory().map { it.descrizione })
    }
}
