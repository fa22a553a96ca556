/*
 * Every client shares one static list of owned purchases. A paid flow adds to it, queries filter
 * it by product type, and acknowledge and consume look entries up by token or product ID; consume
 * removes the entry it finds.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Google Play Billing Library's BillingClient (com.android.billingclient.api): a
 * store on this machine that lists every product asked for, unpriced, and takes no payment. A
 * billing flow ends unpaid and no purchase is ever found. Only code among the tests, in this
 * package, may set {@link #pays}; then a flow completes and the purchase is owned until consumed.
 */
public final class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Whether a billing flow is paid: false here; only the tests set it. */
    static boolean pays;
    /** The store's record of owned purchases, not yet consumed. */
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener l) {
        // Unlike the library, which binds to Play asynchronously, this connects at once and
        // reports OK on the caller's thread, and it never reports a disconnection.
        ready = true;
        l.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> listed = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList())
            listed.add(new ProductDetails(p.getProductId(), p.getProductType()));
        l.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
            new QueryProductDetailsResult(listed, new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) if (p.getProductType().equals(params.getProductType())) found.add(p);
        }
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.getProductDetailsParamsList().get(0).getProductDetails();
        Log.i("BillingClient", "billing flow for " + product.getProductId());
        if (!pays) {
            listener.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE,
                "no payment can be made in this store"), null);
        } else if (find(product.getProductId()) != null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "already owned"), null);
        } else {
            Purchase p = new Purchase(Collections.singletonList(product.getProductId()),
                UUID.randomUUID().toString(), "GPA." + UUID.randomUUID(),
                Purchase.PurchaseState.PURCHASED, product.getProductType());
            owned.add(p);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(p));
        }
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase find(String productOrToken) {
        synchronized (owned) {
            for (Purchase p : owned)
                if (p.getPurchaseToken().equals(productOrToken) || p.getProducts().contains(productOrToken)) return p;
        }
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        Purchase p = find(params.getPurchaseToken());
        if (p != null) p.setAcknowledged(true);
        l.onAcknowledgePurchaseResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        Purchase p = find(params.getPurchaseToken());
        if (p != null) owned.remove(p);
        l.onConsumeResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
            params.getPurchaseToken());
    }
}
