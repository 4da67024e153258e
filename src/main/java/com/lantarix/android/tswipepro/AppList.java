/*
 * Lets the user pick an app's launcher activity and hands it back to the calling activity as its
 * result. On creation it shows a progress dialog and starts a background task that queries the
 * package manager for MAIN/LAUNCHER activities, appending each one to a staging list guarded by
 * its own lock. Progress updates on the UI thread copy the new tail of that staging list into the
 * list that backs the adapter. When the scan ends the list is sorted by label, ignoring case, and
 * the dialog closes. Tapping a row returns RESULT_OK with an intent naming that package and
 * activity, and the cancel button returns RESULT_CANCELED.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppList extends Activity {
	/**
	 * Backs the adapter and is changed only from UI-thread code: listAppThread, onProgressUpdate
	 * and onPostExecute.
	 */
	private ArrayList<App> m_AppList = new ArrayList<App>();
    /**
     * Filled by the worker thread in listApp; every access is synchronized on the list itself.
     */
    private ArrayList<App> m_AppThreadList = new ArrayList<App>();
    private AppsAdapter m_Adapter;
    private ListView m_AppListview;     
    private ProgressDialog m_ProgressDialog;
    private ListAppTask m_Task;
    String m_Status;
    
	private class App {
		public String m_Name;
		public String m_PackageName;
		public String m_ActivityName;
		public Drawable m_Icon;
	}
	
	private class ListAppTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			listApp(this);
			return null;
		}	
		
		protected void onProgressUpdate(Void... params) {
			synchronized(m_AppThreadList) {
				// Copies only the entries past the current display size, so m_AppList must stay a
				// same-order prefix of the staging list. For example, with 21 staged and 1 shown,
				// indexes 1 to 20 are added.
				for(int i=m_AppList.size(); i<m_AppThreadList.size(); i++)
					m_AppList.add(m_AppThreadList.get(i));
			}
					
			m_Adapter.notifyDataSetChanged();
    	}	    	
		
		protected void onPostExecute(Void result) {
	        // Sorting happens only here, after the scan, because sorting earlier would break the
	        // index-based tail copy in onProgressUpdate.
	        Collections.sort(m_AppList, new AppComparator());
	        m_Adapter.notifyDataSetChanged();
	        m_ProgressDialog.dismiss();
		}
		
		public void updateProgress() {
			// publishProgress is protected, so listApp reaches it through this wrapper.
			publishProgress();
		}	
	}   
	
	private void listAppThread() {
        m_AppList.clear();
        m_Adapter.notifyDataSetChanged();
        
        m_ProgressDialog = ProgressDialog.show(this, "Application", " Loading, please wait ... ", true);
       	m_Task = new ListAppTask();
       	m_Task.execute();
	}
		
	/**
	 * Runs on the worker thread, called from doInBackground.
	 */
	private void listApp(ListAppTask Task) {
		PackageManager pm = getPackageManager();
				
        synchronized(m_AppThreadList) {
        	m_AppThreadList.clear();
        }
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        
        List<ResolveInfo> launcherActivitieList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
 
        int size = launcherActivitieList.size();
  		for (int i = 0; i < size; i++) {
  			ResolveInfo ri = launcherActivitieList.get(i);
            
            if(ri.activityInfo != null) {
            	// Any exception while reading an activity's label or icon skips only that
            	// activity.
            	try {
            		App app = new App();
                    	
                	ComponentName cname = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                    app.m_PackageName = ri.activityInfo.packageName;
                    app.m_ActivityName = ri.activityInfo.name;
                    app.m_Name = ri.activityInfo.loadLabel(pm).toString();
                    app.m_Icon = pm.getActivityIcon(cname);
                    synchronized(m_AppThreadList) {
                    	m_AppThreadList.add(app);
                    }
         		} catch (Exception e) {
        		}
            }
            
            // Publishes at i = 0, 20, 40 and so on, and the call after the loop flushes the rest.
            // With 45 activities, updates fire at 0, 20 and 40, then once more at the end.
            if((i % 20) == 0)
    			Task.updateProgress();
        }
  		Task.updateProgress();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select application");
        setContentView(R.layout.app_list);
        
		m_AppListview = (ListView) findViewById(R.id.app_list);
        m_Adapter = new AppsAdapter(this, R.layout.app_row_view, m_AppList);
        m_AppListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// A position outside the loaded list cancels instead of returning an app.
            	if(position < m_AppList.size()) {
		            App app = m_AppList.get(position);
		            
		            Intent intent = new Intent();
		            ComponentName cname = new ComponentName(app.m_PackageName, app.m_ActivityName);
		        	intent.setComponent(cname);
		            
		        	setResult(Activity.RESULT_OK, intent);
            	} else
            		setResult(Activity.RESULT_CANCELED);
            		
            	finish();
            }
        });
        m_AppListview.setAdapter(m_Adapter);
        
		Button btn = (Button) findViewById(R.id.app_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
    	
        listAppThread();
    }
	
    @Override
    protected void onDestroy() {
        // Cancelling keeps onPostExecute from running against a destroyed activity and its dialog.
        if (m_Task != null)
        	m_Task.cancel(true);
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        	m_ProgressDialog.dismiss();
        super.onDestroy();
    }    

    private class AppsAdapter extends ArrayAdapter<App> {
        private ArrayList<App> m_AppList;
               
        public AppsAdapter(Context context, int textViewResourceId, ArrayList<App> AppList) {
                super(context, textViewResourceId, AppList);
                // Holds the same list instance the activity changes, so getView sees items as soon
                // as notifyDataSetChanged is called.
                m_AppList = AppList;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflates a row only when no recycled view is offered.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.app_row_view, null);
            }
            try {
	            App app = m_AppList.get(position);
	            if (app != null) {
	            	Global.setDrawable(v, R.id.app_icon, app.m_Icon);
	            	Global.setText(v, R.id.app_name, app.m_Name);
	            	Global.setText(v, R.id.app_package_name, app.m_PackageName);
	            }
            } catch (Exception e) {
            }
            return v;
        }
    }
    
    /**
     * Orders apps by display label without regard to case; used once the scan completes.
     */
    class AppComparator implements Comparator<App> {
	    public int compare(App o1, App o2) {
	        return o1.m_Name.compareToIgnoreCase(o2.m_Name);
	    }
	}    
}
