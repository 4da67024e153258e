/*
 * Wraps an Android Context to offer two device actions. One sets screen brightness through a
 * briefly shown dialog window. The other launches an app, either by an explicit component name or
 * by finding a launcher activity in a package that handles viewing a given MIME type.
 */
package com.lantarix.android.tswipepro;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

public class ExContext {
	private Context m_Context = null;
	
	public ExContext(Context context) {
		m_Context = context;
	}

	
	/**
	 * Builds a dialog around an empty layout only to reach its window attributes. A brightness of
	 * 0 to 255 maps to 0.0 to 1.0, so 128 gives about 0.50. The dialog is shown so that its window
	 * with these attributes is attached, then dismissed at once.
	 */
	public void setBrightness(int brightness) {
		// Brightness Hack
		Window mywindow = null;
		AlertDialog d = null;
		LayoutInflater inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.empty_layout, null);
		AlertDialog.Builder bld = new AlertDialog.Builder(m_Context);
		d = bld.create();
		d.setView(view);
		mywindow = d.getWindow();

		WindowManager.LayoutParams lp = mywindow.getAttributes();
		lp.token = null; // this is the important bit
		lp.type = WindowManager.LayoutParams.TYPE_TOAST;
		lp.screenBrightness = (float) brightness / (255.0f);

		mywindow.setAttributes(lp);

		d.show();
		d.dismiss();
	}	
	
	
	/**
	 * A non-empty strActivity wins and strMIME is then ignored; strActivity must use
	 * ComponentName's package/class form. Returns true once a start is requested. Returns false
	 * when nothing matched or any exception occurred, such as null arguments or an unparsable
	 * component string.
	 */
	public boolean runMIMEIntent(String strActivity, String strMIME) {
		try {
			PackageManager manager = m_Context.getPackageManager();
			
			if (strActivity.length() > 0) {
				ComponentName cName = ComponentName.unflattenFromString(strActivity);

				//Create the intent's filter
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mainIntent.setClassName(cName.getPackageName(), cName.getClassName());
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Context.startActivity(mainIntent);
				return true;
			}
			else if (strMIME.length() > 0) {
				// Example of MIME: "message/rfc822"
				Intent emailIntent = new Intent(Intent.ACTION_VIEW);
				emailIntent.setType(strMIME); 
				// For each package with an activity that views this type, the code looks up that
				// package's own launcher activities and starts the first one. The app therefore
				// opens at its launcher entry rather than at the view handler.
				List<ResolveInfo> defActivitieList = manager.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (int idef=0; idef<defActivitieList.size(); idef++) {
					ResolveInfo info = defActivitieList.get(idef);
					if (info.activityInfo != null) {
						//Create the intent's filter
			    		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			    		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			    		mainIntent.setPackage(info.activityInfo.packageName);
			    		List<ResolveInfo> launcherActivitieList = manager.queryIntentActivities(mainIntent, 0);
			    		for (int i=0; i<launcherActivitieList.size(); i++) {
			    		    final ResolveInfo info2 = launcherActivitieList.get(i);
			    		    if (info2.activityInfo != null) {
				    			mainIntent.setClassName(info2.activityInfo.packageName, info2.activityInfo.name);
				    			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				    			m_Context.startActivity(mainIntent);
				    			return true;
			    		    }
			    		}
					}
				}
			}
		}
		catch (Exception ignore) {
		}
		return false;
	}
}
