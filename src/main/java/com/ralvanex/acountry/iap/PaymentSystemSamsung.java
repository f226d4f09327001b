/*
 * Carries out purchases through Samsung's Plasma library, which reports back through the
 * PlasmaListener callbacks on this object. purchase maps the game's product id to a Plasma item id
 * via GameConfig and requests it under a new transaction id. onPurchaseItemInitialized stores the
 * returned ticket under that id, and onPurchaseItemFinished takes it back out, builds a
 * transaction-details string from it and reports success or a mapped error status through the base
 * class. Price queries are not supported, start, stop and onUiCreated only log, and the two list
 * callbacks only log what they receive.
 */
package com.ralvanex.acountry.iap;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentSystemSamsung extends PaymentSystem implements PlasmaListener {
	private Plasma mPlasma = null;
	/**
	 * Counter for Plasma purchase requests; it is incremented before each request, so the first id
	 * sent is 1.
	 */
	private int mTransactionId = 0;
	/**
	 * Tickets of initialised purchases, keyed by transaction id, kept until the matching finished
	 * callback removes them.
	 */
	private HashMap<Integer, PurchaseTicket> mTickets = new HashMap<Integer, PurchaseTicket>();

	public PaymentSystemSamsung(final ACountry activity) {
		super(activity);

		String strGroupID = GameConfig.getPlasmaItemGroupID();

		Logger.info("[PS_SAMSUNG] plasma version: 19000");

		Logger.info("[PS_SAMSUNG] init with group_id: " + strGroupID);

		// The listener is set right after construction, so callbacks for requests made later
		// arrive on this object.
		mPlasma = new Plasma(strGroupID, activity);
		mPlasma.setPlasmaListener(this);
	}

	@Override
	public boolean isQueryPricesSupported() {
		return false;
	}

	@Override
	public boolean goToPurchaseInstallPage() {
		return true;
	}

	@Override
	public int getPaymentSystem() {
		return 1;
	}

	@Override
	public int isPurchaseAvailable() {
		// Returns the constant 0 without checking anything with Plasma.
		return 0;
	}

	@Override
	public boolean start() {
		Logger.info("[PS_SAMSUNG] start");
		return true;
	}

	@Override
	public void stop() {
		Logger.info("[PS_SAMSUNG] stop");
	}

	@Override
	public void onUiCreated() {
		Logger.info("[PS_SAMSUNG] ui created");
	}

	@Override
	public boolean purchase(String productID) {
		boolean result;

		// The purchase fails at once, with no Plasma request, when GameConfig has no Plasma item
		// for the product id.
		String plasmaItemID = GameConfig.getPlasmaItemBySQ(productID);
		if (plasmaItemID == null || plasmaItemID.length() == 0) {
			Logger.error("[PS_SAMSUNG] unable to start purchase for SQ product_id: " + productID + " (unable to locate plasma item_id)");
			result = false;
		} else {
			Logger.info("[PS_SAMSUNG] start purchase for SQ product_id: " + productID + " (plasma item_id: " + plasmaItemID + ")");
			mTransactionId++;
			mPlasma.requestPurchaseItem(mTransactionId, plasmaItemID);
			result = true;
		}

		return result;
	}

	/**
	 * Returns an empty string when the ticket or its item id is missing; otherwise returns
	 * GameConfig's mapping as it is, logging when that is null or empty.
	 */
	private String getSQItemByPurchaseTicket(PurchaseTicket ticket) {
		String sqItem;

		if (ticket == null) {
			Logger.error("[PS_SAMSUNG] getSQItemByPurchaseTicket fail: ticket is empty");
			sqItem = "";
		} else {
			String plasmaItemID = ticket.getItemId();

			if (plasmaItemID == null || plasmaItemID.length() == 0) {
				Logger.error("[PS_SAMSUNG] getSQItemByPurchaseTicket fail: plasma item_id is empty");
				sqItem = "";
			} else {
				sqItem = GameConfig.getSQItemByPlasma(plasmaItemID);

				if (sqItem == null || sqItem.length() == 0) {
					Logger.error("[PS_SAMSUNG] getSQItemByPurchaseTicket fail: SQ product_id is empty, plasma_item_id: " + plasmaItemID);
				}
			}
		}

		return sqItem;
	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket ticket) {
		String sqProductID = getSQItemByPurchaseTicket(ticket);

		// A ticket is stored only for status 0 with a non-null ticket; any other case is reported
		// as an error at once, so a later finished callback for that id finds no ticket.
		if (statusCode == 0 && ticket != null) {
			mTickets.put(Integer.valueOf(transactionId), ticket);

			Logger.info("[PS_SAMSUNG] purchase initialized success, SQ product_id: " + sqProductID + ", associated ticket: " + printPurchaseTicket(ticket) + " [" + transactionId + "]");
		} else {
			// error happen
			int sqPurchaseStatus = getSQPurchaseStatus(statusCode);

			Logger.info("[PS_SAMSUNG] purchase initialized fail with status: " + printPlasmaStatus(statusCode) + ", SQ product_id: " + sqProductID + ", ticket: " + printPurchaseTicket(ticket) + " [" + transactionId + "]");

			onPurchaseError(sqProductID, sqPurchaseStatus);
		}
	}

	private String writeLine(String out, String line) {
		String cr = " ";
		out += line;
		out += cr;
		return out;
	}

	private String writeProperty(String out, String name, String value) {
		String cr = " ";
		out += "\"" + name + "\": ";
		out += "\"" + value + "\",";
		out += cr;
		return out;
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation info) {

		// The ticket is removed as soon as it is found, so a repeated finished callback for the
		// same id finds nothing and takes the error path.
		PurchaseTicket ticket = mTickets.get(Integer.valueOf(transactionId));

		if (ticket == null) {
			Logger.error("[PS_SAMSUNG] general fail: unable to find associated ticket  [" + transactionId + "]");
		} else {
			mTickets.remove(Integer.valueOf(transactionId));
		}

		String sqProductID = getSQItemByPurchaseTicket(ticket);
		// Success needs all four conditions; for example, status 0 with no stored ticket gives an
		// empty product id and is reported as an error, with status 0 mapped to 0.
		if (statusCode == 0 &&
				info != null &&
				ticket != null &&
				sqProductID.length() != 0) {
			Logger.info("[PS_SAMSUNG] purchase finished success, SQ product_id: " + sqProductID + ", purchase: " + printPurchasedItemInformation(info) + ", ticket: " + printPurchaseTicket(ticket) + " [" + transactionId + "]");

			// For product p and verify url u, the text starts with { "product_id": "p", and ends
			// with "verify_url": "u", } because every property is followed by a comma and a space.
			String transactionDetails = "";
			transactionDetails = writeLine(transactionDetails, "{");
			transactionDetails = writeProperty(transactionDetails, "product_id", sqProductID);
			transactionDetails = writeProperty(transactionDetails, "item_id", ticket.getItemId());
			transactionDetails = writeProperty(transactionDetails, "param1", ticket.getParam1());
			transactionDetails = writeProperty(transactionDetails, "param2", ticket.getParam2());
			transactionDetails = writeProperty(transactionDetails, "param3", ticket.getParam3());
			transactionDetails = writeProperty(transactionDetails, "purchase_id", ticket.getPurchaseId());
			transactionDetails = writeProperty(transactionDetails, "verify_url", ticket.getVerifyUrl());
			transactionDetails = writeLine(transactionDetails, "}");

			Logger.info("[PS_SAMSUNG] transaction details:" + transactionDetails + " [" + transactionId + "]");

			onPurchaseComplete(sqProductID, transactionDetails);
		} else {
			Logger.info("[PS_SAMSUNG] purchase finished fail with status: " + printPlasmaStatus(statusCode) + ", SQ product_id: " + sqProductID + ", purchase: " + printPurchasedItemInformation(info) + ", ticket: " + printPurchaseTicket(ticket) + " [" + transactionId + "]");

			int sqPurchaseStatus = getSQPurchaseStatus(statusCode);

			onPurchaseError(sqProductID, sqPurchaseStatus);
		}
	}

	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemList) {
		Logger.info("[PS_SAMSUNG] query available items finished with status: " +  printPlasmaStatus(statusCode) + " [" + transactionId + "]");

		// The received list is only logged; nothing is passed on to the game.
		if (statusCode == 0 && itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				ItemInformation info = itemList.get(i);

				Logger.info("[PS_SAMSUNG] item" + i + ": " + printItemInformation(info));
			}
		}
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemList) {
		Logger.info("[PS_SAMSUNG] query purchased items finished with status: " +  printPlasmaStatus(statusCode) + " [" + transactionId + "]");

		if (statusCode == 0 && purchasedItemList != null) {
			for (int i = 0; i < purchasedItemList.size(); i++) {
				PurchasedItemInformation info = purchasedItemList.get(i);

				Logger.info("[PS_SAMSUNG] item" + i + ": " + printPurchasedItemInformation(info));
			}
		}
	}

	// maps Plasma status codes to SQ purchase result codes
	public static int getSQPurchaseStatus(int plasmaStatus) {
		// Several Plasma codes share one result: 9201 and 9207 both give -14, and 200 and 9200
		// both give -13; 0 maps to 0, and any code not listed gives -1.
		return 100 == plasmaStatus ? -20 :
			9211 == plasmaStatus ? -21 :
			9205 == plasmaStatus ? -22 :
			(9201 == plasmaStatus || 9207 == plasmaStatus) ? -14 :
			200 == plasmaStatus ? -13 :
			9203 == plasmaStatus ? -25 :
			9000 == plasmaStatus ? -24 :
			9200 == plasmaStatus ? -13 :
			0 == plasmaStatus ? 0 :
			-1;
	}

	String printPlasmaStatus(int statusCode) {
		// Codes without a name are printed as their number, so the log still shows them.
		return 100 == statusCode ? "STATUS_CODE_CANCEL" :
				9211 == statusCode ? "STATUS_CODE_INVALIDACCOUNT" :
				9205 == statusCode ? "STATUS_CODE_INVALIDCREDITCARD" :
				9201 == statusCode ? "STATUS_CODE_ITEMGROUPIDNOTFOUND" :
				9207 == statusCode ? "STATUS_CODE_ITEMIDNOTFOUND" :
				200 == statusCode ? "STATUS_CODE_NETWORKERROR" :
				9203 == statusCode ? "STATUS_CODE_PAYMENTIDNOTFOUND" :
				9000 == statusCode ? "STATUS_CODE_PROCESSERROR" :
				9200 == statusCode ? "STATUS_CODE_SERVICEUNAVAILABLE" :
				0 == statusCode ? "STATUS_CODE_SUCCESS" :
				String.valueOf(statusCode);
	}

	String printPurchasedItemInformation(PurchasedItemInformation info) {
		// A null argument prints a fixed marker instead of throwing, which lets the error paths
		// log info and tickets that may be absent.
		String ret =
				null == info ? "WRONG_PURCHASEDITEMINFORMATION" :
				"payment_id: " + info.getPaymentId() + " " +
				"purchase_date: " + info.getPurchaseDate();

		return ret;
	}

	String printPurchaseTicket(PurchaseTicket ticket) {
		String ret =
				null == ticket ? "WRONG_PURCHASETICKET" :
				"item_id: " + ticket.getItemId() + " " +
				"param1: " + ticket.getParam1() + " " +
				"param2: " + ticket.getParam2() + " " +
				"param3: " + ticket.getParam3() + " " +
				"purchase_id: " + ticket.getPurchaseId() + " " +
				"verify_url: " + ticket.getVerifyUrl();

		return ret;
	}

	String printItemInformation(ItemInformation info) {
		String ret =
				null == info ? "WRONG_ITEMINFORMATION" :
				"item_id: " + info.getItemId() + " " +
				"name: " + info.getItemName() + " " +
				"price: " + info.getItemPrice() + " " +
				"currency: " + info.getCurrencyUnit();

		return ret;
	}

}
