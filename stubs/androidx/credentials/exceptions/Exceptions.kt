/*
 * Errors of a credential request; this base class can be built directly, unlike the library's
 * abstract one.
 */
package androidx.credentials.exceptions

/* Stand-in for Jetpack Credential Manager's exceptions (androidx.credentials.exceptions). */

open class GetCredentialException(val type: String, val errorMessage: CharSequence?) : Exception(errorMessage?.toString())

class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)
