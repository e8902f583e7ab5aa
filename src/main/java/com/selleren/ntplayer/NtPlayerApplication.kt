/*
 * Owns the single AppContainer, built in onCreate with Media3 logging switched off, and drops
 * cached artwork from memory under memory pressure.
 */
package com.selleren.ntplayer

import android.app.Application
import androidx.media3.common.util.Log

class NtPlayerApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        container = AppContainer(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Skips clearing if the container isn't built yet or the level is below
        // TRIM_MEMORY_RUNNING_LOW.
        if (::container.isInitialized && level >= TRIM_MEMORY_RUNNING_LOW) {
            container.artworkLoader.clearMemoryCache()
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (::container.isInitialized) {
            container.artworkLoader.clearMemoryCache()
        }
    }
}
