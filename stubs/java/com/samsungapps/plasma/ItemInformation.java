// Stand-in for Samsung Apps' Plasma ItemInformation: an item on sale (this stand-in never lists any).
package com.samsungapps.plasma;

public class ItemInformation {
    private final String itemId;
    private final String itemName;
    private final double itemPrice;
    private final String currencyUnit;

    public ItemInformation(String itemId, String itemName, double itemPrice, String currencyUnit) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyUnit = currencyUnit;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }
}
