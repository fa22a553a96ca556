// Stand-in for Firebase Analytics (com.google.firebase.analytics): nothing is uploaded; while
// collection is on, each event and setting goes to the device log, as does each consent change.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    enum class ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    private var enabled = true
    private val consent = HashMap<ConsentType, ConsentStatus>()

    private fun record(what: String) {
        if (enabled) Log.i(TAG, what)
    }

    fun setAnalyticsCollectionEnabled(on: Boolean) { enabled = on }
    fun setConsent(values: Map<ConsentType, ConsentStatus>) {
        consent.putAll(values)
        Log.i(TAG, "consent $consent")
    }
    fun logEvent(name: String, params: Bundle?) =
        record("event $name ${params?.keySet()?.associateWith { params.get(it) } ?: emptyMap<String, Any?>()}")
    fun setUserId(id: String?) = record("user id $id")
    fun setUserProperty(name: String, value: String?) = record("user property $name=$value")

    companion object {
        private const val TAG = "FA"
        private val instance = FirebaseAnalytics()
        @JvmStatic fun getInstance(context: Context) = instance
    }
}
