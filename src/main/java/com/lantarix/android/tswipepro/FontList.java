package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.lantarix.android.tswipepro.ui.UITextProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FontList extends Activity {
    private static final String TAG = FontList.class.getName();
    /**
     * Fonts directory inside the app's private data; m_FontsPath is set in onCreate to a directory
     * under external storage.
     */
    private static String m_FontsInternalPath = "/data/data/com.lantarix.android.tswipepro/fonts/";  
    private static String m_FontsPath = "";
    
    private Context m_Context;
    private ListView m_FontListView;
    private PackageManager m_PackageManager;
    private FontsAdapter m_Adapter;
    /**
     * Row to highlight; -1 matches no position, so no row is highlighted.
     */
    private int m_nLastPosition = -1;
    /**
     * UI-thread list that backs the adapter; it grows only by copying from m_FontThreadList, so
     * its entries stay a prefix of that list.
     */
    private ArrayList<Font> m_FontList = new ArrayList<Font>();
    /**
     * Filled by the background task and read on the UI thread, each time while holding a lock on
     * this list.
     */
    private ArrayList<Font> m_FontThreadList = new ArrayList<Font>();
    private ListFontTask m_ListFontTask = null;
    private UITextProgressBar m_FontProgressBar;
    /**
     * Written by the scan and read in onProgressUpdate to compute the percentage; a max of 0 means
     * package scanning has not started.
     */
    private int m_nProgressIndex;
    private int m_nProgressMax;

    private class Font {
        public String m_URI;
        public String m_Name;    
        public Drawable m_Icon;
        public Typeface m_TypeFace;
    }

    private class ListFontTask extends AsyncTask<Void, Void, Void> {
        protected Void doInBackground(Void... params) {
            listFont(this);

            return null;
        }
        
        public void updateProgress() {
            publishProgress();            
        }

        protected void onProgressUpdate(Void... values) {
            synchronized (m_FontThreadList) {
                // Copies only the entries past the current size, which relies on both lists
                // starting empty for each scan and keeping the same order.
                for (int i = m_FontList.size(); i < m_FontThreadList.size(); i++) {
                    m_FontList.add(m_FontThreadList.get(i));
                }
            }
            m_Adapter.notifyDataSetChanged();
            
            // The bar is hidden before package scanning sets a max and again once the index
            // reaches it. Otherwise, for example, index 30 of 120 gives 3000 / 120 = 25 percent.
            if (m_nProgressMax == 0 || m_nProgressIndex == m_nProgressMax) {
                m_FontProgressBar.setVisibility(View.GONE);
            } else {
                m_FontProgressBar.setVisibility(View.VISIBLE);
                int percent = (m_nProgressIndex * 100 / m_nProgressMax); 
                m_FontProgressBar.setProgress(percent);
                m_FontProgressBar.setText("Loading " + percent + "%, Found " + m_FontList.size() + " fonts");
            }
        }

        protected void onPostExecute(Void result) {
            m_Adapter.notifyDataSetChanged();
            m_FontProgressBar.setVisibility(View.GONE);
        }
    }

    private void listFontThread() { 
        // Both lists must start empty for the size-based copy in onProgressUpdate to line up; this
        // clears the UI list, and the task clears the staging list.
        m_FontList.clear();
        m_Adapter.notifyDataSetChanged();
        
        m_ListFontTask = new ListFontTask();
        m_ListFontTask.execute(new Void[0]); 
    }
    
    private void addFont(Drawable icon, String uri, String fileName, Typeface typeface) {
        Font font = new Font();
        font.m_Icon = icon;
        font.m_URI = uri;
        font.m_Name = fileName;
        font.m_TypeFace = typeface;
        synchronized (m_FontThreadList) {
            m_FontThreadList.add(font);
        }
    }
    
    private void addFontFromList(Drawable icon, String path, String[] listFile) {
        Typeface typeface;
        for (int i = 0; i < listFile.length; i++) {
            String fileName = listFile[i];
            try {
                if (path.equals("assets://")) {
                    typeface = Typeface.createFromAsset(m_Context.getAssets(), "fonts/" + fileName);
                } else {
                    typeface = Typeface.createFromFile(path + fileName);
                }
            } catch (Exception e) {
                // A file that fails to load still gets an entry, shown in the default typeface.
                typeface = Typeface.DEFAULT;
            } 
            addFont(icon, fileName, fileName, typeface);
        }        
    }
    
    private void listIntentFont(ListFontTask listFontTask) {
        try {
            List<ApplicationInfo> appInfoList = m_PackageManager.getInstalledApplications(0);
            ApplicationInfo ai;
            int nAppInfoLength = appInfoList.size();
            // The max is the number of installed packages. The first pass reports progress without
            // moving the index, and the second pass sets the index to each position.
            m_nProgressMax = nAppInfoLength;
            
            // ensure our packages first        
            for (int i = 0; i < nAppInfoLength && m_ListFontTask.isCancelled() == false; i++) {
                ai = appInfoList.get(i);
                // A package without usable font assets, or one that cannot be opened, is skipped
                // without ending the scan.
                try {
                    // An index of 0 means the package name starts with the fixed font-package
                    // prefix; these packages are listed first.
                    if (ai.packageName.indexOf("com.blazeinno.android.tswipepro.fonts") == 0) {
                        Context package_context = getBaseContext().createPackageContext(ai.packageName, 128);
                        AssetManager assetManager = package_context.getAssets();
                        String[] list = assetManager.list("fonts");
                        for (int j = 0; j < list.length; j++) {
                            Drawable icon = m_PackageManager.getApplicationIcon(ai);
                            String fileName = list[j];
                            String uri = "package://" + ai.packageName + "/" + fileName;
                            Typeface typeface = Typeface.createFromAsset(assetManager, "fonts/" + fileName);
                            addFont(icon, uri, fileName, typeface);
                        }
                    }
                } catch (Exception e) {                    
                }
                
                listFontTask.updateProgress();
            }            
                            
            // Like the first pass, this loop stops once the task is cancelled by a selection, the
            // cancel button or onDestroy.
            for (int i = 0; i < nAppInfoLength && m_ListFontTask.isCancelled() == false; i++) {
                ai = appInfoList.get(i);
                try {
                    // Skips this app, whose assets were already read, and the prefixed packages
                    // listed in the first pass, so no package's fonts appear twice.
                    if (!ai.packageName.equals("com.lantarix.android.tswipepro") && ai.packageName.indexOf("com.blazeinno.android.tswipepro.fonts") != 0) {
                        Context package_context = getBaseContext().createPackageContext(ai.packageName, 128);
                        AssetManager assetManager = package_context.getAssets();
                        String[] list = assetManager.list("fonts");
                        for (int j = 0; j < list.length; j++) {
                            Drawable icon = m_PackageManager.getApplicationIcon(ai);
                            String fileName = list[j];
                            String uri = "package://" + ai.packageName + "/" + fileName;
                            Typeface typeface = Typeface.createFromAsset(assetManager, "fonts/" + fileName);
                            addFont(icon, uri, fileName, typeface);
                        }
                    }
                } catch (Exception e) {                    
                }
                m_nProgressIndex = i;
                listFontTask.updateProgress();
            }
        } catch (Exception e) {            
        }
    }
    
    private void listFont(ListFontTask listFontTask) {
        m_FontThreadList.clear();
        
        // The system entry comes first with an empty URI, which the adapter uses to draw its name
        // in white.
        Drawable icon = m_Context.getResources().getDrawable(R.drawable.icon);
        addFont(icon, "", "System", Typeface.DEFAULT);
        m_FontProgressBar.setMax(100);
        m_FontProgressBar.setProgress(0);
        // Zero keeps the bar hidden until package scanning sets the real max.
        m_nProgressMax = 0;
        
        try {
            String[] list;
            
            list = m_Context.getAssets().list("fonts");
            Arrays.sort(list);
            addFontFromList(icon, "assets://", list);

            // a missing font directory yields null and must not skip the others
            File f = new File(m_FontsPath);
            list = f.list();
            if (list != null) {
                Arrays.sort(list);
                addFontFromList(icon, m_FontsPath, list);
            }

            // This is the last step in the try block, so a missing internal directory skips only
            // these fonts before package scanning continues.
            File f1 = new File(m_FontsInternalPath);
            list = f1.list();
            Arrays.sort(list);
            addFontFromList(icon, m_FontsInternalPath, list);
        } catch (Exception e) {
        }
        
        listIntentFont(listFontTask);
        // Forcing the index to the max makes this last update hide the bar, even though the second
        // pass ends one short of it.
        m_nProgressIndex = m_nProgressMax;
        listFontTask.updateProgress();
    }
    
    class FontComparator implements Comparator<Font>
    {
        @Override
        public int compare(Font font1, Font font2) {
            int nNameCompare = font1.m_Name.compareToIgnoreCase(font2.m_Name);
            if (nNameCompare == 0) {
                return font1.m_URI.compareToIgnoreCase(font2.m_URI);
            }
            return nNameCompare;
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_PackageManager = getPackageManager();
        String extStoragePath = Environment.getExternalStorageDirectory().getPath();
        m_FontsPath = extStoragePath + "/lantarix/fonts/";  
        m_Context = getApplicationContext();
        setTitle("Select Font");
        setContentView(R.layout.font_list);
        
        m_FontListView = (ListView)findViewById(R.id.font_list);
        m_FontProgressBar = (UITextProgressBar)findViewById(R.id.font_progress);
        m_FontProgressBar.setVisibility(View.GONE);
        
        m_Adapter = new FontsAdapter(this, R.layout.font_row_view, m_FontList);
        
        m_FontListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Ignores positions outside the current list.
				if (position >= 0 && position < m_FontList.size()) {
	                Font font = m_FontList.get(position);
	                Intent intent = new Intent();
	                intent.putExtra("URI", font.m_URI);
	                setResult(RESULT_OK, intent);
	                // The scan is cancelled before finishing so it stops walking packages once a
	                // font is chosen.
	                if (m_ListFontTask != null) {
	                    m_ListFontTask.cancel(true);
	                }
	                finish();
				}
			}
        });
        
        m_FontListView.setAdapter(m_Adapter);

        final Button btn = (Button)findViewById(R.id.font_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
                setResult(RESULT_CANCELED);
                if (m_ListFontTask != null) {
                    m_ListFontTask.cancel(true);
                }
                finish();
			}
		});
        
        listFontThread();
    }

    @Override
    protected void onDestroy() {
        // Cancels the scan when the activity goes away; the loops check isCancelled between
        // packages.
        if (m_ListFontTask != null) {
            m_ListFontTask.cancel(true);
        }
        super.onDestroy();
    }

    private class FontsAdapter extends ArrayAdapter<Font> {
        private ArrayList<Font> m_FontList;
        
        public FontsAdapter(Context context, int textViewResourceId, ArrayList<Font> fontList) {
            super(context, textViewResourceId, fontList);
            // Holds the same list the outer class fills, so notifyDataSetChanged shows the rows
            // added by onProgressUpdate.
            this.m_FontList = fontList;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            // Reuses a recycled row view when one is given and inflates a new row only otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.font_row_view, null);
            }
            
            try {
                if (m_nLastPosition == position) {
                    v.setBackgroundColor(Color.rgb(50, 180, 230));    
                } else {
                    v.setBackgroundColor(0);
                }  
                
                Font font = m_FontList.get(position);
                if (font != null) {
                    if (font.m_Icon != null) {
                        Global.setDrawable(v, R.id.font_icon, font.m_Icon); 
                    }
                    
                    int nNameColor;
                    // Only the system entry has an empty URI; it is drawn in white, and all others
                    // are drawn in blue.
                    if (font.m_URI.length() == 0) {
                        nNameColor = Color.WHITE;
                    } else {
                        nNameColor = Color.rgb(0, 160, 255);    
                    }
                    
                    FontView fontview = (FontView)v.findViewById(R.id.font_view);
                    fontview.setTypeFace(font.m_TypeFace);
                    fontview.setName(font.m_Name);
                    fontview.setNameColor(nNameColor);
                }
            } catch (Exception e) {
            }
            return v;
        }
    }
}
