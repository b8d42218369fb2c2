// Stand-in for an app store's in-app billing, which this build has no store for: every purchase
// answers unpaid. Only a test's own call to setPaidForTest makes it answer paid.
package app.comm.billing;

public final class InAppBilling {
    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static boolean paid = false;

    private InAppBilling() { }

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** Asks the store to sell the product; the answer comes at once. */
    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, paid);
    }
}
