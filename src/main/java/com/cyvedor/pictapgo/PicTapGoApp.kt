package com.cyvedor.pictapgo

import android.app.Application

/**
 * The Application: the one instance the app's code reaches as a Context.
 */
class PicTapGoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: PicTapGoApp
            private set
    }
}
