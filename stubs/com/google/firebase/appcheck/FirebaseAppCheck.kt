// Stand-in for Firebase App Check (com.google.firebase.appcheck): keeps the installed provider
// factory; no token is minted, as the stand-in servers check none.
package com.google.firebase.appcheck

interface AppCheckProviderFactory

class FirebaseAppCheck private constructor() {
    private var factory: AppCheckProviderFactory? = null

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) { this.factory = factory }

    companion object {
        private val instance = FirebaseAppCheck()
        @JvmStatic fun getInstance() = instance
    }
}
