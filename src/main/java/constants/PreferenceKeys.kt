package constants

/**
 * Keys of the app's preferences, and of the extras and bundle arguments that screens pass to each
 * other. A value written under one key is read under the same string, whatever name each side uses.
 */
object PreferenceKeys {

    /** Row kinds of the lists that mix items and section headers. */
    enum class ItemKind { ITEM, HEADER }

    @get:JvmName("extraKeysObject") val ExtraKeys = constants.ExtraKeys
    val extraKeys = constants.ExtraKeys
    val extras = constants.ExtraKeys

    /** The stored login: the user's JSON, restored at start. */
    const val loginKey = "user"
    fun userKey() = loginKey
    fun tokenKey() = constants.ExtraKeys.tokenKey()

    /** The token of the current session, kept in memory beside its stored copy. */
    var token: String = ""
    @JvmName("storeToken")
    fun setToken(value: String) {
        token = value
    }

    object pushToken {
        const val key = "fcmDeviceToken"
    }

    const val channelId = "aste_giudiziarie_notifiche"
    const val channelDescription = "Notifiche sulle aste seguite e sulle ricerche salvate"

    var cachedEmail: String = ""
    fun savedEmailKey() = "savedEmail"
    fun emailKey() = "email"

    fun searchHistoryKey() = "searchHistory"
    fun showMainExtra() = "showMain"
    fun mainRedirectExtra() = common.Constants.KEY_ONBOARDING_LOGIN
    fun newsListKey() = constants.ExtraKeys.newsKey()
    fun webUrlKey() = constants.ExtraKeys.urlKey()
    fun lottoKey() = constants.ExtraKeys.lottoExtra
    fun attachmentsKey() = "attachments"
    fun modeKey() = constants.ExtraKeys.selectionModeKey()
    fun choiceModeKey() = constants.ExtraKeys.selectionModeKey()
    fun previousSalesListKey() = constants.ExtraKeys.selectionExtra
    fun textModeKey() = constants.ExtraKeys.modeExtra
    fun titleKey() = constants.ExtraKeys.hint()
    fun descriptionKey() = constants.ExtraKeys.explanation()
    fun videoUrlKey() = "videoUrl"
    fun videoPositionKey() = "videoPosition"
}
