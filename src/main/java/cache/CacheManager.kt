package cache

import base.OIApplicationBase

/** Empties the app's cache folder; the application does so at each start. */
object CacheManager {
    fun clear() {
        OIApplicationBase.context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
