package com.zalrezo

import F.s_2
import Z2.n_2
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

/** Handles the Credential Manager result: signs in with the Google ID token,
 *  or links it to the current user, and reports the outcome to [onDone]. */
class GoogleLinkCallback(
    private val onDone: (String) -> Unit,
    private val cloud: FirebaseCloud,
) : F.i_2<s_2, G.g_2> {
    /**
     * onDone always gets one string: "cancelled", "linked", "existing:" plus a value, or "error:"
     * plus a reason.
     */
    override fun onError(error: G.g_2) =
        onDone(if (error is G.e_2) "cancelled" else "error:${error.a()}")

    override fun onResult(result: s_2) {
        val c = result.a
        // Any other credential type ends with error:credential before the bundle is read.
        if (c !is F.p_2 ||
            c.a != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
            onDone("error:credential")
            return
        }
        // Read the Google ID token credential from its data bundle.
        val data = c.b as Bundle
        // Only the token leaves this block; a null or empty id or token throws, and any exception
        // is rethrown wrapped.
        val tok = try {
            val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
            val idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
            val displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
            val familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
            val givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
            // The typed getParcelable exists only from API 33; older releases need the untyped
            // call.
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
            throw I1.n_2(e)
        }
        val cred = n_2(tok, null)
        val u = cloud.auth.f_2
        // With no current user, sign in with the credential; otherwise link it to that user.
        if (u == null) {
            cloud.auth.e(cred)
                .addOnCompleteListener { onSignInComplete(onDone, cloud, it) }
        } else {
            FirebaseAuth.getInstance(K2.h_2.e((u as a3.d_2).c)).f(u, cred)
                .addOnCompleteListener { onLinkComplete(onDone, u, cloud, cred, it) }
        }
    }

    companion object {
        /**
         * The task is ignored; the action runs whatever its outcome.
         */
        private fun runPendingAction(action: () -> Unit, task: Task<*>) { action() }
        private fun chainRetireGuest(
            task: Task<*>?, cloud: FirebaseCloud, cred: Z2.b_2, user: Z2.k_2?, onDone: (String) -> Unit,
        ): Task<*> {
            // won stays null unless task succeeded and its result gives a value.
            val won =
                task?.takeIf { it.isSuccessful }?.let { (it.result as Z2.l?)?.a }
            return cloud.auth.e(cred)
                .addOnCompleteListener { onGuestRetireDone(cloud, won, user, onDone, it) }
        }
        private fun onLinkComplete(onDone: (String) -> Unit,
            user: Z2.k_2, cloud: FirebaseCloud, cred: Z2.b_2,
            task: Task<*>,
        ) {
            if (task.isSuccessful) { onDone("linked"); return }
            // On a Z2.i_2 failure, fall back to signing in with the same credential.
            if (task.exception is Z2.i_2) {
                // When user.i() is false, sess is null and sign-in starts at once; otherwise it
                // waits for g().
                val sess = if (user.i()) user else null
                val init = sess?.let { FirebaseAuth.getInstance(K2.h_2.e((it as a3.d_2).c)).g(it, false) }
                val pending: () -> Unit = { chainRetireGuest(init, cloud, cred, sess, onDone) }
                if (init == null) pending() else init.addOnCompleteListener { runPendingAction(pending, it) }
                return
            }
            Log.w("cloud", "link: ${task.exception?.message}")
            onDone("error:link")
        }
        private fun onGuestRetireDone(
            cloud: FirebaseCloud, guestUid: String?,
            attemptedUser: Z2.k_2?, onDone: (String) -> Unit, task: Task<*>,
        ) {
            val winner = cloud.auth.d()?.let { (it as a3.d_2).b.a }
            // Retire only when the signed-in id differs from the attempted user's, so the account
            // just used is kept.
            if (task.isSuccessful && guestUid != null && winner != null &&
                winner != attemptedUser?.let { (it as a3.d_2).b.a }
            ) cloud.retireGuest(guestUid)
            // The outcome follows the sign-in task alone; retiring never changes it.
            onDone(if (task.isSuccessful) "existing:$winner" else "error:sign_in")
        }
        private fun onSignInComplete(
            onDone: (String) -> Unit, cloud: FirebaseCloud, task: Task<*>,
        ) = onDone(
            if (task.isSuccessful) "existing:${cloud.auth.d()?.let { (it as a3.d_2).b.a }}" else "error:sign_in",
        )
    }
}
