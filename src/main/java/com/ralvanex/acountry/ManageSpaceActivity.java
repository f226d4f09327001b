/*
 * Shows a screen with one clear-cache button. Tapping it opens a yes/no confirmation, and "yes"
 * deletes the files under the cache directory reported by ApplicationActivityDirectory. Deletion
 * recurses into subdirectories but removes only files, so the directory tree itself remains.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvanex.icefarm.ru.R;

import java.io.File;

public class ManageSpaceActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manage_space);

		createButtons();
	}

	protected void createButtons()
	{
		Button manageSpaceClearCache = (Button) findViewById(R.id.manageSpaceClearCache);
		manageSpaceClearCache.setOnClickListener(createModalDialog(new DialogInterface.OnClickListener() 
		{
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	removeAllCacheFilesCallback();
            }
        }));	
	}
	
	/**
	 * The builder is made once, and each tap calls show(), which creates a fresh dialog from it.
	 * The null negative listener just dismisses the dialog.
	 */
	protected View.OnClickListener createModalDialog(DialogInterface.OnClickListener action)
	{
		 final AlertDialog.Builder alert = new AlertDialog.Builder(this) 
			.setTitle(getString(R.string.clearAllCacheAlertCaption))
			.setMessage(getString(R.string.clearAllCacheAlertText))
			.setPositiveButton(getString(R.string.quit_alert_yes), action)
			.setNegativeButton(getString(R.string.quit_alert_no), null);


		 return new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 alert.show();
			 }
		 };
	}
	
	protected void removeAllCacheFilesCallback()
	{
		ApplicationActivityDirectory manager = new ApplicationActivityDirectory(new Preferences(getBaseContext()), getBaseContext());
		
		// Any failure, such as an unusable cache path, is swallowed with no message to the user.
		try 
		{
			File cacheDir = new File(manager.getCacheDirectory());
			
			removeDirectory(cacheDir);
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * A missing path or a plain file is ignored. The result of each delete is not checked, and a
	 * null from listFiles throws NullPointerException, which the caller's catch absorbs.
	 */
	protected void removeDirectory(File dir)
	{
		if(!dir.exists() || !dir.isDirectory())
		{
			return;
		}
		
		File [] cachecontent = dir.listFiles();
		
		for (int i = 0; i < cachecontent.length; i++) 
		{
			File cachefile = cachecontent[i];
			
			if(cachefile.isDirectory())
			{
				removeDirectory(cachefile);
			}
			else
			{
				cachefile.delete();
			}
		}
	}
}
