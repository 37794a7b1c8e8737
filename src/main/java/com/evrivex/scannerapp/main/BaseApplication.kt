package com.evrivex.scannerapp.main

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Application that sets up MultiDex and FirebaseAnalytics at startup and keeps itself in a static
 * field for getInstance.
 */
class BaseApplication : MultiDexApplication() {


    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    init {
        // Runs at construction, before onCreate, so getInstance returns null only before the
        // application object exists.
        BaseApplication.instance = this
    }

    companion object {
        private var instance: BaseApplication? = null
        fun getInstance(): BaseApplication? {
            return BaseApplication.instance
        }
    }

}
