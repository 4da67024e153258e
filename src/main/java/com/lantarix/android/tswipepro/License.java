/*
 * Manages the app's registration state: it checks saved or bundled keys through Native, fetches
 * new keys from a remote activation endpoint by HTTP POST, and reports the outcome to a
 * LicenseListener. AsyncTasks do the network work and post message codes to m_Handler. The handler
 * then runs listener callbacks and dialogs on the thread that built this object. The default
 * SharedPreferences hold the shared state, "key", "th_handwriting_recognition" and "time", which
 * verifyKey reads and activate writes. Purchases go to a second endpoint, and unconfirmed ones of
 * one type are kept in files so that loadPurchase can send them again.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

class License {
	static final String TAG = "TSwipe.License";
	public static String SKU_LICENSE_EMAIL = "license.email";
	/**
	 * Message codes posted by verification and the background tasks; handleMessage maps codes 1 to
	 * 5 onto listener callbacks and codes 6 and 7 onto dialogs.
	 */
	static private final int MSG_REGISTERED = 1;
	static private final int MSG_ALREADY_REGISTERED = 2;
	static private final int MSG_TRIAL = 3;
	static private final int MSG_VERIFY_SUCCESSFUL = 4;
	static private final int MSG_VERIFY_FAILED = 5;
	static private final int MSG_SHOW_ACTIVATION_FAILED = 6;
	static private final int MSG_SHOW_LICENSE_WARNING = 7;
	private Context m_Context = null;
	private Activity m_Activity = null;
	private View m_View = null;
	private TelephonyManager m_TelephonyManager = null;
	/**
	 * The dialog shown most recently by any show method; the how-to-buy buttons dismiss it and
	 * clear this field before opening the browser.
	 */
	private AlertDialog m_WarningDialog = null;
	/**
	 * One toast is reused, so a new message replaces the text instead of queueing another toast.
	 */
	private Toast m_Toast = null;
	private LicenseListener m_LicenseListener = null;
	/**
	 * Set to true only when Native reports action 5 for a key; once it is true, verifyKey skips
	 * all checks and reports already registered.
	 */
	private boolean m_blRegistered = false;
	/**
	 * Mirrors the th_handwriting_recognition preference, which verifyKey loads and activate
	 * refreshes after each server exchange.
	 */
	private boolean m_blThaiHandwritingRecognition = false;
	/**
	 * Created during construction, so it uses the constructing thread's looper; background tasks
	 * post here so that callbacks and dialogs run on that thread rather than inside
	 * doInBackground.
	 */
	Handler m_Handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTERED:
				if (m_LicenseListener != null) {
					m_LicenseListener.onRegistered();
				}
				break;
			case MSG_ALREADY_REGISTERED:
				if (m_LicenseListener != null) {
					m_LicenseListener.onAlreadyRegistered();
				}
				break;
			case MSG_TRIAL:
				if (m_LicenseListener != null) {
					m_LicenseListener.onTrial();
				}
				break;
			case MSG_VERIFY_SUCCESSFUL:
				if (m_LicenseListener != null) {
					m_LicenseListener.onVerifySuccessful();
				}
				break;
			case MSG_VERIFY_FAILED:
				if (m_LicenseListener != null) {
					m_LicenseListener.onVerifyFailed();
				}
				break;
			case MSG_SHOW_ACTIVATION_FAILED:
				showActivationFailed();
				break;
			case MSG_SHOW_LICENSE_WARNING:
				showLicenseWarning();
				break;
			}
		}
	};
	/**
	 * Holds the arguments of the latest purchaseProduct call, and the submit task reads them
	 * later; a second call before that task runs overwrites the first call's values.
	 */
	private PurchaseInfo m_PurchaseInfo = new PurchaseInfo();
	
	/**
	 * Callbacks delivered through m_Handler; when the listener is null, codes 1 to 5 have no
	 * effect.
	 */
	public interface LicenseListener {
		void onRegistered();
		void onAlreadyRegistered();
		void onTrial();
		void onVerifySuccessful();
		void onVerifyFailed();
	}
	private class PurchaseInfo {
		public String type;
		public String productId;
		public long amount;
		public Date dt;
		public String transactionId;
	}
	
	/**
	 * The context is used for preferences, resources, toasts and dialogs. The dialogs take their
	 * window token from the activity or, failing that, from the view, so one of the two must be
	 * non-null before any dialog is shown.
	 */
	public License(Context context, Activity activity, View view, LicenseListener li) {
		m_Context = context;
		m_Activity = activity;
		m_View = view;
		m_TelephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
		m_LicenseListener = li;
		m_Toast = Toast.makeText(m_Context, "", Toast.LENGTH_SHORT);
	}

	public void showLongToast(String text) {
		m_Toast.setText(text);
		m_Toast.setDuration(Toast.LENGTH_LONG);
		m_Toast.show();
	}
	
	public boolean isRegistered() {
		return m_blRegistered;
	}

	public boolean hasThaiHandwritingRecognition() {
		return m_blThaiHandwritingRecognition;
	}
	
	/**
	 * Replaces the view whose window token the dialogs use when no activity was given.
	 */
	public void setView(View view) {
		m_View = view;
	}
	
	/**
	 * Reached through MSG_SHOW_ACTIVATION_FAILED after a failed exchange with the activation
	 * endpoint; it inflates the failure layout into a dialog.
	 */
	public void showActivationFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		View licenseView = inflater.inflate(R.layout.activation_failed, null);
		builder.setView(licenseView);
    	
		AlertDialog d = builder.create();
		Window window = d.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (m_Activity != null) {
			// The dialog window takes the host window's token and the attached-dialog type, so it
			// is layered over that host window.
			lp.token = m_Activity.getWindow().getDecorView().getWindowToken();
		} else {
			lp.token = m_View.getWindowToken();
		}
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		m_WarningDialog = d;
		d.show();
    }
	
	/**
	 * Posted by activate when a key from the server fails the native action check; the dialog
	 * setup matches showActivationFailed, and it adds a button that opens the purchase page.
	 */
	public void showLicenseWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		View licenseView = inflater.inflate(R.layout.license_warning, null);
		builder.setView(licenseView);
    	
		Button b;
    	
		b = (Button) licenseView.findViewById(R.id.how_to_buy);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_WarningDialog != null) {
					m_WarningDialog.dismiss();
					m_WarningDialog = null;
				}
				
				String url = "http://www.vendor-site.example/index.php?menu=how_to_buy";
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				// NEW_TASK is required because m_Context need not be an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Context.startActivity(i);
			}
		});
    	
		AlertDialog d = builder.create();
		Window window = d.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (m_Activity != null) {
			lp.token = m_Activity.getWindow().getDecorView().getWindowToken();
		} else {
			lp.token = m_View.getWindowToken();
		}
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		m_WarningDialog = d;
		d.show();
    }
	
	/**
	 * Same as showLicenseWarning, but it inflates the expired layout.
	 */
	public void showLicenseExpired() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		View licenseView = inflater.inflate(R.layout.license_expired, null);
		builder.setView(licenseView);
    	
		Button b;
    	
		b = (Button) licenseView.findViewById(R.id.how_to_buy);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_WarningDialog != null) {
					m_WarningDialog.dismiss();
					m_WarningDialog = null;
				}
				
				String url = "http://www.vendor-site.example/index.php?menu=how_to_buy";
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_Context.startActivity(i);
			}
		});
    	
		AlertDialog d = builder.create();
		Window window = d.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (m_Activity != null) {
			lp.token = m_Activity.getWindow().getDecorView().getWindowToken();
		} else {
			lp.token = m_View.getWindowToken();
		}
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		m_WarningDialog = d;
		d.show();
    }
	
	/**
	 * Runs on the caller's thread. It first checks the saved key, then each bundled Base64 entry
	 * decoded by Native, and stores the first entry that yields action 5. It posts MSG_REGISTERED
	 * or MSG_TRIAL and returns true only when registered. For example, with an empty saved key and
	 * three bundled entries where the second passes, the loop stops at i = 1 and saves that entry.
	 */
	public boolean verifyKey() {
		if (m_blRegistered == false) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_Context);
        	String key = sp.getString("key", "");
        	// Loaded before the key check, so the flag reflects the last server reply even when no
        	// key passes.
        	m_blThaiHandwritingRecognition = sp.getBoolean("th_handwriting_recognition", false);
        	Native.regVerifyKey(m_Context, Build.VERSION.SDK_INT, Build.MODEL, key);
        	if (Native.regGetAction() == 5) {
    			m_blRegistered = true;
    			m_Handler.sendMessage(m_Handler.obtainMessage(MSG_REGISTERED));
			} else {
				// Fall back to the keys bundled in the resources
    	        String[] base64Strings = m_Context.getResources().getStringArray(R.array.base64);
    	        int base64Count = Array.getLength(base64Strings);
    	        int i;
    	        for (i = 0; i < base64Count; i++) {
    	            String key1 = Native.enBase64Decode(base64Strings[i]);
    	            // Entries that Native cannot decode come back null and are skipped.
    	            if (key1 != null) {
    		        	Native.regVerifyKey(m_Context, Build.VERSION.SDK_INT, Build.MODEL, key1);
    		        	if (Native.regGetAction() == 5) {
    		    			m_blRegistered = true;
    			        	SharedPreferences.Editor ed = sp.edit();
    			        	ed.putString("key", key1);
    			        	// Saving the bundled key lets the next verifyKey call pass on its
    			        	// first check.
    			        	ed.commit();
   	        				m_Handler.sendMessage(m_Handler.obtainMessage(MSG_REGISTERED));
    		        		return true;
    		        	}
    	            }
    	        }
    	        m_Handler.sendMessage(m_Handler.obtainMessage(MSG_TRIAL));
    	        return false;
			}
		} else {
			// Already registered: the method posts this code and returns true below.
			m_Handler.sendMessage(m_Handler.obtainMessage(MSG_ALREADY_REGISTERED));
		}
		return true;
    }
	
    /**
     * Asks the server in verify mode, silently, and compares the returned key with the saved one.
     * Equal keys post MSG_VERIFY_SUCCESSFUL and different ones post MSG_VERIFY_FAILED. A null key
     * posts nothing. Registration state is left unchanged.
     */
    private class verifyActivationTask extends AsyncTask<Void, Void, Void> {
        public verifyActivationTask() {
        }
        @Override
        protected Void doInBackground(Void... params) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_Context);
        	String oldKey = sp.getString("key", "");
        	String key = getActivationKey(true, true);
        	if (key != null) {
        		if (oldKey.equals(key) ) {
        			m_Handler.sendMessage(m_Handler.obtainMessage(MSG_VERIFY_SUCCESSFUL));
        		} else {
        			m_Handler.sendMessage(m_Handler.obtainMessage(MSG_VERIFY_FAILED));
        		}
        	}
            return null;
        }
    }
    /**
     * Returns at once; the result arrives later through the listener.
     */
    public void verifyActivation() {
		verifyActivationTask task = new verifyActivationTask();
        task.execute(new Void[0]);  
    }
	
    /**
     * Runs a non-silent activation, then posts MSG_REGISTERED or MSG_TRIAL based on
     * m_blRegistered, which may already have been true before this run.
     */
    private class activateTask extends AsyncTask<Void, Void, Void> {
        public activateTask() {
        }
        @Override
        protected Void doInBackground(Void... params) {
        	activate(false, false);
            if (m_blRegistered) {
            	m_Handler.sendMessage(m_Handler.obtainMessage(MSG_REGISTERED));
            } else {
            	m_Handler.sendMessage(m_Handler.obtainMessage(MSG_TRIAL));
            }
            return null;
        }
    }
    public void activate() {
		activateTask task = new activateTask();
        task.execute(new Void[0]);
    }

    /**
     * Same as activateTask, but silent, so a network failure or a rejected key shows no toast or
     * dialog.
     */
    private class silentActivateTask extends AsyncTask<Void, Void, Void> {
        public silentActivateTask() {
        }
        @Override
        protected Void doInBackground(Void... params) {
        	activate(true, false);
            if (m_blRegistered) {
            	m_Handler.sendMessage(m_Handler.obtainMessage(MSG_REGISTERED));
            } else {
            	m_Handler.sendMessage(m_Handler.obtainMessage(MSG_TRIAL));
            }
            return null;
        }
    }
    public void silentActivate() {
    	silentActivateTask task = new silentActivateTask();
        task.execute(new Void[0]);  
    }

    /**
     * Returns the name of the first account whose type equals com.google, ignoring case. It
     * returns an empty string when there is no such account, below API 5, or on any reflection
     * error. Reflection avoids a direct link to AccountManager, which exists only from API 5.
     */
    public String getFirstAccount() {
        String account = "";
        if (Build.VERSION.SDK_INT >= 5) {
			try {
				Class CAccountManager = Class
						.forName("android.accounts.AccountManager");
				Method get = CAccountManager.getMethod("get", Context.class);
				Method getAccounts = CAccountManager
						.getMethod("getAccounts");
				Object oAccountManager = get.invoke(CAccountManager,
						m_Context);
				Object[] oAccounts = (Object[]) getAccounts
						.invoke(oAccountManager);
				Class CAccount = Class.forName("android.accounts.Account");
				Field fName = CAccount.getField("name");
				Field fType = CAccount.getField("type");

				for (int i = 0; i < oAccounts.length; i++) {
					String name = fName.get(oAccounts[i]).toString();
					String type = fType.get(oAccounts[i]).toString();
					if (type.compareToIgnoreCase("com.google") == 0) {
						account = name;
						break;
					}
				}
			} catch (Exception e) {
				Log.e("TSwipe", e.toString());
			}
        }
        return account;
    }
    
    /**
     * Lists every account as its name followed by a semicolon, prefixed with + for com.google
     * accounts and - for others. For example, account a of type com.google and account b of
     * another type give "+a;-b;". An exception keeps whatever was built before it.
     */
    private String getAccountsParam() {
    	String param = "";
        if (Build.VERSION.SDK_INT >= 5) {
			try {
				Class CAccountManager = Class
						.forName("android.accounts.AccountManager");
				Method get = CAccountManager.getMethod("get", Context.class);
				Method getAccounts = CAccountManager
						.getMethod("getAccounts");
				Object oAccountManager = get.invoke(CAccountManager,
						m_Context);
				Object[] oAccounts = (Object[]) getAccounts
						.invoke(oAccountManager);
				Class CAccount = Class.forName("android.accounts.Account");
				Field fName = CAccount.getField("name");
				Field fType = CAccount.getField("type");

				for (int i = 0; i < oAccounts.length; i++) {
					String name = fName.get(oAccounts[i]).toString();
					String type = fType.get(oAccounts[i]).toString();
					if (type.compareToIgnoreCase("com.google") == 0) {
						param += "+" + name + ";";
					} else {
						param += "-" + name + ";";
					}
				}
			} catch (Exception e) {
				
			}
        }
        return param;
    }
    
    /**
     * Posts device id, model, version code, account list and, in verify mode, verify=1, then
     * parses the XML reply. It returns the key when the status is success, and null otherwise. On
     * success it also stores or clears the handwriting flag. Unless silent, an unexpected status
     * or any exception shows a toast and posts MSG_SHOW_ACTIVATION_FAILED, while a plain failure
     * status stays quiet.
     */
    private String getActivationKey(boolean silentMode, boolean verifyMode) {
    	String key = null;
        String device_id;
        
        try {
            device_id = m_TelephonyManager.getDeviceId();
            if (device_id == null) {
            	// A device that reports no id is sent as an empty string.
            	device_id = "";
            }

            DefaultHttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://www.vendor-site.example/activate.php");
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(2);
            
            if (verifyMode) {
            	nvps.add(new BasicNameValuePair("verify", "1"));
            }
            
            try {
	            PackageManager packageManager = m_Context.getPackageManager();
	            PackageInfo info = packageManager.getPackageInfo(
	            		m_Context.getPackageName(), 0);
	            nvps.add(new BasicNameValuePair("version_code", Integer.toString(info.versionCode)));
            } catch (PackageManager.NameNotFoundException e) {
	            // Version 0 is sent when the package lookup fails, so the request still goes out.
	            nvps.add(new BasicNameValuePair("version_code", "0"));
            }

	    	nvps.add(new BasicNameValuePair("device_id", device_id));
	    	nvps.add(new BasicNameValuePair("model", Build.MODEL));
	    	nvps.add(new BasicNameValuePair("accounts", getAccountsParam()));
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
            httppost.setEntity(p_entity);

            HttpResponse response = client.execute(httppost);
            HttpEntity responseEntity = response.getEntity();
            
            RegisterXml registerXml = new RegisterXml();
            // Parse errors are ignored here; if getStatus then returns null, the equals call below
            // throws and the outer catch handles it like a network failure.
            try {
            	registerXml.parseXML(responseEntity.getContent());
            } catch (Exception e) {
            }
            
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_Context);
			String status = registerXml.getStatus();
			if (status.equals("success")) {
				SharedPreferences.Editor ed = sp.edit();
				if (registerXml.hasThaiHandwritingRecognition()) {
					ed.putBoolean("th_handwriting_recognition", true);
				} else {
					ed.remove("th_handwriting_recognition");
				}
				ed.commit();
				key = registerXml.getKey();
			} else {
				if (!silentMode) {
					if (status.equals("failure") == false) {
						showLongToast("Could not communicate with license server.");
						m_Handler.sendMessage(m_Handler.obtainMessage(MSG_SHOW_ACTIVATION_FAILED));
					}
				}
			}
        } catch (Exception e) {
			if (!silentMode) {
				showLongToast("Could not communicate with license server.");
				m_Handler.sendMessage(m_Handler.obtainMessage(MSG_SHOW_ACTIVATION_FAILED));
			}
        }
        return key;
    }
    
    /**
     * Fetches a key, syncs the handwriting flag from preferences, then verifies the key with
     * Native. Action 5 marks the app registered and saves the key and a timestamp. Any other
     * action shows the license warning unless silent. A null key, or regVerifyKey returning false,
     * changes nothing.
     */
    private void activate(boolean silentMode, boolean verifyMode) {
    	String key;

    	key = getActivationKey(silentMode, verifyMode);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m_Context);
    	boolean thaiHandwritingRecognition = sp.getBoolean("th_handwriting_recognition", false);
		if (m_blThaiHandwritingRecognition != thaiHandwritingRecognition) {
			m_blThaiHandwritingRecognition = thaiHandwritingRecognition;
			// A change in the handwriting flag forces silent mode, so this run shows no warning
			// dialog.
			silentMode = true;
		}
		
		if (key != null) {
        	if (Native.regVerifyKey(m_Context, Build.VERSION.SDK_INT, Build.MODEL, key)) {
    			if (Native.regGetAction() == 5) {
    				m_blRegistered = true;
		        	SharedPreferences.Editor ed = sp.edit();
		        	ed.putString("key", key);
		        	// Milliseconds since the epoch at which this activation succeeded.
		        	ed.putLong("time", (new Date()).getTime());
		        	ed.commit();
    			} else {
    				if (!silentMode)
        				m_Handler.sendMessage(m_Handler.obtainMessage(MSG_SHOW_LICENSE_WARNING));
    			}
    		}
		}
    }
    
	/**
	 * Sends the purchase in m_PurchaseInfo to the purchase endpoint. On a successful reply it
	 * starts activation, otherwise nothing more happens beyond logging errors. Saving and removing
	 * the record file happen only for the one type string checked below: it is saved when
	 * unconfirmed and deleted when confirmed.
	 */
	private class purchaseSubmitTask extends AsyncTask<Void, Void, Void> {
        public purchaseSubmitTask() {
        }
        @Override
        protected Void doInBackground(Void... params) {
	        try {
	            TelephonyManager telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
	            telephonyManager.getDeviceId();

	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost("http://www.vendor-site.example/purchase.php");

	            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>(2);
	            
	            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            
	            nvps.add(new BasicNameValuePair("purchase_type", m_PurchaseInfo.type));
	            nvps.add(new BasicNameValuePair("model", Build.MODEL));
	            nvps.add(new BasicNameValuePair("email", getFirstAccount()));
	            nvps.add(new BasicNameValuePair("product_id", m_PurchaseInfo.productId));
	            // dt must be non-null; otherwise format throws, and the outer catch only logs the
	            // error.
	            nvps.add(new BasicNameValuePair("product_dt", dateFormat.format(m_PurchaseInfo.dt)));
	            nvps.add(new BasicNameValuePair("product_amount", Long.toString(m_PurchaseInfo.amount)));
	            nvps.add(new BasicNameValuePair("product_tid", m_PurchaseInfo.transactionId));
	            
	            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
	            httppost.setEntity(p_entity);

	            // Execute HTTP Post Request
	            HttpResponse response = client.execute(httppost);
	            HttpEntity responseEntity = response.getEntity();
	            
	            PurchaseXml purchaseXml = new PurchaseXml();
	            try {
	            	purchaseXml.parseXML(responseEntity.getContent());
	            } catch (Exception e) {
	            }
	            
	            if (purchaseXml.isSuccess(m_PurchaseInfo.productId)) {
		            if (m_PurchaseInfo.type.equals("getjar")) {
		            	removePurchase(m_PurchaseInfo.type, m_PurchaseInfo.productId);
		            }
	            	// Starts a separate activateTask instead of activating inside this task.
	            	activate();
	            } else {
		            if (m_PurchaseInfo.type.equals("getjar")) {
		            	savePurchase(m_PurchaseInfo.type, m_PurchaseInfo.productId, m_PurchaseInfo.amount, m_PurchaseInfo.transactionId);
		            }
	            }
	        } catch (Exception e) {
	        	Log.e(TAG, e.toString());
	        }

	        return null;
        }
    }
	
	/**
	 * Copies the arguments into the shared m_PurchaseInfo and submits them on a background task;
	 * the caller sees the outcome only through activation callbacks or the saved record.
	 */
	public void purchaseProduct(String type, String productId, long amount, Date dt, String transactionId) {
		m_PurchaseInfo.type = type;
		m_PurchaseInfo.productId = productId;
		m_PurchaseInfo.amount = amount;
		m_PurchaseInfo.dt = dt;
		m_PurchaseInfo.transactionId = transactionId;
		purchaseSubmitTask task = new purchaseSubmitTask();
        task.execute(new Void[0]);
	}
    
    /**
     * Writes the amount and the transaction id as two newline-ended lines to a file named
     * type_productId in the app's purchases directory, replacing any earlier file. Errors, such as
     * a missing directory, are ignored.
     */
    private void savePurchase(String type, String productId, long amount, String transactionId) {
    	try {
    		String purchaseFilePath = "/data/data/com.lantarix.android.tswipepro/purchases/" + type + "_" + productId;
    		File fPurchase = new File(purchaseFilePath);
    		if (fPurchase.isFile()) {
    			fPurchase.delete();
    		}
    		FileOutputStream fos = new FileOutputStream(fPurchase);
    		fos.write((amount + "\n").getBytes());
    		fos.write((transactionId + "\n").getBytes());
    		fos.close();
    	} catch (Exception e) {
    		
        }
    }
    
    /**
     * Deletes the record for this type and product if one exists; errors are ignored.
     */
    private void removePurchase(String type, String productId) {
    	try {
    		String purchaseFilePath = "/data/data/com.lantarix.android.tswipepro/purchases/" + type + "_" + productId;
		    File fPurchase = new File(purchaseFilePath);
		    if (fPurchase.isFile()) {
		    	fPurchase.delete();
		    }
        } catch (Exception e) {
        }
    }
    
    /**
     * If the record exists and both lines are present, it resubmits the purchase with today's
     * date. The amount is parsed by Global.getIntValue with 0 as its default. For example, a file
     * containing "30\nTX1\n" resubmits amount 30 with transaction id TX1.
     */
    public boolean loadPurchase(String type, String productId) {
    	try {
	        String purchaseFilePath = "/data/data/com.lantarix.android.tswipepro/purchases/" + type + "_" + productId;
    		File fPurchase = new File(purchaseFilePath);
    		if (fPurchase.isFile()) {
	    		FileInputStream fis = new FileInputStream(fPurchase);
	    		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	    		BufferedReader br = new BufferedReader(isr);
	    		String amount = br.readLine();
	    		String transactionId = br.readLine();
	    		if (amount != null && transactionId != null) {
	    			purchaseProduct(type, productId, Global.getIntValue(amount, 0), new Date(), transactionId);
	    		}
	    		br.close();
	    		// Returns true even when a line was missing and nothing was resubmitted.
	    		return true;
    		}
        } catch (IOException e) {	
        } catch (Exception e) {
        }
		return false;
    }
}
