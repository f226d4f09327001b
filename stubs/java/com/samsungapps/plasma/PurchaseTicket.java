// Stand-in for Samsung Apps' Plasma PurchaseTicket: what a started purchase is known by.
package com.samsungapps.plasma;

public class PurchaseTicket {
    private final String itemId;
    private final String purchaseId;
    private final String param1;
    private final String param2;
    private final String param3;
    private final String verifyUrl;

    public PurchaseTicket(String itemId, String purchaseId, String param1, String param2, String param3, String verifyUrl) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.verifyUrl = verifyUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public String getParam3() {
        return param3;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
