package cache

import base.OIApplicationBase

/** Empties the app's cache folder, where downloaded files are kept for the session. */
object CacheManager {
    fun clear() {
        OIApplicationBase.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
