/*
 * Runs the license screen: it shows the registration state, app version, device model, first
 * account and device ID, and builds a tappable list of purchase rows. onCreate creates the License
 * and InAppManager, binds the in-app manager, and only then adds the rows, because the rows' click
 * handler uses the in-app manager. Once bound, onInAppBound starts an inventory check; verified
 * purchases reach License.purchaseProduct through the in-app callbacks. When License reports
 * onRegistered, setRegistered restyles the status and every matching row in m_FeatureList, which
 * is the state the row handlers and callbacks share.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantarix.android.tswipepro.iab.Inventory;
import com.lantarix.android.tswipepro.iab.Purchase;

import java.util.ArrayList;
import java.util.Date;

public class MainLicense extends Activity implements
		InAppManager.OnInAppListener, License.LicenseListener {
    static final String TAG = "com.lantarix.android.tswipepro.MainLicense";

    /**
     * Row kinds: the Google Play and PayPal rows show "Buy Now", while a GETJAR row shows its
     * numeric amount; only the first two react to taps.
     */
    private final static int PAYMENT_TYPE_GOOGLE_PLAY = 1;
    private final static int PAYMENT_TYPE_PAYPAL = 2;
    private final static int PAYMENT_TYPE_GETJAR = 3;

    String m_Status;
	
	public void showShortToast(String text) {
		Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Marks the screen as registered, and is safe to call at any time because each step first
	 * checks the License state; rows that are switched to "Purchased" lose their tap action
	 * through clickEnable.
	 */
	protected void setRegistered() {
		
		if (m_License.isRegistered()) {
			TextView status = (TextView)findViewById(R.id.main_license_status);
			status.setText("Registered");
			status.setTextColor(Color.rgb(100, 160, 0));
			
			Button btn_activate = (Button)findViewById(R.id.main_license_activate);
			btn_activate.setVisibility(View.GONE);		
		}
		
		int n_feature = m_FeatureList.size();
		for (int i = 0; i < n_feature; i++) {
			Feature feature = m_FeatureList.get(i);
			
			// Both rows added in onCreate use the id "tswipe_pro", so once registered, the Google
			// Play row and the PayPal row both read "Purchased".
			if (m_License.isRegistered() && feature.id.equals("tswipe_pro")) {
				Global.setText(feature.view, R.id.license_amount, "Purchased");
				Global.setColor(feature.view, R.id.license_amount, Color.rgb(100, 160, 0));
				Global.setGone(feature.view, R.id.license_unit);
				feature.clickEnable = false;
			}
			else if (m_License.hasThaiHandwritingRecognition() && feature.id.equals("th_handwriting_recognition")) {
				Global.setText(feature.view, R.id.license_amount, "Purchased");
				Global.setColor(feature.view, R.id.license_amount, Color.rgb(100, 160, 0));
				Global.setGone(feature.view, R.id.license_unit);
				feature.clickEnable = false;
			}	
		}
	}
	
	
	/**
	 * One purchase row: view is its inflated layout, and clickEnable gates the click handler so
	 * that owned items ignore taps.
	 */
	private class Feature {
		public String id;
		public String name;
		public int color;
		public View view;
		public int paymentType;
		public int amount;
		public String url;
		public boolean clickEnable;
	}
	
	/**
	 * Rows are kept in the order they appear on screen; its size before an insert decides whether
	 * a separator is drawn.
	 */
	private ArrayList<Feature> m_FeatureList = new ArrayList<Feature>(); 

	/**
	 * Resets every row to black, so that at most one row carries the pressed highlight.
	 */
	protected void removeHighlight() {
		int n_feature = m_FeatureList.size();
		for (int i = 0; i < n_feature; i++) {
			Feature feature = m_FeatureList.get(i);
			feature.view.setBackgroundColor(Color.BLACK);			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Inflates a row and appends it to R.id.licenseList, with a separator before every row except
	 * the first. The size check runs before the add: the first call sees size 0 and adds no
	 * separator, and the second sees size 1 and adds a separator, then the row.
	 */
	private void addFeature(String id, String name, String desc, int color, int paymentType, int amount, String url) {
		Feature feature = new Feature();
        feature.clickEnable = true;
		feature.id = id;
		feature.name = name;
		feature.color = color;
		feature.paymentType = paymentType;
		feature.amount = amount;
		feature.url = url;
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout list = (LinearLayout)findViewById(R.id.licenseList);
    	
		if (m_FeatureList.size() > 0) {
			View separator = inflater.inflate(R.layout.main_license_separator, null);
			list.addView(separator);
		}
		
		View row = inflater.inflate(R.layout.main_license_row_view, null);
		Global.setText(row, R.id.license_name, feature.name);
		Global.setColor(row, R.id.license_name, feature.color);
        if ((feature.paymentType == PAYMENT_TYPE_GOOGLE_PLAY) || (feature.paymentType == PAYMENT_TYPE_PAYPAL)) {
            Global.setText(row, R.id.license_amount, "Buy Now");
            Global.setGone(row, R.id.license_unit);
        } else if (feature.paymentType == PAYMENT_TYPE_GETJAR) {
			Global.setText(row, R.id.license_amount, Integer.toString(feature.amount));
		}
		list.addView(row);
		feature.view = row;
		m_FeatureList.add(feature);
		// The tag lets the click handler recover this Feature from the clicked view.
		row.setTag(feature);

		// Highlight the touched row while it is pressed
		row.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				final int action = motionEvent.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
	                case MotionEvent.ACTION_DOWN:
	                	removeHighlight();
	                	view.setBackgroundColor(Color.rgb(50, 100, 150));
	                    break;
	                case MotionEvent.ACTION_UP:
	            	    removeHighlight();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                   break;
				}
				// Returning false leaves the event unconsumed, so the row still receives its
				// normal click and onClick fires.
				return false;
			}
		});
		
		row.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Feature feature = (Feature)v.getTag();
                // Rows marked as purchased by setRegistered or onInAppOwned stop here.
                if (feature.clickEnable == false) return;


                if (feature.paymentType == PAYMENT_TYPE_GOOGLE_PLAY) {
                    // Whatever the row's id, the Google Play path always buys
                    // License.SKU_LICENSE_EMAIL.
                    m_InAppManager.purchaseItem(MainLicense.this, License.SKU_LICENSE_EMAIL);

                } else if (feature.paymentType == PAYMENT_TYPE_PAYPAL) {
					// Opens the row's url with ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK starts the
					// viewer in its own task.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(feature.url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
                }
			}
		});
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_license);

    	PackageManager pm = super.getApplication().getPackageManager();
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	
    	m_License = new License(this.getApplication(), this, null, this);
    	m_License.verifyKey();
    	
    	m_InAppManager = new InAppManager(this);
    	// The listener is set before bind() so that onInAppBound, and with it the inventory check,
    	// reaches this activity.
    	m_InAppManager.setOnInAppListener(this);
    	m_InAppManager.bind();
    	
    	String email = m_License.getFirstAccount();
    	// An empty account string is shown as "Not found".
    	if (email.length() <= 0) {
    		email = "Not found";
    	}

    	// getDeviceId can return null, for example on devices without telephony, so it is replaced
    	// for display.
    	String deviceId = tm.getDeviceId();
    	if (deviceId == null) {
    		deviceId = "Not found";
    	}
    	
    	String sVersion = "";
    	try {
    		PackageInfo packageInfo = pm.getPackageInfo(this.getApplication().getPackageName(), 0);
    		// For example, versionName "1.2" with versionCode 5 gives "1.2 (release 5)" followed
    		// by the model on a new line; if the lookup throws, sVersion stays empty and the label
    		// reads "Version: ".
    		sVersion = packageInfo.versionName + " (release " + packageInfo.versionCode + ")";
    		sVersion += "\nModel: " + Build.MODEL;
    	} catch (NameNotFoundException e) {
    	}

    	TextView version = (TextView)findViewById(R.id.main_license_version);
    	version.setText("Version: " + sVersion);	

    	TextView txt_email = (TextView)findViewById(R.id.main_license_email);
    	txt_email.setText("Email: " + email);	

    	TextView txt_deviceId = (TextView)findViewById(R.id.main_license_device_id);
    	txt_deviceId.setText("Device ID: " + deviceId);

    	Button btn_activate = (Button)findViewById(R.id.main_license_activate);
    	btn_activate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_License.activate();
			}
		});


        Button btn_close = (Button) findViewById(R.id.main_license_close);
                btn_close.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        MainLicense.this.finish();
                    }
                });

        // Both rows share the id "tswipe_pro" and differ only in payment type; this call order
        // sets their on-screen order.
        addFeature("tswipe_pro", "Buy full version via Google Play", "Purchase the license via paypal\nor Thai bank", 0xFFFFFFFF, PAYMENT_TYPE_GOOGLE_PLAY, 0, "http://www.app-vendor.example/index.php?menu=how_to_buy");
		addFeature("tswipe_pro", "Buy full version via Thai bank or Paypal", "Purchase the license via paypal\nor Thai bank", 0xFFFFFFFF, PAYMENT_TYPE_PAYPAL, 0, "http://www.app-vendor.example/index.php?menu=how_to_buy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!m_InAppManager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();

        // Releases the binding made in onCreate.
        m_InAppManager.unbind();
    }

    private License m_License; 
    private InAppManager m_InAppManager;
    
    public License getLicense() {
    	return m_License;
    }

    /**
     * Inventory can only be queried once the in-app service is bound, so the check starts here.
     */
    public void onInAppBound() {
        m_InAppManager.checkInventory();
    }

    /**
     * Acts only on this SKU with purchase state 0 and a verified developer payload, and only while
     * the License is not yet registered. It then disables the Google Play "tswipe_pro" row and
     * records the purchase, using the purchase's own time and order id.
     */
    public void onInAppOwned(Purchase purchase) {
        if (purchase.getSku().equals(License.SKU_LICENSE_EMAIL) && purchase.getPurchaseState() == 0
                && m_InAppManager.verifyDeveloperPayload(purchase)) {
            if (m_License.isRegistered() == false) {
             	int n = m_FeatureList.size();
            	for (int i = 0; i < n; i++) {
            		Feature feature = m_FeatureList.get(i);
            		if (feature.paymentType == PAYMENT_TYPE_GOOGLE_PLAY) {
            			if (feature.id.equals("tswipe_pro")) {
            				feature.clickEnable = false;
            			}
            		}
            	}

                Date dt = new Date(purchase.getPurchaseTime());
                m_License.purchaseProduct("google_play", purchase.getSku(), 0L, dt, purchase.getOrderId());
            }
        }
    }

    /**
     * When the inventory holds no verified purchase of this SKU, the License still receives a
     * purchaseProduct call, stamped with the current time and the order id "transaction.init".
     */
    public void onInAppCheckInventoryFinished(Inventory inventory) {
        Purchase purchase = inventory.getPurchase(License.SKU_LICENSE_EMAIL);
        if (purchase == null || !m_InAppManager.verifyDeveloperPayload(purchase)) {
            m_License.purchaseProduct("google_play", License.SKU_LICENSE_EMAIL, 0L, new Date(), "transaction.init");
        }
    }

    public void onInAppConsumed(Purchase purchase) {
    }

    /**
     * Applies the same three checks as onInAppOwned, but records the purchase without checking
     * registration or disabling rows.
     */
    public void onInAppPurchased(Purchase purchase) {
        if (purchase.getSku().equals(License.SKU_LICENSE_EMAIL) && purchase.getPurchaseState() == 0
                && m_InAppManager.verifyDeveloperPayload(purchase)) {
            Date dt = new Date(purchase.getPurchaseTime());
            m_License.purchaseProduct("google_play", purchase.getSku(), 0L, dt, purchase.getOrderId());
        }
    }

	/**
	 * License listener callback that refreshes the screen once registration succeeds; the
	 * remaining callbacks leave the UI unchanged.
	 */
	public void onRegistered() {
		setRegistered();
	}

	public void onAlreadyRegistered() {
	}

	public void onTrial() {
	}

	public void onVerifySuccessful() {
	}

	public void onVerifyFailed() {
	}
}
