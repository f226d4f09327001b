/*
 * Shows an HttpDialog for the URL passed in the "URL" intent extra and finishes with a result code
 * that reports how the dialog ended. Completion gives 1, with any "URL" value from the dialog
 * copied into the result intent; cancel gives -1, and either kind of error gives 0.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvanex.acountry.HttpDialog;
import com.ralvanex.acountry.Logger;

public class OkWebviewActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		String url = getIntent().getStringExtra("URL");
		new HttpDialog(this, url, new HttpDialog.HttpDialogListener() 
	    {
	    	@Override
	    	public void onComplete(Bundle values) 
	    	{
				Logger.info("[OK] login complete: " + values.toString());
				String url_request = values.getString("URL");
		        Intent intent = new Intent();
				// The extra is added only when the dialog returned a URL, so a caller may find
				// none even with code 1.
				if (url_request != null) intent.putExtra("URL", url_request);
		        setResult(1, intent);
		        finish();
	    	}
	    	@Override
	        public void onCancel() 
	    	{
	    		Logger.error("[OK] login is canceled ");
		   	    setResult(-1, new Intent());
		        finish();
	    	}
			@Override
			public void onError(String e) 
			{
				Logger.error("[OK] login dialog error: " + e);
				setResult(0, new Intent());
		        finish();
			}
			
			@Override
			public void onSocNetworkError(String e) 
			{
				Logger.error("[OK] login dialog error: " + e);
				setResult(0, new Intent());
		        finish();
				
			}

	    }, 4, false).show();
	}
}
