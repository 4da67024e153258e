/*
 * Activity that lets the user pick a hardware keyboard layout add-on and returns the choice to its
 * caller. onCreate wires the list view to an adapter over m_HardwareKeyboardList and then starts
 * ListHardwareKeyboardTask. On a background thread, that task gathers a fixed "DISABLE" entry, zip
 * assets from packages answering the "tswipepro.addons.hardware.keyboard" intent, and zip files in
 * an external-storage folder and an internal folder, appending each to a lock-guarded worker list.
 * Progress updates on the UI thread copy only the newly added tail into the visible list. Tapping
 * a row finishes with RESULT_OK (-1) and "Name"/"URI" extras; the cancel button finishes with 0.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HardwareKeyboardList extends Activity {

	private static final String TAG = "com.lantarix.android.tswipepro.HardwareKeyboardList";	
	
	/**
	 * Backs the adapter and is changed only on the UI thread: cleared in
	 * listHardwareKeyboardThread and extended in onProgressUpdate.
	 */
	private ArrayList<HardwareKeyboard> m_HardwareKeyboardList = new ArrayList<HardwareKeyboard>();
	/**
	 * Filled by the worker thread; addHardwareKeyboard and onProgressUpdate both synchronize on
	 * this list itself.
	 */
	private ArrayList<HardwareKeyboard> m_HardwareKeyboardThreadList = new ArrayList<HardwareKeyboard>();

	private ListView m_HardwareKeyboardListview;
	private static String m_HardwareKeyboardsInternalPath = "/data/data/com.lantarix.android.tswipepro/addons/";
	/**
	 * Empty until onCreate builds it from the external storage directory, so the scan must not
	 * start earlier.
	 */
	private static String m_HardwareKeyboardsPath = "";
	private HardwareKeyboardsAdapter m_Adapter;
	private ProgressDialog m_ProgressDialog;
	private ListHardwareKeyboardTask m_ListTask;

	class HardwareKeyboardComparator implements Comparator<HardwareKeyboard> {
	    public int compare(HardwareKeyboard t1, HardwareKeyboard t2) {
	        return t1.m_Name.compareToIgnoreCase(t2.m_Name); 
	    }
	}
	
	/**
	 * Clearing the visible list matters because onProgressUpdate starts copying at its current
	 * size; a stale nonzero size would skip that many fresh entries. The task reference is kept so
	 * onDestroy can cancel it.
	 */
	private void listHardwareKeyboardThread() {
    	m_HardwareKeyboardList.clear();
    	m_Adapter.notifyDataSetChanged();
    	m_ProgressDialog = ProgressDialog.show(HardwareKeyboardList.this, "Application", " Loading, please wait ... ", true);    	
		ListHardwareKeyboardTask ListHardwareKeyboardTaskInstance = new ListHardwareKeyboardTask();
		m_ListTask = ListHardwareKeyboardTaskInstance;
		ListHardwareKeyboardTaskInstance.execute();   	
	}
	
	/**
	 * Runs on the worker thread; the entry becomes visible only at the next publishProgress.
	 */
	private void addHardwareKeyboard(Drawable d, String uri, String name, String madeBy, String version) {
		HardwareKeyboard hardwareKeyboard = new HardwareKeyboard();
		hardwareKeyboard.m_Drawable = d;
		hardwareKeyboard.m_URI = uri;
		hardwareKeyboard.m_Name = name;
		hardwareKeyboard.m_MadeBy = madeBy;
		hardwareKeyboard.m_Version = version;
		synchronized (m_HardwareKeyboardThreadList) {
			m_HardwareKeyboardThreadList.add(hardwareKeyboard);
		}
	}
	
	private void addHardwareKeyboardFromPackage( String packageName, Drawable d ) {
		try {
			Context externalContext = getBaseContext().createPackageContext(packageName, 128);
			AssetManager assetManager = externalContext.getAssets();	
			String[] list = assetManager.list("addons");
			for (int i = 0; i < list.length; ++i) {
				String fileName = list[i];
				if ( fileName.endsWith(".zip") ) {
					String uri = "package://" + packageName + "/" + fileName;
					HardwareKeyboardAddon hardwareKeyboardAddon = new HardwareKeyboardAddon(getBaseContext());
					if ( hardwareKeyboardAddon.loadLayoutInfo(uri) ) {
						String name = hardwareKeyboardAddon.getName();
						String madeBy = hardwareKeyboardAddon.getMadeBy();
						String version = hardwareKeyboardAddon.getVersion();
						addHardwareKeyboard( d, uri, name, madeBy, version );
					}
				}
			}	
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Entries from plain files use the bare file name as their URI and the app's own on-screen
	 * keyboard icon instead of a package icon.
	 */
	private void addHardwareKeyboardFromList( String [] list ) {
		// File.list() returns null when the directory does not exist
		if ( list == null ) {
			return;
		}
		for (int i = 0; i < list.length; ++i) {
			String fileName = list[i];
			if ( fileName.endsWith(".zip") ) {
				HardwareKeyboardAddon hardwareKeyboardAddon = new HardwareKeyboardAddon(getBaseContext());
				if ( hardwareKeyboardAddon.loadLayoutInfo(fileName) ) {
					String uri = fileName;
					String name = hardwareKeyboardAddon.getName();
					String madeBy = hardwareKeyboardAddon.getMadeBy();
					String version = hardwareKeyboardAddon.getVersion();
					Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.sym_keyboard_on_screen);
					addHardwareKeyboard( drawable, uri, name, madeBy, version );
				}
			}
		}			
	}
	
	/**
	 * Worker-thread body. Its order fixes the list order: "DISABLE" first at position 0, then
	 * packages in query order, then the external folder, then the internal one. No sorting is
	 * done.
	 */
	private void listHardwareKeyboard( ListHardwareKeyboardTask listHardwareKeyboardTask ) {
		final PackageManager pm = getPackageManager();
		m_HardwareKeyboardThreadList.clear();
		// The empty URI identifies the "do not use a hardware keyboard" choice to the caller.
		addHardwareKeyboard(null, "", "DISABLE", "Do not use hardware keyboard", "");		
		int i, size;
		Drawable drawable;
		Intent intent = new Intent("tswipepro.addons.hardware.keyboard");
		List<ResolveInfo> launcherActivitieList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
		size = launcherActivitieList.size();
		for (i = 0; i < size; i++) {
			ResolveInfo ri = launcherActivitieList.get(i);
			if ( ri.activityInfo != null ) {
				try {
					ComponentName cname = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
					drawable = pm.getActivityIcon(cname);
					addHardwareKeyboardFromPackage( ri.activityInfo.packageName, drawable);
				} catch (Exception e) {
					
				}
			}	
			// Publishes after package indices 0, 20, 40 and so on, so the first package's entries
			// appear quickly, and then once every 20 packages.
			if ( (i%20) == 0 ) {
				listHardwareKeyboardTask.updateProgress();
			}
		}		      
		// Both folders share one try block, so an exception while scanning the external folder
		// also skips the internal folder. A missing folder is not an exception here, because the
		// null from list() is handled.
		try  {
			File f = new File( m_HardwareKeyboardsPath );
			String[] list = f.list();
			addHardwareKeyboardFromList( list );
			
			f = new File( m_HardwareKeyboardsInternalPath );
			list = f.list();
			addHardwareKeyboardFromList( list );
		} catch (Exception e) {
		}
		// Final publish so entries added after the last batch update, including all file-based
		// ones, reach the visible list.
		listHardwareKeyboardTask.updateProgress();
	}
	
    /**
     * Recycles convertView when given one and fills the icon, name, maker and version fields. A
     * row without a drawable leaves the ImageView untouched.
     */
    private class HardwareKeyboardsAdapter extends ArrayAdapter<HardwareKeyboard> {
    	private ArrayList<HardwareKeyboard> mApps;
    	
        public HardwareKeyboardsAdapter(Context context, int textViewResourceId, ArrayList<HardwareKeyboard> apps) {
            super(context, textViewResourceId, apps);
            mApps = apps;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)HardwareKeyboardList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.hardware_keyboard_row_view, null);
            }
            
            try {
		        HardwareKeyboard hardwareKeyboard = mApps.get(position);
		        if (hardwareKeyboard != null) {	            
		            ImageView iv = (ImageView) v.findViewById(R.id.hardware_keyboard_icon);
		            if (iv != null && hardwareKeyboard.m_Drawable != null) {
		                 iv.setImageDrawable(hardwareKeyboard.m_Drawable);
		            }
		            
		            TextView tv = (TextView) v.findViewById(R.id.hardware_keyboard_name);
		            if (tv != null ) {
		                 tv.setText(hardwareKeyboard.m_Name);
		            }	
		            
		            tv = (TextView) v.findViewById(R.id.hardware_keyboard_made_by);
		            if (tv != null ) {
		                 tv.setText(hardwareKeyboard.m_MadeBy);
		            }
		            
		            tv = (TextView) v.findViewById(R.id.hardware_keyboard_version);
		            if (tv != null ) {
		                 tv.setText(hardwareKeyboard.m_Version);
		            }		            		            
		        }
            } catch ( Exception e) {
            	
            }
	        return v;
        }
    }
    
    private class ListHardwareKeyboardTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... requests) {
			listHardwareKeyboard( this );
			return null;
		}
	
		/**
		 * Appends thread-list items from index (visible size) onward. For example, 1 visible and 5
		 * in the thread list copies indices 1 to 4, so repeated publishes never duplicate entries.
		 */
		protected void onProgressUpdate(Void... pdu) {
			int i;
			synchronized (m_HardwareKeyboardThreadList) {
				for (i = m_HardwareKeyboardList.size(); i < m_HardwareKeyboardThreadList.size(); i++) {
					m_HardwareKeyboardList.add( m_HardwareKeyboardThreadList.get(i) );
				}
			}
			m_Adapter.notifyDataSetChanged();
		}
	
		/**
		 * Called after the final progress update, so the dialog closes only once the list is
		 * complete.
		 */
		protected void onPostExecute(Void pdu) {
			m_ProgressDialog.dismiss();
		}
		
		/**
		 * Exposes the protected publishProgress to listHardwareKeyboard, which holds the task only
		 * as a parameter.
		 */
		public void updateProgress() {
        	publishProgress();
		}
		
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		String externalStorage = Environment.getExternalStorageDirectory().getPath();
		m_HardwareKeyboardsPath = externalStorage + "/lantarix/addons/";		
		
		setTitle( "Select hardware keyboard" );
		setContentView( R.layout.hardware_keyboard_list );	
		
		m_HardwareKeyboardListview = (ListView) findViewById(R.id.hardware_keyboard_list);
		// The adapter wraps m_HardwareKeyboardList itself, so notifyDataSetChanged after appending
		// is enough to show new rows.
		m_Adapter = new HardwareKeyboardsAdapter( this, R.layout.hardware_keyboard_row_view, m_HardwareKeyboardList );
		m_HardwareKeyboardListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {    
            	// Guards against a position beyond the visible list; that case returns 0
            	// (RESULT_CANCELED) with no extras.
            	if ( position < m_HardwareKeyboardList.size() ) {
                	HardwareKeyboard hardwareKeyboard = m_HardwareKeyboardList.get(position);
    		        Intent intent = new Intent();
    		        intent.putExtra("Name", hardwareKeyboard.m_Name);
    		        intent.putExtra("URI", hardwareKeyboard.m_URI);
    		        setResult(-1, intent);          		
            	} else {
            		setResult(0);
            	}
		        finish();		        
            }
        });		
		m_HardwareKeyboardListview.setAdapter( m_Adapter );
		
		Button btn = (Button) findViewById(R.id.hardware_keyboard_cancel);
		btn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				setResult(0);
				finish();
			}
		});

		// Must come after the adapter is created, since listHardwareKeyboardThread calls
		// m_Adapter.notifyDataSetChanged.
		listHardwareKeyboardThread();
	}	
	
	/**
	 * Cancels the scan with interruption and dismisses a still-showing dialog so it is not left
	 * attached to a destroyed activity.
	 */
	protected void onDestroy() {
		if ( m_ListTask != null ) {
			m_ListTask.cancel(true);
		}
		if ( m_ProgressDialog != null && m_ProgressDialog.isShowing() ) {
			m_ProgressDialog.dismiss();
		}
		super.onDestroy();
	}	

	private class HardwareKeyboard {
		public Drawable m_Drawable;
		public String m_MadeBy;
		public String m_Name;
		public String m_URI;
		public String m_Version;
	}
}
