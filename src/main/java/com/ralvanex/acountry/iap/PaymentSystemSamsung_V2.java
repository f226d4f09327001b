/*
 * Connects the game's payment layer to Samsung in-app purchasing through SamsungIapHelper, and
 * maps between the game's SQ product ids and Samsung item ids using GameConfig. Setup runs in a
 * fixed order. start or goToPurchaseInstallPage creates the helper and launches the account
 * activity, the result for request code 2 binds the service, and a successful bind asks for init,
 * after which isPurchaseAvailable reports ready. Price queries and purchases are asynchronous:
 * QueryPrices and purchase only launch requests, and the results come back through
 * onSucceedGetItemList and onActivityResult (request code 1) into the base class callbacks.
 */
package com.ralvanex.acountry.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;
import com.ralvanex.icefarm.ru.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentSystemSamsung_V2 extends PaymentSystem implements SamsungIapHelper.OnInitIapListener, SamsungIapHelper.OnGetItemListListener
{
	final static String TAG = PaymentSystemSamsung_V2.class.getSimpleName();
	/**
	 * Created lazily by installIapPackage. Most methods use it without a null check, so start or
	 * goToPurchaseInstallPage must run first.
	 */
	SamsungIapHelper mSamsungIapHelper = null;
    /**
     * Keyed by SQ product id and filled together with the two maps below from one item list. While
     * it is non-empty, QueryPrices refuses to run again.
     */
    HashMap<String, String> m_load_prices_result = new HashMap<String, String>();
    HashMap<String, String> m_load_amounts_result = new HashMap<String, String>();
    HashMap<String, String> m_load_currencies_result= new HashMap<String, String>();
    /**
     * Passed to SamsungIapHelper.getInstance when the helper is created and never changed in this
     * class.
     */
    private int mIapMode = 0;
    
    public PaymentSystemSamsung_V2(ACountry activity)
    {
    	super(activity);
    }
    
	@Override
	public boolean isQueryPricesSupported() {
		return true;
	}
    
    @Override
	public boolean goToPurchaseInstallPage() {		
		return installIapPackage(false);
	}

	public void bindIapService()
    {
    	// A bind result of 0 requests init, whose success arrives in onSucceedInitIap. Any other
    	// result is only logged.
    	mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener(){
			@Override
			public void onBindIapFinished(int result) {
				if ( result == 0 )
				{
					mSamsungIapHelper.safeInitIap(mActivity);
				} else {
					Logger.error(TAG + " error bindIapService");
				}		
			}});
    }
    
    @Override
	public boolean QueryPrices(String[] ids) {
    	Logger.info(TAG + " Starting QueryPrices");
    	
    	if (ids == null)
    		return false;
    	
    	if (ids.length == 0)
    		return false;
    	
    	if (m_load_prices_result.size() != 0) {
    		Logger.error(TAG + " QueryPrices already loaded");
    		return false;
    	}
    	
    	// The request runs asynchronously. A false return is only logged and the method still
    	// returns true, because the outcome is delivered to onSucceedGetItemList or
    	// onErrorGetItemList.
    	if (!mSamsungIapHelper.safeGetItemList(mActivity, GameConfig.getPlasmaItemGroupID(), 0, 0, "00"))
    	{
    		Logger.error(TAG + " QueryPrices already in process"); 
    	}
    	
    	return true;    	
	}
    
    @Override
	public void onSucceedGetItemList(ArrayList<ItemVO> list) {
    	// Clearing first makes a new result fully replace the old data. With an empty list the
    	// maps stay empty, OnLoadPriceComplete is not called, and QueryPrices may run again.
    	m_load_prices_result.clear();
        m_load_amounts_result.clear();
        m_load_currencies_result.clear();
        
		if (list.size() > 0)
		{
			Logger.info(TAG + " query " + list.size() + " price succeed");
			for ( ItemVO item: list)
			{
				String itemSq = GameConfig.getSQItemByPlasma(item.getItemId());
				// Items with no SQ mapping are skipped here, unlike getSQItemSamsungId, which
				// falls back to the Samsung id.
				if (itemSq.length() == 0)
				{
					Logger.error(TAG + " query price error: empty sq id for: " + item.getItemId());
					continue;
				}
				
			    m_load_prices_result.put(itemSq, item.getItemPriceString());
			    // Stores the numeric price as text, for example 0.99 becomes "0.99", alongside the
			    // formatted price string.
			    m_load_amounts_result.put(itemSq, Double.toString(item.getItemPrice()));
			    m_load_currencies_result.put(itemSq, item.getCurrencyUnit());
			}
			OnLoadPriceComplete(m_load_prices_result, m_load_amounts_result, m_load_currencies_result);
		}
	}
    
    @Override
	public void onErrorGetItemList(int errorCode) {
    	Logger.error(TAG + " error loading item list with status: " + printIapStatus(errorCode));
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Logger.info(TAG + " onActivityResult");
    	
    	switch (requestCode)
		{
		/** is Samsung Account Activity Request code*/
		case 2:
			// Once the account activity succeeds, the service is bound, which moves setup on
			// toward init.
			if ( Activity.RESULT_OK == resultCode)
			{
				mSamsungIapHelper.dismissProgressDialog();
				bindIapService();
			}
			else if ( Activity.RESULT_CANCELED == resultCode)
			{
				mSamsungIapHelper.dismissProgressDialog();
				mSamsungIapHelper.showIapDialog(mActivity,mActivity.getString(R.string.dlg_title_samsungaccount_authentication), mActivity.getString(R.string.msg_authentication_has_been_cancelled), true, null);
			} 
			break;
		/** is Samsung Purchase Request code*/
		case 1:
			if (data != null) {
				Bundle extras = data.getExtras();
			    PurchaseVO purchaseVo = null;
			    // Defaults to 1 (IAP_PAYMENT_IS_CANCELED in printIapStatus). A result without
			    // extras therefore takes the error path with a null purchase object.
			    int statusCode = 1;
				
				if (extras != null) {
					
					String ThirdPartyName = extras.getString("THIRD_PARTY_NAME");
					statusCode = extras.getInt("STATUS_CODE");
					String errorString = extras.getString("ERROR_STRING");
					String itemId = extras.getString("ITEM_ID");
					Logger.info(TAG + " 3rdParty Name : "
							+ ThirdPartyName + "\n" + "ItemId        : "
							+ itemId + "\n" + "StatusCode    : "
							+ statusCode + "\n" + "errorString   : "
							+ errorString);
					
					purchaseVo = new PurchaseVO(extras.getString("RESULT_OBJECT"));
				}
				
				// -1 and 0 are the values of Activity.RESULT_OK and RESULT_CANCELED, and any other
				// result code is ignored. A status of 0 can only be read from extras, so
				// onPurchaseItemFinished always receives a non-null purchase object.
				if (-1 == resultCode) {
		    		if( statusCode == 0 )
		    		{
		    			onPurchaseItemFinished(purchaseVo);
		    		}
		    		else
		    		{
		    			onPurchaseItemError(purchaseVo, statusCode);
		    		}
		    	} else if (resultCode == 0) {
		    		onPurchaseItemError(purchaseVo, statusCode);
		    	} 
			}						
			break;
		}    	
    }    
    
	/**
	 * Appends the line followed by a single space. It is used for the opening and closing braces
	 * of the transaction text.
	 */
	private String writeLine(String out, String line)
    {
		final String strCR = " ";
		String strNew = out;
    	strNew += line;
    	strNew += strCR;
    	return strNew;
    }
    
    /**
     * Appends a quoted name, a colon, the quoted value, a comma and a space. For example, name
     * item_id and value abc give "item_id": "abc", followed by a space.
     */
    private String writeProperty(String out, String name, String value)
    {
    	final String strCR = " ";
    	String strNew = out;

    	strNew += "\"" + name + "\": ";
    	strNew += "\"" + value + "\",";
    	strNew += strCR;
    	
    	return strNew;
    }
    
    /**
     * Returns an empty string for a missing Samsung id. When GameConfig has no SQ mapping, it
     * returns the Samsung id itself, so a purchase result is still reported under some id.
     */
    private String getSQItemSamsungId(String item_id)
    {
    	String res = "";
    	
    	if (item_id == null || item_id.length() == 0)
    	{
    		Logger.error(TAG + " getSQItemSamsungId fail: samsung item_id is empty");
    		return res;
    	}
    	
    	res = GameConfig.getSQItemByPlasma(item_id);
    	if (res == null || res.length() == 0)
    	{
            res = item_id; // default sq id
    		Logger.info(TAG + " getSQItemSamsungId fail: SQ product_id from GameConfig is empty, use default samsung id: " + res);
    	}
    	
        return res;
    }
    
    public void onPurchaseItemFinished(PurchaseVO purchaseVo) {
    	String sqProductID = getSQItemSamsungId(purchaseVo.getItemId());
    	
    	Logger.info(TAG + " purchase finished success, SQ product_id: " + sqProductID
                + ", samsung item id: " + purchaseVo.getItemId()
                + ", payment id: " + purchaseVo.getPaymentId() + ", purchase id: " + purchaseVo.getPurchaseId());
    	
        // The built text goes to onPurchaseComplete as the transaction record, holding the SQ id,
        // the Samsung id, the purchase id and the verify URL.
        String transaction = "";
        transaction = writeLine(transaction, "{");
        transaction = writeProperty(transaction, "product_id", sqProductID);
        transaction = writeProperty(transaction, "item_id", purchaseVo.getItemId());
        transaction = writeProperty(transaction, "purchase_id", purchaseVo.getPurchaseId());
        transaction = writeProperty(transaction, "verify_url", purchaseVo.getVerifyUrl());
        transaction = writeLine(transaction, "}");
        
        Logger.info(TAG + " transaction details: " + transaction);
    	
    	onPurchaseComplete(sqProductID, transaction);
    }
    
    public void onPurchaseItemError(PurchaseVO purchaseVo, int statusCode) 
    {    	
    	// Stays empty when the purchase object is null, so onPurchaseError is still called, with
    	// an empty product id.
    	String sqProductID = "";
    	if (purchaseVo != null)
    	{
        	sqProductID = getSQItemSamsungId(purchaseVo.getItemId());

        	Logger.info(TAG + " purchase finished fail with status: " + printIapStatus(statusCode) + ", SQ product_id: " + sqProductID
	                + ", samsung item id: " + purchaseVo.getItemId()
	                + ", payment id: " + purchaseVo.getPaymentId() + ", purchase id: " + purchaseVo.getPurchaseId());
    	}
    	
    	int sqStatus = getSQPurchaseStatus(statusCode);
    	onPurchaseError(sqProductID, sqStatus);
    }
    
	/**
	 * Gives a readable name for logging. Codes not listed come back as their decimal text, for
	 * example -7 gives "-7".
	 */
	public String printIapStatus(int status)
	{
		if ( status == 1 )
			return "IAP_PAYMENT_IS_CANCELED";
		else if ( status == -1000 )
			return "IAP_ERROR_INITIALIZATION";
		else if ( status == -1001 )
			return "IAP_ERROR_NEED_APP_UPGRADE";
		else if ( status == -1002 )
			return "IAP_ERROR_COMMON";
		else if ( status == -1003 )
			return "IAP_ERROR_ALREADY_PURCHASED";
		else if ( status == -1004 )
			return "IAP_ERROR_WHILE_RUNNING";
		else if ( status == -1005 )
			return "IAP_ERROR_PRODUCT_DOES_NOT_EXIST";
		else if ( status == -1006 )
			return "IAP_ERROR_CONFIRM_INBOX";
		else if ( status == 0 )
			return "IAP_ERROR_NONE";
		else
		{
			return String.valueOf(status);
		}
	}
	
    public static int getSQPurchaseStatus(int samsungStatus)
    {
    	// Starts at -12, which -1002 and -1004 keep through their empty branches. Codes not listed
    	// map to -1. For example, -1003 gives -4 and 42 gives -1.
    	int res = -12;
    	if (1 == samsungStatus)
    		res = -20;
    	else if (-1000 == samsungStatus)
    		res = -15;
    	else if (-1001 == samsungStatus)
    		res = -10;
    	else if (-1002 == samsungStatus)
    		;
    	else if (-1003 == samsungStatus)
    		res = -4;
    	else if (-1004 == samsungStatus)
    		;
    	else if (-1005 == samsungStatus)
    		res = -14;
    	else if (-1006 == samsungStatus)
    		res = -1;
    	else if (0 == samsungStatus)
    		res = 0;    	
    	else
    	{
    		res = -1;
    	}
    	
    	return res;
    }
	
	@Override
	public void onSucceedInitIap() {
		Logger.info(TAG + " init IAP success");
	}
	
	@Override
	public int getPaymentSystem() {
		return 1;
	}

	@Override
	public int isPurchaseAvailable() {
		// Reports 0 once the helper says init has finished, otherwise -15, the same value
		// getSQPurchaseStatus returns for -1000.
		return mSamsungIapHelper.isInitComplete() ? 0 : -15;
	}

	@Override
	public boolean start() {
		return installIapPackage(true);
	}
	
    /**
     * With is_start true, an existing helper means nothing happens. With false, the checks always
     * run again, and a missing package leads to the helper's install step. An installed, valid
     * package launches the account activity, whose result reaches onActivityResult under request
     * code 2. Only an invalid package makes the result false.
     */
    private boolean installIapPackage(boolean is_start)
    {
    	boolean res = true;
    	
    	Logger.info(TAG + " start setup");
    	if ( (mSamsungIapHelper != null) && is_start )
    	{
    		Logger.info(TAG + " Samsung IAP helper already created, skip creating");
    	}
    	else
    	{
    		if (mSamsungIapHelper == null)
    		{
    			Logger.info(TAG + " Samsung IAP helper initialization");
    	    	// Closes any activity this one started with request code 2 before a new helper is
    	    	// created.
    	    	mActivity.finishActivity(2);
    	    	mSamsungIapHelper = SamsungIapHelper.getInstance(mActivity, mIapMode);
    	    	mSamsungIapHelper.setOnInitIapListener(this);
    	    	mSamsungIapHelper.setOnGetItemListListener(this);
    		}
    		
    		if( mSamsungIapHelper.isInstalledIapPackage(mActivity) == true )
    		{
	    		if( mSamsungIapHelper.isValidIapPackage(mActivity) == true )
	    		{
	    			mSamsungIapHelper.showProgressDialog(mActivity);
	    			mSamsungIapHelper.startAccountActivity(mActivity);
	    		}
	    		else
	    		{
	    			mSamsungIapHelper.showIapDialog(mActivity, mActivity.getString(R.string.in_app_purchase), mActivity.getString(R.string.invalid_iap_package), true, null);
	    			res = false;
	    		}	    		
    		}
    		else if( is_start == false)
    		{
    			mSamsungIapHelper.onOkInstallIap();
    		}    		
    	}

    	return res;
    }

	@Override
	public void stop() {
		Logger.info(TAG + " stop");
	}

	@Override
	public void onUiCreated() {
		Logger.info(TAG + " ui created");
	}

	@Override
	public boolean purchase(String sqProductID) {
		
		boolean res = true;
		// Needs both a Samsung item id and a group id from GameConfig. A true result only means
		// the purchase activity was launched; the outcome arrives later through onActivityResult
		// with request code 1.
		String itemID = GameConfig.getPlasmaItemBySQ(sqProductID);
		String groupId = GameConfig.getPlasmaItemGroupID();
		
		if (itemID == null || itemID.length() == 0)
		{
			Logger.error(TAG + " unable to start purchase for SQ product_id: " + sqProductID + " (unable to locate plasma item_id)");
			res = false;
		}		
		else if (groupId == null || groupId.length() == 0)
		{
			Logger.error(TAG + " unable to start purchase for SQ product_id: " + sqProductID + " (unable to locate group id)");
			res = false;			
		}
		else
		{
			Logger.info(" start purchase for SQ product_id: " + sqProductID + " (plasma item_id: " + itemID + ") group id: " + groupId);
	    	mSamsungIapHelper.startPurchase(mActivity, 1, groupId, itemID);
		}

    	return res;
	}

	@Override
	public void destroy() {
    	// The helper exists only after setup has run, hence the check. Running tasks are stopped
    	// before the helper is disposed.
    	if (mSamsungIapHelper != null) {
    		mSamsungIapHelper.stopRunningTask();
    		mSamsungIapHelper.dispose();
    	}
	}

	@Override
	public String getVersion() {
		return "2";
	}
}
