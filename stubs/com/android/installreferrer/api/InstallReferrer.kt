// Stand-in for the Play Install Referrer library (com.android.installreferrer.api). The store that
// installed the app answers with the referrer in the system property "install.referrer" on this
// machine; with none, no store installed it and the feature is not supported.
package com.android.installreferrer.api

import android.content.Context

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(val installReferrer: String, val referrerClickTimestampSeconds: Long, val installBeginTimestampSeconds: Long)

class InstallReferrerClient private constructor(private val context: Context) {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
    }

    private var details: ReferrerDetails? = null

    val installReferrer: ReferrerDetails get() = details ?: throw IllegalStateException("not connected")

    fun startConnection(listener: InstallReferrerStateListener) {
        val referrer = System.getProperty("install.referrer")
        if (referrer == null) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
            return
        }
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime / 1000
        details = ReferrerDetails(referrer, 0L, installed)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    fun endConnection() { details = null }

    class Builder(private val context: Context) { fun build() = InstallReferrerClient(context) }

    companion object { @JvmStatic fun newBuilder(context: Context) = Builder(context) }
}
