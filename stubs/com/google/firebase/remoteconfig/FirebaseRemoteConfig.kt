// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig). Its server is a JSON
// object of parameter values in the file that the system property "remoteconfig.template" names on
// this machine; with none named, a fetch finds nothing new and the in-app defaults stay.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43_200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfigValue(private val value: String, val source: Int) {
    fun asString() = value
}

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val defaults = HashMap<String, String>()
    private var active = emptyMap<String, String>()
    private var fetchedAt = 0L

    @Synchronized fun setConfigSettingsAsync(s: FirebaseRemoteConfigSettings): Task<Void?> {
        settings = s
        return Tasks.forResult(null)
    }

    @Synchronized fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        values.forEach { (k, v) -> defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** Fetches the template unless the last fetch is younger than the minimum interval, and
     *  activates it; true when the active values changed. The task ends on the main thread, as a
     *  fetch over the network does. */
    fun fetchAndActivate(): Task<Boolean> {
        val done = TaskCompletionSource<Boolean>()
        Handler(Looper.getMainLooper()).post {
            try {
                done.setResult(synchronized(this) {
                    val now = System.currentTimeMillis()
                    val path = System.getProperty("remoteconfig.template")
                    if (path == null || now - fetchedAt < settings.minimumFetchIntervalInSeconds * 1000) false
                    else {
                        val json = JSONObject(File(path).readText())
                        val fetched = json.keys().asSequence().associateWith { json.get(it).toString() }
                        fetchedAt = now
                        (fetched != active).also { active = fetched }
                    }
                })
            } catch (e: Exception) {
                done.setException(e)
            }
        }
        return done.task
    }

    @Synchronized fun getValue(key: String) = active[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
        ?: defaults[key]?.let { FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
        ?: FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2
        private val instance = FirebaseRemoteConfig()
        @JvmStatic fun getInstance() = instance
    }
}
