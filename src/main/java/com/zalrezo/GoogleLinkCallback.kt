/*
 * Turns a Credential Manager response into a Firebase sign-in. onResult checks the credential type
 * and pulls out the ID token. signIn then either signs in fresh or links the token to the current
 * user, and the companion's listeners chain the follow-up tasks. When linking collides and the
 * current user is a guest, the guest's ID token is fetched first. The Google credential then signs
 * in, and the guest is retired only if a different user ends up signed in. Outcomes reach onDone
 * as one status string, such as "linked", "existing:" plus a uid, "cancelled" or an "error:" code.
 */
package com.zalrezo

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.GoogleAuthProvider

/** Handles the Credential Manager result: signs in with the Google ID token,
 *  or links it to the current user, and reports the outcome to [onDone]. */
class GoogleLinkCallback(
    private val onDone: (String) -> Unit,
    private val cloud: FirebaseCloud,
) : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    /**
     * Cancellation maps to "cancelled". Any other failure reports "error:" followed by the
     * exception's type.
     */
    override fun onError(error: GetCredentialException) =
        onDone(if (error is GetCredentialCancellationException) "cancelled" else "error:${error.type}")

    override fun onResult(result: GetCredentialResponse) {
        val c = result.credential
        // Only a custom credential of the Google ID token type goes on. Anything else ends at once
        // with "error:credential".
        if (c !is CustomCredential ||
            c.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            onDone("error:credential")
            return
        }
        // Read the Google ID token credential from its data bundle.
        val data = c.data
        // Any failure in this block is rethrown as GoogleIdTokenParsingException instead of being
        // passed to onDone. This covers a missing id or token from the !! checks and an empty one
        // from require.
        val tok = try {
            val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
            val idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
            val displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
            val familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
            val givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
            // API 33 and later use the typed getParcelable overload; older versions use the
            // untyped one.
            val picture = if (Build.VERSION.SDK_INT >= 33) {
                data.getParcelable(
                    "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                    Uri::class.java,
                )
            } else {
                data.getParcelable<Uri>("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI")
            }
            val phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
            id!!
            idToken!!
            val bundle = Bundle()
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", id)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME", displayName)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME", familyName)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME", givenName)
            bundle.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER", phoneNumber)
            bundle.putParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", picture)
            require(id.isNotEmpty()) { "id should not be empty" }
            require(idToken.isNotEmpty()) { "idToken should not be empty" }
            idToken
        } catch (e: Exception) {
            throw GoogleIdTokenParsingException(e)
        }
        signIn(tok)
    }

    /** With the Google ID token [tok]: signs in, or links it to the current user. */
    fun signIn(tok: String) {
        // The access token argument is null, so only the ID token builds the credential.
        val cred = GoogleAuthProvider.getCredential(tok, null)
        val u = cloud.auth.currentUser
        // With no signed-in user the credential signs in directly. Otherwise it is linked to the
        // existing user, and the result goes to onLinkComplete.
        if (u == null) {
            cloud.auth.signInWithCredential(cred)
                .addOnCompleteListener { onSignInComplete(onDone, cloud, it) }
        } else {
            u.linkWithCredential(cred)
                .addOnCompleteListener { onLinkComplete(onDone, u, cloud, cred, it) }
        }
    }

    companion object {
        /**
         * Runs the action whatever the outcome of task; the task itself is never inspected.
         */
        private fun runPendingAction(action: () -> Unit, task: Task<*>) { action() }
        private fun chainRetireGuest(
            task: Task<*>?, cloud: FirebaseCloud, cred: AuthCredential, user: FirebaseUser?, onDone: (String) -> Unit,
        ): Task<*> {
            // guestToken stays null unless task succeeded and its result gives a value.
            val guestToken =
                task?.takeIf { it.isSuccessful }?.let { (it.result as GetTokenResult?)?.token }
            // Signing in with the Google credential switches the current user. The guest token
            // captured beforehand is what later allows the old guest to be retired.
            return cloud.auth.signInWithCredential(cred)
                .addOnCompleteListener { onGuestRetireDone(cloud, guestToken, user, onDone, it) }
        }
        private fun onLinkComplete(onDone: (String) -> Unit,
            user: FirebaseUser, cloud: FirebaseCloud, cred: AuthCredential,
            task: Task<*>,
        ) {
            if (task.isSuccessful) { onDone("linked"); return }
            // On a collision (the Google account has its own user), fall back to signing in with
            // the same credential.
            if (task.exception is FirebaseAuthUserCollisionException) {
                // When the user is not a guest, guest is null and sign-in starts at once; otherwise
                // it waits for the guest's ID token.
                val guest = if (user.isAnonymous) user else null
                // Passing false lets Firebase return a cached token instead of forcing a refresh.
                val init = guest?.getIdToken(false)
                val pending: () -> Unit = { chainRetireGuest(init, cloud, cred, guest, onDone) }
                // Either branch calls chainRetireGuest exactly once. A failed token task still
                // continues, but then guestToken stays null and no retire follows.
                if (init == null) pending() else init.addOnCompleteListener { runPendingAction(pending, it) }
                return
            }
            // Any other link failure is logged with the exception message and reported as
            // "error:link".
            Log.w("cloud", "link: ${task.exception?.message}")
            onDone("error:link")
        }
        private fun onGuestRetireDone(
            cloud: FirebaseCloud, guestToken: String?,
            attemptedUser: FirebaseUser?, onDone: (String) -> Unit, task: Task<*>,
        ) {
            // Read after the sign-in task completes, so on success this is the uid of the Google
            // account's user.
            val winner = cloud.auth.currentUser?.uid
            // Retire only when sign-in succeeded, a guest token exists and the new uid differs.
            // For example, guest uid A, winner B and a token present make retireGuest run. For a
            // non-guest, attemptedUser is null and guestToken is also null, so nothing is retired.
            if (task.isSuccessful && guestToken != null && winner != null &&
                winner != attemptedUser?.uid
            ) cloud.retireGuest(guestToken)
            // The status reflects only the sign-in task; a skipped retire does not change it.
            onDone(if (task.isSuccessful) "existing:$winner" else "error:sign_in")
        }
        /**
         * Direct sign-in reports the resulting current uid, or "error:sign_in" on failure.
         */
        private fun onSignInComplete(
            onDone: (String) -> Unit, cloud: FirebaseCloud, task: Task<*>,
        ) = onDone(
            if (task.isSuccessful) "existing:${cloud.auth.currentUser?.uid}" else "error:sign_in",
        )
    }
}
