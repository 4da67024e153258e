/*
 * Activity that lists six keyboard languages and lets the user enable them, reorder them by
 * dragging, and download the database of any language not yet installed. Clicking a row or its
 * download button sets m_Language and shows the download dialog. Its Yes button runs
 * downloadThread, which saves a zip to the download folder, extracts it into the database folder
 * and posts messages to m_Handler, which imports the fast-word CSV and rebuilds the list. Enable
 * flags and order persist in default shared preferences under "<code>_enable" and "<code>_rank".
 * m_Language is shared by the dialog, thread and handler, so it must be set before showDialog is
 * called.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lantarix.android.tswipepro.ui.UIDragSortListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanguagesManager extends Activity {

  static final String TAG = "com.lantarix.android.tswipepro.LanguagesManager";
  /**
   * Data for one row: lang is the numeric id passed to DatabaseManager and Native, rank is the
   * saved list position or -1 when none is saved.
   */
  private class Language {
    public int lang;
    public int rank;
    public String code;
    public String name;
    public boolean isInstalled;
    public boolean isEnabled;
  }

  /**
   * Language targeted by the download dialog, the download thread and the handler messages;
   * replaced on each row or button click.
   */
  private Language m_Language;
  /**
   * Both paths are set in onCreate and end with a separator, because file names are appended to
   * them directly.
   */
  private static String m_DatabasePath = "";
  private static String m_DownloadPath = "";
  String m_Status;
  ProgressDialog m_ProgressDialog;
  public DatabaseManager DBManager;
  /**
   * The adapter holds this same list object, so changing it and calling notifyDataSetChanged
   * redraws the rows.
   */
  static final ArrayList<Language> m_LanguageList = new ArrayList<Language>();

  private LanguagesAdapter m_Adapter;
  UIDragSortListView m_LanguageListview;

  SharedPreferences m_SharedPreferences;

  private static final int DIALOG_DOWNLOAD = 1;

  /**
   * Message codes the download thread posts so that dialog, list and toast work runs in
   * handleMessage instead.
   */
  private static final int MSG_REFRESH_LANGUAGES = 1;
  private static final int MSG_DECOMPRESS = 2;
  private static final int MSG_DOWNLOAD_FAILED = 3;
  Handler m_Handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_REFRESH_LANGUAGES:

          // The extracted archive is expected to hold tswipe_fastword_<code>.csv, e.g. code "es"
          // gives m_DatabasePath + "tswipe_fastword_es.csv"; it is imported for the language id
          // and then deleted.
          String fileName = m_DatabasePath + "tswipe_fastword_" + m_Language.code + ".csv";
          DBManager.importFastWord(m_Language.lang, fileName);
          File f = new File(fileName);
          f.delete();
          Native.dbRelease(m_Language.lang);
          
          // Rebuilding the list rechecks isInstalled, so the new language turns white and loses
          // its download button.
          listLanguages();

          SharedPreferences.Editor ed = m_SharedPreferences.edit();
          ed.putBoolean(m_Language.code + "_enable", m_Language.isEnabled);
          ed.commit();
          break;

        case MSG_DECOMPRESS:
          // Posted after the zip is fully saved, to relabel the same progress dialog for the
          // extraction phase.
          m_ProgressDialog.setMessage("Decompress \""+m_Language.name+"\" database, please wait...");
          break;

        case MSG_DOWNLOAD_FAILED:
          Toast.makeText(LanguagesManager.this, "Installing \""+m_Language.name+"\" database failed", Toast.LENGTH_LONG).show();
          break;

      }
    }
  };

  /**
   * The progress dialog is cancelable; cancelling dismisses it, and the thread's copy loops poll
   * isShowing to notice that and stop.
   */
  private void downloadThread() {
    m_ProgressDialog = new ProgressDialog(this);
    m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    m_ProgressDialog.setMessage("Downloading \""+m_Language.name+"\" database, please wait...");
    m_ProgressDialog.setCancelable(true);
    m_ProgressDialog.show();
    Thread thread = new Thread() {
      @Override
      public void run() {
        InputStream input = null;
        OutputStream fout = null;
        ZipInputStream zin = null;
        OutputStream entryOut = null;
        try {

          // The download folder must exist before the zip file is opened for writing.
          DatabaseManager.mkDir(m_DownloadPath);
          byte [] buff = new byte[1024];
          int len;

          /// Download file
          String urlFileName = "http://www.downloads.example/download/lang_" + m_Language.code + ".zip";
          // The zip is written as tswipe_<code>.zip; the false argument overwrites any earlier
          // file instead of appending.
          String outFileName = m_DownloadPath + "tswipe_" + m_Language.code + ".zip";
          URL url = new URL(urlFileName);
          URLConnection con = url.openConnection();
          // getContentLength returns -1 when the server sends no length, and that value becomes
          // the progress maximum.
          int fileSize = con.getContentLength();
          input = (InputStream) url.getContent();
          fout = new FileOutputStream(outFileName, false); 
          int downloadSize = 0;
          m_ProgressDialog.setProgress(0);
          m_ProgressDialog.setMax(fileSize);
          // Copying stops at end of stream or as soon as the user has cancelled the dialog.
          while ((len = input.read(buff)) != -1 && m_ProgressDialog.isShowing()==true) {
            fout.write(buff, 0, len);
            downloadSize+=len;
            m_ProgressDialog.setProgress(downloadSize);
          }
          input.close();
          fout.close();
          // On cancel the partial zip is deleted and no message is posted, so the list is left
          // unchanged.
          if (!m_ProgressDialog.isShowing()) {
            new File(outFileName).delete();
            return;
          }

          m_Handler.sendMessage(m_Handler.obtainMessage(MSG_DECOMPRESS));

          /// Extract file
          
          FileInputStream fin = new FileInputStream(outFileName);
          zin = new ZipInputStream(fin);
          ZipEntry ze = null;
          ArrayList<String> extracted = new ArrayList<String>();
          
          // Each entry name is resolved against the database path, so archive subfolders become
          // subfolders there.
          while ((ze = zin.getNextEntry()) != null && m_ProgressDialog.isShowing()==true) {
            String entryFileName = m_DatabasePath + ze.getName();
            // Entries whose canonical path falls outside the database folder, such as a name
            // starting with "../", are skipped without writing anything.
            if (!isInsideDir(m_DatabasePath, entryFileName)) {
              zin.closeEntry();
              continue;
            }
            if(ze.isDirectory()) {
              DatabaseManager.mkDir(entryFileName);

            }
            else {
              int decompressSize = 0;
              // getSize returns -1 when the entry header has no size.
              int entrySize = (int) ze.getSize();
              m_ProgressDialog.setProgress(0);
              m_ProgressDialog.setMax(entrySize);
              // Recorded before writing so a cancel can delete files that were only partly
              // written.
              extracted.add(entryFileName);
              entryOut = new FileOutputStream(entryFileName);
              while ((len = zin.read(buff)) != -1 && m_ProgressDialog.isShowing()==true) {
                entryOut.write(buff, 0, len);
                decompressSize += len;
                m_ProgressDialog.setProgress(decompressSize);
              }
              zin.closeEntry();
              entryOut.close();
            }
          } 
          zin.close();
          // A cancel during extraction deletes every file written so far; created directories
          // remain.
          if (!m_ProgressDialog.isShowing()) {
            for (String name : extracted) {
              new File(name).delete();
            }
            return;
          }
          
          // Dismissed before MSG_REFRESH_LANGUAGES is posted, so the dialog is gone when the
          // handler rebuilds the list.
          m_ProgressDialog.dismiss();
          
          m_Handler.sendMessage(m_Handler.obtainMessage(MSG_REFRESH_LANGUAGES));
          
        } catch (Exception e) {
          // String.valueOf turns a null exception message into "null" so the log call gets a
          // string.
          Log.e("TSwipe LanguagesManager", String.valueOf(e.getMessage()));
          m_ProgressDialog.dismiss();
          m_Handler.sendMessage(m_Handler.obtainMessage(MSG_DOWNLOAD_FAILED));
        } finally {
          // The finally block closes every stream whatever path was taken, including ones the try
          // already closed.
          FileManager.closeQuietly(input);
          FileManager.closeQuietly(fout);
          FileManager.closeQuietly(entryOut);
          FileManager.closeQuietly(zin);
        }

      }
    };
    thread.start();

  }

  /**
   * Compares canonical paths, which resolve ".." and links. With base "/sd/lantarix",
   * "/sd/lantarix/../x" becomes "/sd/x" and fails, and "/sd/lantarixfoo" also fails because a
   * separator is appended to base before the prefix test.
   */
  private static boolean isInsideDir(String baseDir, String path) throws IOException {
    String base = new File(baseDir).getCanonicalPath();
    String target = new File(path).getCanonicalPath();
    return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_DOWNLOAD:
        dialog = new AlertDialog.Builder(this)
            .setTitle(getBaseContext().getResources()
            .getString(R.string.lm_download_question, m_Language.name))
            .setPositiveButton(R.string.lm_download_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The Yes button starts the download using the m_Language set before showDialog.
            downloadThread();
            dialog.dismiss();
          }
        })
            .setNegativeButton(R.string.lm_download_no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        })
            .create();
        return dialog;

    }
    return null;
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog) {
    switch (id) {
      case DIALOG_DOWNLOAD:
        dialog.setTitle(getBaseContext().getResources()
            .getString(R.string.lm_download_question, m_Language.name));
        break;
    }
  }

  /**
   * English and Thai count as installed without any file check; every other language is installed
   * only when tswipe_<code>.db exists.
   */
  private void addLanguage(int lang, String langCode, String langName) {

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    String langEnable = langCode + "_enable";
    String langRank = langCode + "_rank";

    Language l = new Language();
    l.lang = lang;
    l.rank = sp.getInt(langRank, -1);
    l.code = langCode;
    l.name = langName;
    l.isEnabled = sp.getBoolean(langEnable, false);

    if (langCode.compareTo("en")==0 || langCode.compareTo("th")==0) {
      l.isInstalled = true;
    }
    else {
      l.isInstalled = DatabaseManager.isDBExist("tswipe_" + langCode + ".db");
    }

    m_LanguageList.add(l);

  }

  private void listLanguages() {
    // Cleared and refilled in fixed id order 1 to 6 before the saved ranks are applied.
    m_LanguageList.clear();

    addLanguage(1, "en", "English");
    addLanguage(2, "th", "Thai");
    addLanguage(3, "ja", "Japanese");
    addLanguage(4, "es", "Spanish");
    addLanguage(5, "pl", "Polish");
    addLanguage(6, "zh", "Chinese");

    // Sort language
    for (int i=0; i<m_LanguageList.size(); i++) {
      Language l = m_LanguageList.get(i);
      while (l.rank>=0 && l.rank!=i && l.rank<m_LanguageList.size()
          && m_LanguageList.get(l.rank).rank!=l.rank) {
        Language lRank = m_LanguageList.get(l.rank);
        m_LanguageList.set(l.rank, l);
        m_LanguageList.set(i, lRank);
        l = lRank;
      }
    }

    m_Adapter.notifyDataSetChanged();
  }

  public void languageEnableClick(View v) {

    CheckBox cb = (CheckBox) v;

    // The row position comes from the tag getView put on the checkbox.
    int position = (Integer) v.getTag();
    Language language = m_LanguageList.get(position);

    language.isEnabled = cb.isChecked();

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor ed = sp.edit();
    String key = language.code + "_enable";
    ed.putBoolean(key, language.isEnabled);
    ed.commit();

    m_Adapter.notifyDataSetChanged();
  }

  public void languageDownloadClick(View v) {
    int position = (Integer) v.getTag();
    // Behaves like a row click: it picks the language and asks whether to download it.
    m_Language = m_LanguageList.get(position);
    showDialog(DIALOG_DOWNLOAD);
    m_Adapter.notifyDataSetChanged();
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Select languages");
    setContentView(R.layout.language_manager);
    
    // The database folder follows the DbInternalStorage option, but downloads always go to
    // external storage.
    String externalDir = Environment.getExternalStorageDirectory().getPath();
    if (TSwipe.Options.DbInternalStorage) {
      m_DatabasePath = "/data/data/com.lantarix.android.tswipepro/";
    } else {
      m_DatabasePath = externalDir + "/lantarix/";
    }
    m_DownloadPath = externalDir + "/lantarix/download/";

    DBManager = new DatabaseManager(getApplicationContext());
    DBManager.initSQLite();

    m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    m_LanguageListview = (UIDragSortListView) findViewById(R.id.language_list);

    m_Adapter = new LanguagesAdapter(this, R.layout.language_row_view, m_LanguageList);

    m_LanguageListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions past the end of the language list are ignored.
        if (position < m_LanguageList.size()) {
          m_Language = m_LanguageList.get(position);
          showDialog(DIALOG_DOWNLOAD);
        }
      }
    });

    // On drop the row is moved, then every language's rank is rewritten as its new index, so the
    // order survives the next listLanguages.
    m_LanguageListview.setDropListener(new UIDragSortListView.DropListener() {
      public void drop(int from, int to) {
        Language languageFrom = m_LanguageList.get(from);
        m_LanguageList.remove(from);
        m_LanguageList.add(to, languageFrom);

        SharedPreferences.Editor ed = m_SharedPreferences.edit();
        int languageIndex;
        int languageCount = m_LanguageList.size();
        for (languageIndex = 0; languageIndex<languageCount; languageIndex++) {
          Language language = m_LanguageList.get(languageIndex);
          String key = language.code + "_rank";
          ed.putInt(key, languageIndex);
        }
        ed.commit();

        m_Adapter.notifyDataSetChanged();
      }
    });

    // During dragging the list is reordered live but nothing is saved until drop.
    m_LanguageListview.setDragListener(new UIDragSortListView.DragListener() {
      public boolean drag(int from, int to) {
        Language languageFrom = m_LanguageList.get(from);
        m_LanguageList.remove(from);
        m_LanguageList.add(to, languageFrom);
        m_Adapter.notifyDataSetChanged();
        return true;
      }
    });
    m_LanguageListview.setAdapter(m_Adapter);

    // Must run after setAdapter because listLanguages calls notifyDataSetChanged on m_Adapter.
    listLanguages();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Fills rows from the shared language list; installed state decides text color, button
   * visibility and checkbox state.
   */
  private class LanguagesAdapter extends ArrayAdapter<Language> {

    private ArrayList<Language> m_Languages;

    public LanguagesAdapter(Context context, int textViewResourceId,
        ArrayList<Language> languages) {
      super(context, textViewResourceId, languages);
      this.m_Languages = languages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;
      // A recycled row is reused, so every widget state is set explicitly for both installed and
      // missing cases.
      if (v == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(R.layout.language_row_view, null);
      }
      try {
        Language language = m_Languages.get(position);
        if (language != null) {
          TextView tv = (TextView) v.findViewById(R.id.language_name);
          if (tv != null) {
            tv.setText(language.name);
            if (language.isInstalled) {
              tv.setTextColor(Color.WHITE);
            } else {
              tv.setTextColor(Color.GRAY);
            }
          }
          Button btn = (Button) v.findViewById(R.id.language_download);
          if (btn != null) {
            // Tags store the position that languageDownloadClick and languageEnableClick read
            // back.
            btn.setTag(position);
            if (language.isInstalled) {
              btn.setVisibility(Button.INVISIBLE);
            } else {
              btn.setVisibility(Button.VISIBLE);
            }
          }
          CheckBox cb = (CheckBox) v.findViewById(R.id.language_enable);
          if (cb != null) {
            cb.setTag(position);
            if (language.isInstalled) {
              cb.setEnabled(true);
              cb.setChecked(language.isEnabled);
            }
            else {
              // A language that is not installed is forced off, and its saved enable flag is
              // cleared so the preference matches the row.
              if (language.isEnabled) {
                language.isEnabled = false;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LanguagesManager.this);
                SharedPreferences.Editor ed = sp.edit();
                String langEnable = language.code + "_enable";
                ed.putBoolean(langEnable, language.isEnabled);
                ed.commit();
              }
              cb.setEnabled(false);
              cb.setChecked(false);
            }
          }
          tv = (TextView) v.findViewById(R.id.language_installed);
          if (tv != null) {
            if (language.isInstalled) {
              tv.setText("Installed");
            }
            else {
              tv.setText("");
            }
          }
        }
      } catch (Exception e) {
      }
      return v;
    }
  }

}
