// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): nothing is uploaded; reports
// go to the device log with the user id, the custom keys and the breadcrumbs logged before them.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private val keys = LinkedHashMap<String, String>()
    private val crumbs = ArrayDeque<String>()
    private var user = ""

    @Synchronized fun setCustomKey(key: String, value: String) { keys[key] = value }
    @Synchronized fun setUserId(id: String) { user = id }
    @Synchronized fun log(message: String) {
        crumbs.addLast(message)
        if (crumbs.size > 64) crumbs.removeFirst()
    }
    @Synchronized fun recordException(e: Throwable) =
        Log.e(TAG, "non-fatal for user $user, keys $keys, log $crumbs", e)

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
