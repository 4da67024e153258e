/*
 * Wraps a Context for two platform actions: applying a screen brightness level through a window
 * that is shown and dismissed at once, and launching an app either by an explicit component name
 * or by finding a launcher activity in a package that handles a MIME type. Both methods act only
 * through the stored context.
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

/**
 * This class wrapped Context functions, to help separating system specific codes into this class.
 * 
 */
public class ContextEx {
	// Member variables
	private Context		m_Context	= null;
	
	public ContextEx(Context context){
		m_Context = context;
	}

	/**
	 * Takes a level from 0 to 255 and maps it to the window's 0.0 to 1.0 brightness, e.g. 128
	 * gives about 0.502; the dialog is only a carrier for these layout parameters.
	 */
	public void setBrightness(int brightness){
		LayoutInflater inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tmpView = inflater.inflate(R.layout.empty_layout, null);
		AlertDialog.Builder b = new AlertDialog.Builder(m_Context);
		AlertDialog d = b.create();
		d.setView(tmpView);
		Window win = d.getWindow();
		WindowManager.LayoutParams localLayoutParams = win.getAttributes();
		// The window is typed as TYPE_TOAST with no token rather than being attached to an
		// activity window.
		localLayoutParams.token = null;
		localLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		localLayoutParams.screenBrightness = (float) brightness / 255.0f;
		win.setAttributes(localLayoutParams);
		d.show();
		d.dismiss();
	}
	
	/**
	 * A non-empty componentName wins; mimeType is used only when it is empty. Returns true once a
	 * start is requested, and false when neither path launches anything or any step throws, e.g.
	 * for a null argument.
	 */
	public boolean runMIMEIntent(String componentName, String mimeType){
		
		try{
			PackageManager pm = m_Context.getPackageManager();
			
			if( componentName.length() > 0 ){
				// Expects the package/class form parsed by unflattenFromString; unparsable text
				// gives null, and the resulting exception ends in false.
				ComponentName cName = ComponentName.unflattenFromString(componentName);
				Intent intentFinal = new Intent(Intent.ACTION_MAIN);
				intentFinal.addCategory(Intent.CATEGORY_LAUNCHER);
				intentFinal.setClassName(cName.getPackageName(), cName.getClassName());
				intentFinal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Context.startActivity(intentFinal);
				return true;		
			}
			else if( mimeType.length() > 0 ){
				Intent intentParent = new Intent(Intent.ACTION_VIEW);
				intentParent.setType(mimeType);
				// Handlers are tried in the order returned; the first handler package that has a
				// launcher activity is started.
				List<ResolveInfo> defActivitieList = pm.queryIntentActivities(intentParent, PackageManager.MATCH_DEFAULT_ONLY);
				for( int i = 0 ; i < defActivitieList.size() ; i++ ){
					ResolveInfo defResolveInfo = defActivitieList.get(i);
					if( defResolveInfo.activityInfo != null ){
						Intent intentFinal = new Intent(Intent.ACTION_MAIN);
						intentFinal.addCategory(Intent.CATEGORY_LAUNCHER);
						intentFinal.setPackage(defResolveInfo.activityInfo.packageName);
						// The same intent, limited to the handler's package by setPackage, is both
						// the query and the intent later started.
						List<ResolveInfo> launcherActivitieList = pm.queryIntentActivities(intentFinal,0);
						for( int j = 0 ; j < launcherActivitieList.size() ; j++ ){
							ResolveInfo launcherResolveInfo = launcherActivitieList.get(j);
							if( launcherResolveInfo.activityInfo != null ){
								intentFinal.setClassName(launcherResolveInfo.activityInfo.packageName, launcherResolveInfo.activityInfo.name);
								intentFinal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								m_Context.startActivity(intentFinal);
								return true;
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			// Ignore
		}
		return false;
	}
	
};
