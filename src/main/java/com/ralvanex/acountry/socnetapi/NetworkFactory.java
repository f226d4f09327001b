/*
 * Creates social-network adapters from an integer type code and keeps one of them as the current
 * adapter, to which the activity's onActivityResult and onResume calls are forwarded. A caller
 * creates an adapter with createAdapter and registers it with setCurrentAdapter. Only after that
 * do the lifecycle forwards reach it; before then they log and return. The class also holds a
 * dev-server flag and an HTTP user agent, which is static and so shared by every instance and
 * readable without one.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;

import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

public class NetworkFactory
{
	private boolean mUseDevServer = false; 
	/**
	 * Static although set through an instance method, so the last setHttpUserAgent call on any
	 * instance is what getHttpUserAgent returns. It stays empty until such a call is made.
	 */
	private static String mHttpUserAgent = "";
	private ACountry activity;
	
	public NetworkFactory(ACountry activity)
	{
		this.activity = activity;
	}
	public boolean useDevServer()
	{
		return mUseDevServer;
	}
	
	public void setUseDevServer(boolean set)
	{
		Logger.info("[NetworkFactory] useDevServer: " + set);
		mUseDevServer = set;
	}
	
	public void setHttpUserAgent(String http_user_agent)
	{
		mHttpUserAgent = http_user_agent;
	}
	public static String getHttpUserAgent()
	{
		return mHttpUserAgent;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// factory
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int isNetworkAvailable(int network)
	{
		Logger.info("[NetworkFactory] isNetworkAvailable, network = " + Integer.toString(network));
		// Starts as available, so any type other than the Google Play services code reports
		// available without a check. An exception thrown before the branch assigns a value also
		// leaves it available.
		int result = Globals.sqc_network_available;
		try
		{
			if (network == Globals.sqc_network_google_play_services)
			{
				if (activity.getGooglePlayServices().isGooglePlayServicesAvailable()) 
				{ 
					Logger.info("[NetworkFactory] isGooglePlayServicesAvailable: available"); 
					result = Globals.sqc_network_available;
				}
				else 
				{
					Logger.info("[NetworkFactory] isGooglePlayServicesAvailable: not available");
					result = Globals.sqc_network_not_available;
				}
		    }
		}
		catch (Exception e)
		{
			Logger.error("[NetworkFactory] isGooglePlayServicesAvailable exception :" + e.getMessage());
		}
	    return result;
	}
	
	
	private NetworkAdapter internalCreateAdapter(int type, int param)
	{
	    NetworkAdapter adapter = null;
		// Only the vkontakte adapter receives param; every other type ignores it, and a code with
		// no case yields null.
		switch (type)
		{
			case 7: // vkontakte
				adapter = new VkontakteAdapter(activity, this, param);
				break;

			case 3: // moimir
				adapter = new MoiMirAdapter(activity, this);
				break;

			case 1: // facebook
				adapter = new FacebookAdapter(activity, this);
				break;

			case 6: // sq
				adapter = new SQAdapter(activity, this);
				break;

			// Being a switch label, this Globals value is a compile-time constant and must differ
			// from 1, 3, 6 and 7 for the code to compile.
			case Globals.sqc_network_google_play_services:
				adapter = new GooglePlayServicesAdapter(activity, this);
				break;

			default:
		        adapter = null;
		}
		return adapter;
	}
	private String printAdapterID(Object adapter)
	{
		String str = "empty";
		if (adapter != null) str = adapter.toString();
	    return str;
	}
	
	/**
	 * Returns the adapter typed as Object, or null when the type code has no case, so callers must
	 * check and cast. It does not make the new adapter current.
	 */
	public Object createAdapter(int type, int param)
	{
		NetworkAdapter adapter = internalCreateAdapter(type, param);
		if (adapter != null)
		{
			Logger.error("[NetworkFactory] create network type:" + type +" ["+printAdapterID(adapter)+"]"); 
		} 
		else
		{
			Logger.error("[NetworkFactory] unable to create network type:" + type); 			
		}
		return adapter;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// change current adapter
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	NetworkAdapter m_current_adapter = null; 
	public void setCurrentAdapter(NetworkAdapter adapter)
	{
		// The log is written before the assignment, so it names the adapter being replaced, or
		// "empty" when there was none.
		Logger.info("[NetworkFactory] set current adapter ["+printAdapterID(m_current_adapter)+"]"); 
		m_current_adapter = adapter;
	}

	public NetworkAdapter getCurrentAdapter()
	{
		return m_current_adapter;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// onActivityResult
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Results that arrive while no adapter is current are dropped after logging.
	    if (m_current_adapter == null) 
	    {
	    	Logger.error("[NetworkFactory] onActivityResult failed: no adapter ["+"0"+"]"); 
			return;
	    }
		Logger.info("[NetworkFactory] call onActivityResult ["+printAdapterID(m_current_adapter)+"]"); 
		m_current_adapter.onActivityResult(requestCode, resultCode, data);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// onResume
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void onResume()
	{
	    if (m_current_adapter == null) 
	    {
	    	Logger.error("[NetworkFactory] onResume failed: no adapter ["+"0"+"]"); 
			return;
	    }
		Logger.info("[NetworkFactory] call onResume ["+printAdapterID(m_current_adapter)+"]"); 
		m_current_adapter.onResume();
	}
}
