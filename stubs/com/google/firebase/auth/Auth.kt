package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import localserver.LocalServer
import java.util.UUID

/*
 * Stand-in for Firebase Authentication's Android client (com.google.firebase.auth): guest
 * (anonymous) accounts and accounts signed in with a Google ID token, kept on the local server
 * (localserver.LocalServer). One account is signed in per run; the setting `firebase.device`
 * (a system property) names the device, and its account stays signed in there from one run to the
 * next.
 */

class FirebaseAuth private constructor() {
    private var user: FirebaseUser? = null

    /** The account signed in on this device (the setting), or in this run when none is named. */
    val currentUser: FirebaseUser?
        get() {
            val device = System.getProperty("firebase.device") ?: return user
            return LocalServer.read { it.devices[device] }?.let { FirebaseUser(it, this) }
        }

    fun signInAnonymously(): Task<AuthResult> = signIn(LocalServer.write { s -> newUid().also { s.users[it] = null } })

    /** Signs in to the account linked with the credential's Google account, made on first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = credential.email ?: return Tasks.forException(IllegalArgumentException("bad credential"))
        return signIn(LocalServer.write { s ->
            s.users.entries.firstOrNull { it.value == email }?.key ?: newUid().also { s.users[it] = email }
        })
    }

    fun signOut() = remember(null)

    private fun signIn(uid: String): Task<AuthResult> {
        remember(FirebaseUser(uid, this))
        return Tasks.forResult(AuthResult(currentUser))
    }

    internal fun remember(user: FirebaseUser?) {
        val device = System.getProperty("firebase.device") ?: return run { this.user = user }
        LocalServer.write { if (user == null) it.devices.remove(device) else it.devices[device] = user.uid }
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val shared by lazy { FirebaseAuth() }

        fun getInstance() = shared
    }
}

class FirebaseUser internal constructor(val uid: String, private val auth: FirebaseAuth) {
    /** The linked Google account's e-mail; null for a guest. */
    val email: String? get() = LocalServer.read { it.users[uid] }

    val isAnonymous: Boolean get() = email == null

    /** Links a Google account to this one, unless another account already has it. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        val email = credential.email ?: return Tasks.forException(IllegalArgumentException("bad credential"))
        val linked = LocalServer.write { s ->
            (s.users.values.none { it == email }).also { if (it) s.users[uid] = email }
        }
        return if (linked) Tasks.forResult(AuthResult(this))
        else Tasks.forException(FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
            "This credential is already associated with a different user account."))
    }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        Tasks.forResult(GetTokenResult(LocalServer.token(mapOf("user_id" to uid, "sub" to uid))))

    fun delete(): Task<Void> {
        LocalServer.write { s -> s.users.remove(uid); s.devices.values.removeAll { it == uid } }
        if (auth.currentUser?.uid == uid) auth.remember(null)
        return Tasks.forResult<Void>(null)
    }
}

open class AuthCredential internal constructor(val provider: String, internal val idToken: String?) {
    internal val email: String? get() = idToken?.let { LocalServer.claims(it)["email"] }
}

object GoogleAuthProvider {
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential("google.com", idToken)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class FirebaseAuthUserCollisionException(val errorCode: String, message: String) : Exception(message)
