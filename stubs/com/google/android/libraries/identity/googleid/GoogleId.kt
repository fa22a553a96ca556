package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import localserver.LocalServer

/*
 * Stand-in for Google sign-in's Credential Manager library
 * (com.google.android.libraries.identity.googleid) with one local Google account: the setting
 * `google.account` (a system property) names its e-mail, by default player@localhost. Its ID token
 * is one that the Firebase Auth stand-in accepts.
 */

class GetGoogleIdOption private constructor() : CredentialOption() {
    class Builder {
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this

        fun setServerClientId(id: String) = this

        fun build() = GetGoogleIdOption()
    }
}

class GoogleIdTokenCredential private constructor(val id: String, val idToken: String) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply {
        putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id)
        putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken)
    }) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
            val token = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
            if (id.isNullOrEmpty() || token.isNullOrEmpty()) throw GoogleIdTokenParsingException(null)
            return GoogleIdTokenCredential(id, token)
        }

        /** The local Google account. */
        internal fun local(): GoogleIdTokenCredential {
            val email = System.getProperty("google.account") ?: "player@localhost"
            return GoogleIdTokenCredential(email, LocalServer.token(mapOf("sub" to email, "email" to email)))
        }
    }
}

class GoogleIdTokenParsingException(cause: Throwable?) : Exception(cause)
