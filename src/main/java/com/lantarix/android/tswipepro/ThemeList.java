/*
 * Builds a list of selectable themes and returns the chosen one to the caller as a component in
 * the result Intent. An AsyncTask gathers entries off the UI thread: built-in names, installed
 * packages found by an intent action or a package-name prefix, and .zip files in a themes folder
 * on external storage. The worker appends only to m_ThemeThreadList. Each progress update copies
 * the new tail into m_ThemeList, which backs the adapter, so rows appear while the scan runs. A
 * tap on a row sets RESULT_OK with that theme's package and activity names, and the cancel button
 * sets RESULT_CANCELED.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ThemeList extends Activity {
	private ThemesAdapter m_Adapter;
	private ListView m_ThemeListview;
	/**
	 * Touched only on the UI thread. It is the adapter's backing list and grows by copying from
	 * m_ThemeThreadList.
	 */
	private ArrayList<Theme> m_ThemeList = new ArrayList<Theme>();
	/**
	 * Written by the worker thread and only appended to during a scan, so its first
	 * m_ThemeList.size() entries have already been copied.
	 */
	private ArrayList<Theme> m_ThemeThreadList = new ArrayList<Theme>();
	private ProgressDialog m_ProgressDialog;
	private ListThemeTask m_ListThemeTask;
	private PackageManager m_PackageManager;
	/**
	 * Set in onCreate before the task starts, because listTheme reads it on the worker thread.
	 */
	private static String m_ThemesPath = "";
	
	/**
	 * Empties the visible list before the scan. The indeterminate dialog stays up until
	 * onPostExecute.
	 */
	private void listThemeThread() {
		m_ThemeList.clear();
		m_Adapter.notifyDataSetChanged();

		m_ProgressDialog = ProgressDialog.show(this, "Application", " Loading, please wait ... ", true);
		
		m_ListThemeTask = new ListThemeTask();
		m_ListThemeTask.execute();
	}

	private class ListThemeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
	    	ThemeList.this.listTheme(this);
			return null;
		}

	    @Override  
	    protected void onProgressUpdate(Void... values) {
	    	// Append the themes found since the last update
	    	synchronized(m_ThemeThreadList) {
	    		// Copies only the entries not yet shown. Example: if 15 are shown and the worker
	    		// holds 22, indices 15 to 21 are added.
	    		for(int i = m_ThemeList.size(); i < m_ThemeThreadList.size(); ++i){
	    			m_ThemeList.add(m_ThemeThreadList.get(i));
	    		}
	    	}
			m_Adapter.notifyDataSetChanged();
	    }  

		@Override
		protected void onPostExecute(Void result) {
			m_ProgressDialog.dismiss();
		}
		
		/**
		 * publishProgress is protected on AsyncTask, so this wrapper lets listTheme, which runs in
		 * the outer class, request UI updates.
		 */
		public void updateProgress(){
			publishProgress();
		}
	}
	
	/**
	 * Runs on the worker thread. The activity name is set to the same string as the package name,
	 * which for built-ins is a short key and for zip files is the full path.
	 */
	private void addTheme(String PackageName, String name, int resid) {
		Theme t = new Theme();
		t.packageName = PackageName;
		t.activityName = PackageName;
		t.name = name;
		t.d = this.getBaseContext().getResources().getDrawable(resid);
		synchronized(m_ThemeThreadList) {
			m_ThemeThreadList.add(t);
		}
	}
	
	/**
	 * Two modes. With no action it scans installed applications, and with an action it queries
	 * matching activities, adding a category if given. Either way an optional package-name prefix
	 * filters results, and a package already gathered is skipped, so each package appears at most
	 * once across calls. A failing entry is skipped, and a failure of the whole query ends that
	 * call quietly.
	 */
	private void listIntentTheme(ListThemeTask listThemeTask, String intentAction, String intentOnPackageName, String intentOnCategory) {
		try {
			List<ResolveInfo> ril;
			ResolveInfo ri;
			ComponentName cname;
			Theme t;
			if(intentAction == null) {
				List<ApplicationInfo> pkgAppsList = m_PackageManager.getInstalledApplications(0);
				for(int i = 0, cnt = pkgAppsList.size(); i < cnt; ++i) {
					ApplicationInfo packageInfo = pkgAppsList.get(i);
					try {
						// indexOf == 0 is a starts-with test on the package name.
						if (intentOnPackageName == null || packageInfo.packageName.indexOf(intentOnPackageName) == 0) {
							boolean dup = false;
							if (packageInfo.packageName != null) {
								for (int j = 0; j < m_ThemeThreadList.size(); ++j) {
									t = m_ThemeThreadList.get(j);
									if (t.packageName.equals(packageInfo.packageName)) {
										dup = true;
										break;
									}
								}
							}
							if (! dup) {
								t = new Theme();
								t.packageName = packageInfo.packageName;
								// For scanned applications the process name fills the activity
								// field.
								t.activityName = packageInfo.processName;
								t.name = m_PackageManager.getApplicationLabel(packageInfo).toString();
								t.d = m_PackageManager.getApplicationIcon(packageInfo);
								synchronized(m_ThemeThreadList) {
									m_ThemeThreadList.add(t);
								}
							}
						}
					} catch (Exception e2) {
					}
					// Progress is published at indexes 0, 20, 40 and so on. Later entries wait for
					// the next publish or the final one in listTheme.
					if(i % 20 == 0){
						listThemeTask.updateProgress();
					}
				}
			} else {
				Intent intent = new Intent(intentAction);
				if (intentOnCategory != null) {
					intent.addCategory(intentOnCategory);
				};
				ril = m_PackageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);
				for(int i = 0, cnt = ril.size(); i < cnt; ++i) {
					ri = ril.get(i);
					if (ri.activityInfo != null) {
						try {
							if (intentOnPackageName == null || ri.activityInfo.packageName.indexOf(intentOnPackageName) == 0) {
								boolean dup = false;
								if (ri.activityInfo.packageName != null) {
									for (int j = 0; j < m_ThemeThreadList.size(); ++j) {
										t = m_ThemeThreadList.get(j);
										if (t.packageName.equals(ri.activityInfo.packageName)) {
											dup = true;
											break;
										}
									}
								}
								if (! dup) {
									cname = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
									t = new Theme();
									t.packageName = ri.activityInfo.packageName;
									t.activityName = ri.activityInfo.name;
									t.name = ri.activityInfo.loadLabel(m_PackageManager).toString();
									t.d = m_PackageManager.getActivityIcon(cname);
									synchronized(m_ThemeThreadList) {
										m_ThemeThreadList.add(t);
									}
								}
							}
						} catch (Exception e2) {
						}
					}
					if(i % 20 == 0){
						listThemeTask.updateProgress();
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	private void listTheme(ListThemeTask listThemeTask) {
		// Built-in themes are added first, so they head the list, and they also take part in the
		// duplicate checks that follow.
		m_ThemeThreadList.clear();

		addTheme("blank", "Blank", R.drawable.theme_icon_blank);
		addTheme("white", "White", R.drawable.theme_icon_white);
		addTheme("black", "Black", R.drawable.theme_icon_black);
		addTheme("gray", "Gray", R.drawable.theme_icon_gray);
		addTheme("pink", "Pink", R.drawable.theme_icon_pink);
		addTheme("blue", "Blue", R.drawable.theme_icon_blue);
		addTheme("green", "Green", R.drawable.theme_icon_green);
		addTheme("orange", "Orange", R.drawable.theme_icon_orange);
		addTheme("space_white", "Space-White", R.drawable.theme_icon_space_white);
		addTheme("space_gray", "Space-Gray", R.drawable.theme_icon_space_gray);
		addTheme("3d_standard", "3D-Standard", R.drawable.theme_icon_3d_standard);
		addTheme("iphone", "iPhone", R.drawable.theme_icon_iphone);
		addTheme("gingerbread", "Gingerbread", R.drawable.theme_icon_gingerbread);
		addTheme("honeycomb", "Honeycomb", R.drawable.theme_icon_honeycomb);
		addTheme("darkplate", "Dark Plate", R.drawable.theme_icon_honeycomb);

		// Runs one action query and then two prefix scans. A package found by an earlier call is
		// not added again by a later one.
		listIntentTheme(listThemeTask, "com.betterandroid.betterkeyboard.skins", null, null);
		listIntentTheme(listThemeTask, null, "com.jb.gokeyboard.theme.", null);
		listIntentTheme(listThemeTask, null, "com.jb.gokeyboard.pad.theme.", null);
		
		try {
			File path = new File(ThemeList.m_ThemesPath);
			String f;
			String[] files;
			// If the folder does not exist, list() returns null and the exception is swallowed,
			// leaving only the other themes. Example: Ocean.zip becomes the name Ocean, keyed by
			// its full path.
			files = path.list();
			for(int i = 0; i < files.length; ++i) {
				f = files[i];
				if (f.endsWith(".zip")) {
					String ThemeName = f.substring(0, f.length() - 4);
					addTheme(ThemeList.m_ThemesPath + f, ThemeName, R.drawable.theme_icon);
				}
			}
		} catch (Exception e) {
		}
    	// Flushes any entries added since the last multiple-of-20 publish.
    	listThemeTask.updateProgress();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_PackageManager = this.getPackageManager();

		this.m_ThemesPath = Environment.getExternalStorageDirectory().getPath() + "/lantarix/themes/";

		setTitle("Select theme");
		setContentView(R.layout.theme_list);

		m_ThemeListview = (ListView) findViewById(R.id.theme_list);
		m_Adapter = new ThemesAdapter(this, R.layout.theme_row_view, m_ThemeList);
		m_ThemeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A position past the loaded entries cancels instead of selecting. Otherwise the
				// component is built from the theme's package and activity fields.
				if (position < m_ThemeList.size()) {
					Theme t = m_ThemeList.get(position);
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(t.packageName, t.activityName));
					ThemeList.this.setResult(RESULT_OK, intent);
				} else {
					ThemeList.this.setResult(RESULT_CANCELED);
				}
				ThemeList.this.finish();
			}
		});
		m_ThemeListview.setAdapter(m_Adapter);

		Button btn = (Button) findViewById(R.id.theme_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ThemeList.this.setResult(RESULT_CANCELED);
				ThemeList.this.finish();
			}
		});

		listThemeThread();
	}

	@Override
	protected void onDestroy() {
		// Stops the scan and closes the dialog so neither outlives the activity.
		if (m_ListThemeTask != null)
			m_ListThemeTask.cancel(true);
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
			m_ProgressDialog.dismiss();
		super.onDestroy();
	}

	private class Theme {
		public String name;
		public Drawable d;
		public String packageName;
		public String activityName;
	}

	class ThemeComparator implements Comparator<Theme> {
		public int compare(Theme t1, Theme t2) {
			return t1.name.compareToIgnoreCase(t2.name);
		}
	}

	/**
	 * mApps is the same list object as m_ThemeList, so notifyDataSetChanged shows the rows
	 * appended by onProgressUpdate.
	 */
	private class ThemesAdapter extends ArrayAdapter<Theme> {
		private ArrayList<Theme> mApps;

		public ThemesAdapter(Context context, int textViewResourceId, ArrayList<Theme> apps) {
			super(context, textViewResourceId, apps);
			mApps = apps;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when one is given, and inflates a new one only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.theme_row_view, null);
			}

			// Errors while filling a row are ignored, and the view is returned as it is.
			try {
				Theme t = mApps.get(position);
				if (t != null) {
					Global.setDrawable(v, R.id.theme_icon, t.d);
					Global.setText(v, R.id.theme_name, t.name);
					Global.setText(v, R.id.theme_package_name, t.packageName);
				}
			} catch (Exception e) {
			}

			return v;
		}
	}
}
