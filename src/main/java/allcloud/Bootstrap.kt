package allcloud

import android.content.Context

/**
 * Holds the application context for classes with static initialization requirements.
 */
object Bootstrap {

    /**
     * Throws if read before initialize has run.
     */
    lateinit var context: Context
        private set

    /**
     * Stores the given context.
     */
    fun initialize(context: Context) {
        // App.onCreate passes the application context, so the stored value outlives any single
        // activity.
        Bootstrap.context = context
    }
}
