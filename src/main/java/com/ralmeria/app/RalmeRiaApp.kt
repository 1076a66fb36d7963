/*
 * Creates the one AppContainer at startup; reading container before onCreate throws.
 */
package com.ralmeria.app

import android.app.Application

class RalmeRiaApp : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
