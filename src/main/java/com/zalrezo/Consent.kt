package com.zalrezo

import android.content.SharedPreferences

/** Reads the IAB consent keys a CMP leaves in SharedPreferences. */
object Consent {
  /**
   * A missing key reads as 0, so no stored flag means GDPR does not apply.
   */
  fun gdprApplies(p: SharedPreferences): Boolean = try {
    p.getInt("IABTCF_gdprApplies", 0) == 1
  } catch (t: Throwable) {
    // IABTCF_gdprApplies is stored as an integer, but a CMP may write the string
    // form, which makes getInt throw; read it as text then.
    p.all["IABTCF_gdprApplies"]?.toString() == "1"
  }

  /** Checks the GPP string against its section ids; missing keys mean no opt-out. */
  fun usOptedOut(p: SharedPreferences): Boolean {
    val signal = p.all["IABGPP_HDR_GppString"]?.toString() ?: return false
    val sid = p.all["IABGPP_GppSID"]?.toString() ?: return false
    return Gpp.optedOut(sid, signal)
  }
}
