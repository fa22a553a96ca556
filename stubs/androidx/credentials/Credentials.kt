package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

/*
 * Stand-in for Jetpack Credential Manager (androidx.credentials): a request for a Google ID is
 * answered at once, with no screen, by the one local Google account of the sign-in stand-in
 * (GoogleIdTokenCredential.local()). The context may be null (the desktop start has none).
 */

class CredentialManager private constructor() {
    fun getCredentialAsync(
        context: Context?,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val google = request.credentialOptions.any { it is GetGoogleIdOption }
        executor.execute {
            if (google) callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.local()))
            else callback.onError(GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", null))
        }
    }

    companion object {
        fun create(context: Context?) = CredentialManager()
    }
}

interface CredentialManagerCallback<R, E> {
    fun onResult(result: R)
    fun onError(e: E)
}

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = ArrayList<CredentialOption>()

        fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }

        fun build() = GetCredentialRequest(options)
    }
}

class GetCredentialResponse(val credential: Credential)

abstract class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)
