package com.android.billingclient.api

/** Tests only: the stand-in store takes payment (or stops taking it again). */
fun storePays(on: Boolean) {
    BillingClient.pays = on
}
