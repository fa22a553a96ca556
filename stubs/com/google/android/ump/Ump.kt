// Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent SDK. Consent is
// required only where the debug geography says EEA; there the form is a plain dialog whose answer is
// kept as a consent management platform keeps it, in the app's default preferences under the IAB keys.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences

class FormError(val errorCode: Int, val message: String)

class ConsentDebugSettings private constructor(val geography: Int) {
    class Builder(context: Context) {
        private var geography = 0
        fun setDebugGeography(geography: Int) = apply { this.geography = geography }
        /** Every device counts as a test device here. */
        fun addTestDeviceHashedId(id: String) = this
        fun build() = ConsentDebugSettings(geography)
    }
}

class ConsentRequestParameters private constructor(val debug: ConsentDebugSettings?) {
    class Builder {
        private var debug: ConsentDebugSettings? = null
        fun setConsentDebugSettings(settings: ConsentDebugSettings) = apply { debug = settings }
        fun build() = ConsentRequestParameters(debug)
    }
}

class ConsentForm {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
}

class ConsentInformation internal constructor(internal val prefs: SharedPreferences) {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    val consentStatus: Int get() = prefs.getInt(STATUS, ConsentStatus.UNKNOWN)

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = when {
            consentStatus == ConsentStatus.UNKNOWN -> PrivacyOptionsRequirementStatus.UNKNOWN
            prefs.getInt(GDPR, 0) == 1 -> PrivacyOptionsRequirementStatus.REQUIRED
            else -> PrivacyOptionsRequirementStatus.NOT_REQUIRED
        }

    fun canRequestAds() = consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener, failure: OnConsentInfoUpdateFailureListener,
    ) {
        // Only the debug geography decides here: with no debug settings, or with any geography
        // other than EEA, consent is not required, where the SDK would go by the device's actual
        // location.
        val eea = params.debug?.geography == DEBUG_GEOGRAPHY_EEA
        val status = when {
            !eea -> ConsentStatus.NOT_REQUIRED
            consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
            else -> ConsentStatus.REQUIRED
        }
        prefs.edit().putInt(GDPR, if (eea) 1 else 0).putInt(STATUS, status).apply()
        // The failure listener is never called here, and success comes at once on the caller's
        // thread rather than after a network request.
        success.onConsentInfoUpdateSuccess()
    }

    fun reset() {
        prefs.edit().remove(STATUS).remove(GDPR).remove(PURPOSES).apply()
    }

    internal companion object {
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val STATUS = "UMP_consentStatus"
        const val GDPR = "IABTCF_gdprApplies"
        const val PURPOSES = "IABTCF_PurposeConsents"
    }
}

object UserMessagingPlatform {
    @JvmStatic fun getConsentInformation(context: Context) = ConsentInformation(
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE))

    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        if (getConsentInformation(activity).consentStatus == ConsentInformation.ConsentStatus.REQUIRED) ask(activity, listener)
        else listener.onConsentFormDismissed(null)
    }

    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        if (getConsentInformation(activity).privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) ask(activity, listener)
        else listener.onConsentFormDismissed(FormError(1, "privacy options are not required"))
    }

    /** The form: consent to every TCF purpose, or to none; either answer obtains consent. */
    private fun ask(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        val info = getConsentInformation(activity)
        fun answer(yes: Boolean) {
            // Only the purpose string and the status are written here, not the TC string and the
            // other IABTCF keys that the SDK's form stores.
            info.prefs.edit().putString(ConsentInformation.PURPOSES, (if (yes) "1" else "0").repeat(11))
                .putInt(ConsentInformation.STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply()
            listener.onConsentFormDismissed(null)
        }
        AlertDialog.Builder(activity).setTitle("Your data, your choice")
            .setMessage("May this app and its partners store and use data on this device for analytics and ads?")
            .setPositiveButton("Consent") { _, _ -> answer(true) }
            .setNegativeButton("Do not consent") { _, _ -> answer(false) }
            .setCancelable(false).show()
    }
}
