// Stand-in for Samsung Apps' Plasma in-app billing listener.
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket);

    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation);

    void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
