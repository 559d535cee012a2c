/*
 * Keeps the application context given to initSDK and looks up system services through it.
 */
package ly.img.android

import android.content.Context

/**
 * The SDK's entry point. Call [initSDK] once with the app's context before using the SDK.
 */
object IMGLY {
    private lateinit var appContext: Context

    @JvmStatic
    fun initSDK(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Throws if initSDK has not run yet, because appContext is lateinit.
     */
    @JvmStatic
    fun getAppSystemService(name: String): Any? = appContext.getSystemService(name)
}
