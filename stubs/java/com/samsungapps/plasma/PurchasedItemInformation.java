// Stand-in for Samsung Apps' Plasma PurchasedItemInformation: a finished, paid purchase.
package com.samsungapps.plasma;

public class PurchasedItemInformation {
    private final String itemId;
    private final String paymentId;
    private final String purchaseDate;

    public PurchasedItemInformation(String itemId, String paymentId, String purchaseDate) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
