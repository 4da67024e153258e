/*
 * Lets the user pick a keyboard layout file and returns its bare file name as the "URI" result
 * extra. onCreate reads the incoming URI and Lang extras, resolves a numeric URI through
 * KeyboardLayoutManager, wires up the list and buttons, and then starts ListLayoutTask. That task
 * catalogs .xml layouts from the assets "layouts" folder, external storage and internal storage
 * into m_LayoutThreadList on a worker thread. Progress and completion callbacks then copy, sort,
 * highlight and preview them on the UI thread. A first tap on a row previews it, and a second tap
 * on the same row or OK confirms it.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LayoutList extends Activity 
{
	/**
	 * One catalog entry filled by addLayout; an empty m_Language sorts after entries with a
	 * language and drops the bracket prefix from the row title.
	 */
	private class Layout
	{
		public String m_URI;
		public String m_Language;
		public String m_Name;
		public String m_MadeBy;
		public String m_Version;
	}
	
	private class LayoutsAdapter extends ArrayAdapter<Layout> 
	{
		/**
		 * This is the same list object the activity passes in (m_LayoutList), so activity-side
		 * changes show up after notifyDataSetChanged.
		 */
		private ArrayList<Layout> m_LayoutList;

		public LayoutsAdapter(Context context, int textViewResourceId, ArrayList<Layout> objects) 
		{
			super(context, textViewResourceId, objects);
			this.m_LayoutList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			// Rows are inflated only when there is no recycled view to reuse.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.layout_row_view, null);
			}
			
			try
			{
				// Every row must set its background, because a recycled view may still carry the
				// highlight from another position.
				if (m_nLastPosition == position)
				{
					// Highlight the selected row.
					int r = 50;
					int g = 180;
					int b = 230;
					v.setBackgroundColor( Color.rgb(r, g, b) );
				}
				else
				{
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				
				Layout layout = m_LayoutList.get(position);
				if (layout != null) 
				{
					// For example, language "X" and name "Y" give the title "[X] Y".
					if (layout.m_Language.length() > 0)
					{
						String s;
						
						s = "[" + layout.m_Language + "] " + layout.m_Name;
						Global.setText(v, R.id.layout_name, s);
					}
					else
					{
						Global.setText(v, R.id.layout_name, layout.m_Name);
					}
					Global.setText(v, R.id.layout_made_by, layout.m_MadeBy);
					Global.setText(v, R.id.layout_version, layout.m_Version);
				}
			}
			catch (Exception e)
			{
			}
			
			return v;
		}
	}
	
	/**
	 * Orders rows by language presence, language, name, author, version and finally URI, so only
	 * identical URIs compare equal.
	 */
	class LayoutComparator implements Comparator<Layout>  
	{
	      @Override
		public int compare(Layout string1, Layout string2) 
	      {
	    	  int val;
	    	  
	    	  // Show the layouts with a language at the top of the list.
	    	  final int nLength1 = string1.m_Language.length();
	    	  final int nLength2 = string2.m_Language.length();
	    	  // For example, "" against a non-empty language gives 1, so the row without a
	    	  // language goes below.
	    	  if (nLength1 > 0 && nLength2 == 0)
	    	  {
	    		  val = -1;
	    	  }
	    	  else if (nLength1 == 0 && nLength2 > 0)
	    	  {
	    		  val = 1;
	    	  }
	    	  else
	    	  {
	    		  // sort by language.
	    		  val = string1.m_Language.compareToIgnoreCase(string2.m_Language);
	    		  if (val == 0)
	    		  {
	    			  // sort by name.
	    			  val = string1.m_Name.compareTo(string2.m_Name);
	    			  if (val == 0)
	    			  {
		    			  // sort by made by.
		    			  val = string1.m_MadeBy.compareToIgnoreCase(string2.m_MadeBy);
		    			  if (val == 0)
		    			  {
			    			  // sort by version.
			    			  val = string1.m_Version.compareToIgnoreCase(string2.m_Version);
			    			  if (val == 0)
			    			  {
				    			  // sort by URI.
				    			  val = string1.m_URI.compareToIgnoreCase(string2.m_URI);
			    			  }
		    			  }
	    			  }
	    		  }
	    	  }
	    	  return val;
	      }
	}
	
	private class ListLayoutTask extends AsyncTask<Void, Void, Void>
	{
	    @Override
	    protected Void doInBackground(Void... params) 
	    {
			// catalog layouts. 
    		listLayout( this );
	    	return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Void... values) 
	    {
			// Copies only entries past the current size; for example, with 0 shown and 7 cataloged
			// it adds indices 0 to 6. This relies on listLayoutThread clearing m_LayoutList first.
			for (int i = m_LayoutList.size(); i < m_LayoutThreadList.size(); i++)
			{
				m_LayoutList.add( m_LayoutThreadList.get(i) );
			}
			m_Adapter.notifyDataSetChanged();
	    }

	    @Override
	    protected void onPostExecute(Void unused) ///is called when doInBackground has finished
	    {
			// sort the list.
			Collections.sort(m_LayoutList, new LayoutComparator());
			for (int i = 0; i < m_LayoutList.size(); i++)
			{
				Layout layout = m_LayoutList.get(i);
				if (m_URI.compareTo(layout.m_URI) == 0)
				{
					m_nLastPosition = i;

					// Draw the layout.
					DisplayMetrics metrics = new DisplayMetrics();
			    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
			    	
					int width = m_LayoutImageView.getWidth();
					int height = m_LayoutImageView.getHeight();
					KeyboardLayout mKeyboardLayout = new KeyboardLayout(getBaseContext(), width, height, 0);
					if (mKeyboardLayout.loadLayout(m_URI))
					{
						mKeyboardLayout.setImeOptions(0);
				
						// Set the layout bitmap.
						final Bitmap bitmap = mKeyboardLayout.createBitmap();
						m_LayoutImageView.setImageBitmap(bitmap);
					}
					
					// URIs are unique after addLayout, so the first match is the only one.
					break;
				}
			}
	    	// update the adapter.
	    	m_Adapter.notifyDataSetChanged();
	    	
	    	// Dismiss the dialog.
	    	m_ProgressDialog.dismiss();
	    }
	    
	    /**
	     * Lets the outer listLayout reach the protected publishProgress.
	     */
	    public void updateProgress() 
	    {
	    	this.publishProgress();
	    }
	}

	/**
	 * -1 means no row is selected, and the OK button then does nothing.
	 */
	private int m_nLastPosition = -1;
	private LayoutsAdapter m_Adapter;	
	private ArrayList<Layout> m_LayoutList = new ArrayList<Layout>();
	private ArrayList<Layout> m_LayoutThreadList = new ArrayList<Layout>();
	
	private ProgressDialog m_ProgressDialog;
	private ListLayoutTask m_ListLayoutTask;
	private ImageView m_LayoutImageView;
	private ListView m_LayoutListView;
	/**
	 * Set from the intent; after onPostExecute it is compared against each entry's URI to find the
	 * preselected row.
	 */
	private String m_URI = ""; // current layout file name without path.
	/**
	 * Language filter applied by addLayout.
	 */
	private int m_Lang = 0;
	
	private static String m_LayoutsInternalPath = "/data/data/com.lantarix.android.tswipepro/layouts/";
	private static String m_LayoutsPath = "";
	
	/**
	 * Must run after m_Adapter exists, because it notifies the adapter before starting the task.
	 */
	private void listLayoutThread()
	{
		// Clear the list.
		m_LayoutList.clear();
		m_Adapter.notifyDataSetChanged();
		
		// Show the dialog.
		m_ProgressDialog = ProgressDialog.show(LayoutList.this, "Application", " Loading, please wait ... ", true);

		// Catalog layouts.
		m_ListLayoutTask = new ListLayoutTask();
		m_ListLayoutTask.execute();
	}
	
	private void addLayout(String URI, int Lang, String Language, String Name, String MadeBy, String Version)
	{
		// For m_Lang 0 to 3, only the exact language is kept. For any other m_Lang, that language
		// or language 1 is kept; with m_Lang 5, Lang 5 and 1 pass and Lang 2 is dropped.
		switch (m_Lang)
		{
		case 0:
		case 1:
		case 2:
		case 3:
			if (Lang != m_Lang) // match the current lang.
			{
				return;
			}
			break;
			
		default:
			if (Lang != m_Lang && Lang != 1) // match the current lang or lang 1.
			{
				return;
			}
			break;
		}
		
		// check the existing of the URI.
		boolean bExist = false;
		// The duplicate test is by exact URI. Because listLayout scans assets, then external, then
		// internal storage, the first source holding a file name wins.
		final int nLen = m_LayoutThreadList.size();
		for (int i = 0; i < nLen; i++)
		{
			Layout thelayout = m_LayoutThreadList.get(i);
			if (thelayout.m_URI.compareTo(URI) == 0)
			{
				// exist. don't add.
				bExist = true;
				break;
			}
		}

		if (!bExist)
		{
			Layout layout = new Layout();
			layout.m_URI = URI;
			layout.m_Language = Language;
			layout.m_Name = Name;
			layout.m_MadeBy = MadeBy;
			layout.m_Version = Version;
			m_LayoutThreadList.add(layout);
		}
	}
	
	private void addLayoutFromList(String[] ListFiles)
	{
		// A missing directory yields no list.
		if (ListFiles == null)
		{
			return;
		}

		// catalog *.xml from ListFiles.
		// add layouts to m_LayoutThreadList.
		for (int i = 0; i < ListFiles.length; i++) 
		{
			String filename = ListFiles[i];
			// The suffix test is case-sensitive, and the bare file name, not a full path, is
			// stored as the URI.
			if (filename.endsWith(".xml"))
			{
				// load information only.
				KeyboardLayout mKeyboardLayout = new KeyboardLayout(getBaseContext(), 0, 0, 0);
				if (mKeyboardLayout.loadLayoutInfo(filename))
				{
					final int Lang = mKeyboardLayout.getLayoutLanguage();
					String Language = Global.getLanguageShortName(Lang);
					Language = Native.ucToUpperCaseWord(Language);
					addLayout(filename, Lang, Language, mKeyboardLayout.getLayoutName(), mKeyboardLayout.getLayoutMadeBy(), mKeyboardLayout.getLayoutVersion());
				}
			}
		}
	}

	private void listLayout(ListLayoutTask listLayoutTask)
	{
		// Clear the list.
		m_LayoutThreadList.clear();

		try 
		{
			// Original layouts.
			String[] ListFiles = getAssets().list("layouts");
			addLayoutFromList(ListFiles);			
			
			// External storage layouts.
			File extfile = new File(m_LayoutsPath);
			ListFiles = extfile.list();
			addLayoutFromList(ListFiles);			
		
			// Internal storage layouts.
			File intfile = new File(m_LayoutsInternalPath);
			ListFiles = intfile.list();
			addLayoutFromList(ListFiles);
		} 
		catch (Exception e) 
		{
		}
		
		// There is a single progress publish after all sources, so onProgressUpdate copies the
		// whole catalog at once.
		listLayoutTask.updateProgress();
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		// m_LayoutsPath is static and is set here before the task that reads it starts.
		String extstorage = Environment.getExternalStorageDirectory().getPath();
		m_LayoutsPath = extstorage + "/lantarix/layouts/";
		setTitle("Select Layout");
        setContentView(R.layout.layout_list);
        
        Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		m_URI = bundle.getString("URI");
		m_Lang = bundle.getInt("Lang", 0);
		
		// Check whether URI is number (just current layout, not file).
		if (Native.ucIsDigitWord(m_URI))
		{
			// Yes. get new layout for the language m_Lang.
			int current = -1;
			try
			{
				// If parsing fails, for example with more digits than an int holds, current stays
				// -1.
				current = Integer.parseInt(m_URI);
			}
			catch (NumberFormatException nfe)
			{
			}
			m_URI = KeyboardLayoutManager.getNewLayout(m_Lang, current);
		}
        
        
		m_LayoutImageView = (ImageView)findViewById(R.id.layout_image);

        m_LayoutListView = (ListView)findViewById(R.id.layout_list);

        m_Adapter = new LayoutsAdapter(this, R.layout.layout_row_view, m_LayoutList);
        m_LayoutListView.setOnItemClickListener
        (
    		new AdapterView.OnItemClickListener() 
    		{
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	    		{
	    			// Guards against positions outside the loaded list, such as taps before
	    			// loading finishes.
	    			if (position >= 0 && position < m_LayoutList.size()) 
	    			{
	    				Layout layout = m_LayoutList.get(position);
	    				// A second tap on the already highlighted row confirms it.
	    				if (m_nLastPosition == position)
	    				{
	    					// Select this layout.
	    					Intent intent = new Intent();
        					intent.putExtra("URI", layout.m_URI);
        					setResult(RESULT_OK, intent);
    						finish();
	    				}
	    				else
	    				{
	    					m_nLastPosition = position;
	    					
							// Draw the layout.
							DisplayMetrics metrics = new DisplayMetrics();
					    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
					    	
							int width = m_LayoutImageView.getWidth();
							int height = m_LayoutImageView.getHeight();
							KeyboardLayout mKeyboardLayout = new KeyboardLayout(getBaseContext(), width, height, 0);
							if (mKeyboardLayout.loadLayout(layout.m_URI))
							{
								mKeyboardLayout.setImeOptions(0);
						
								// Set the layout bitmap.
								final Bitmap bitmap = mKeyboardLayout.createBitmap();
								m_LayoutImageView.setImageBitmap(bitmap);
							}
							
		    				// Redraws the rows so the highlight moves to the new position.
		    				m_LayoutListView.invalidateViews();
	    				}
	    			}
	    		}
    		}
        ); 
        
        m_LayoutListView.setAdapter(m_Adapter);
        
        // OK button.
        Button btn = (Button)findViewById(R.id.layout_ok);
        btn.setOnClickListener
        (
    		new View.OnClickListener() 
    		{
    			public void onClick(View v) 
	    		{
    				if (m_nLastPosition >= 0)
    				{
    					Layout layout = m_LayoutList.get(m_nLastPosition);
    					Intent intent = new Intent();
    					intent.putExtra("URI", layout.m_URI);
    					setResult(RESULT_OK, intent);
        				finish();
    				}
	    		}
    		}
        ); 

        // Cancel button.
        Button btn2 = (Button)findViewById(R.id.layout_cancel);
        btn2.setOnClickListener
        (
    		new View.OnClickListener() 
    		{
    			public void onClick(View v) 
	    		{
					setResult(RESULT_CANCELED);
    				finish();
	    		}
    		}
        ); 

		// start catalog layouts.
        listLayoutThread();
    }
    
    @Override
    protected void onDestroy() 
    {
        if (m_ListLayoutTask != null)
        {
            // Cancelling the task keeps a late onPostExecute from drawing into or dismissing a
            // dialog of a destroyed activity.
            m_ListLayoutTask.cancel(true);
        }
        // Dismissing the dialog here stops it from staying attached to the finished activity.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
        {
            m_ProgressDialog.dismiss();
        }
        super.onDestroy();
    }
}
