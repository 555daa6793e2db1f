/*
 * Gathers the string keys of intent extras and bundle arguments, plus a few fixed values, as
 * constants, vals and functions. Many members are aliases that return another member's string, so
 * a value written under one name is read back under its alias. The vals are computed once, when
 * the object is first initialized.
 */
package constants

/**
 * Keys of intent extras and bundle arguments. Members that name the same value (a writer's name
 * and its reader's) hold the same string.
 */
object ExtraKeys {

    object preferenceKeys {
        /**
         * Reads the same string as PreferenceKeys.pushToken.key, so the push-token key has a
         * single source.
         */
        const val pushToken = PreferenceKeys.pushToken.key
    }

    fun tokenKey() = "token"
    fun newsDateKey() = "newsDate"
    fun getSupportEmail() = "assistenza@auction-portal.example"
    fun reportEmail() = "segnalazioni@auction-portal.example"

    fun urlKey() = "url"
    fun urlExtra() = urlKey()
    val urlExtraKey = urlKey()

    fun addressKey() = "address"
    val address = addressKey()
    fun addressResultKey() = addressKey()
    fun placeKey() = "place"
    fun flagKey() = "flag"

    /**
     * selectionExtra is the one string behind the three order-related accessors that follow.
     * getOrderingExtraKey instead returns favoriteOrderingExtra, which is a different key.
     */
    const val selectionExtra = "selection"
    fun orderKey() = selectionExtra
    fun orderExtraKey() = selectionExtra
    fun getSelectedOrderExtraKey() = selectionExtra
    /**
     * Refers to favoriteOrderingExtra, declared on the next line. Being a const, it is a
     * compile-time constant, so the declaration order does not matter.
     */
    fun getOrderingExtraKey() = favoriteOrderingExtra
    const val favoriteOrderingExtra = "favoriteOrdering"

    const val lottoExtra = "lotto"
    const val modeExtra = "mode"

    fun selectionModeKey() = "selectionMode"
    fun getModeKey() = selectionModeKey()
    fun parentCategoryIdKey() = "parentCategoryId"
    fun getIdsKey() = parentCategoryIdKey()

    /**
     * All four names here resolve to the same searchScreenMode string.
     */
    fun parentKey() = "searchScreenMode"
    val searchScreenModeExtra = parentKey()
    fun modeExtraKey() = parentKey()
    fun searchScreenModeKey() = parentKey()

    const val selectionOperationKey = "selectionOperation"
    const val selectionOperation = selectionOperationKey
    fun selectionKey() = selectionOperationKey
    const val toolbarTitleKey = "toolbarTitle"
    fun titleKey() = toolbarTitleKey
    const val provinciaKey = "provincia"
    const val provincia = provinciaKey

    fun signupKey() = "signup"
    fun getSignupExtraKey() = signupKey()
    val registerKey = signupKey()
    fun launchedAsActivityKey() = "launchedAsActivity"

    fun noteKey() = "note"
    fun noteText() = noteKey()
    fun hint() = "hint"
    fun explanation() = "explanation"

    fun newsKey() = "news"

    fun restoreSearchKey() = "restoreSearch"
    val openSearchKey = restoreSearchKey()
    fun openResultsKey() = "openResults"
    /**
     * showMapKey returns the openResults string, not a key of its own, so within one bundle the
     * two extras are the same entry.
     */
    fun showMapKey() = openResultsKey()
    fun searchParametersKey() = "searchParameters"
    /**
     * These are plain numbers rather than keys: a result limit of 1000 and a map zoom of 15f,
     * which equals Constants.MAP_ZOOM_LEVEL.
     */
    fun maxResults() = 1000
    fun defaultZoom() = 15f
}
