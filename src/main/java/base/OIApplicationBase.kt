package base

import android.app.Application
import android.content.Context

/** The Application base that keeps the app context for code that has none at hand. */
open class OIApplicationBase : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        lateinit var context: Context

        fun appContext(): Context = context
    }
}
