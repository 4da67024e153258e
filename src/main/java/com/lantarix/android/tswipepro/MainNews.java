/*
 * Shows a list of licence offers through a custom ArrayAdapter, each one a License record with id,
 * title, description, payment type, amount and link. onCreate fills the list with three offers and
 * wires two buttons. One button clears pending activation messages from the handler; the other
 * asks the enclosing ExTabActivity to switch to tab index 3. When a registration flag is set, rows
 * for the matching id show as purchased and their click flag is cleared.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.getjar.sdk.GetJarContext;
import com.getjar.sdk.GetJarPage;

import java.util.ArrayList;

public class MainNews extends Activity {
    private static final int MSG_ACTIVATE = 1;
    /**
     * The payment type picks the row text: type 1 shows "Buy Now" and hides the unit view, and
     * type 2 shows the amount.
     */
    private static final int PAYMENT_TYPE_PAYPAL = 1;
    private static final int PAYMENT_TYPE_GETJAR = 2;
    
    static final String TAG = "com.lantarix.android.tswipepro.MainLicense";
    
    /**
     * The adapter reads these flags; when one is set, rows with the matching licence id show as
     * purchased.
     */
    private boolean m_blRegistered = false;
    private boolean m_blThaiHandwritingRecognition = false;
    
    private static String m_GetJarToken = "YOUR_GETJAR_APP_KEY";
    private static GetJarContext m_GetJarContext = null;
    private static GetJarPage m_GetJarPage = null;
    private static GetJarReceiver m_GetJarReceiver = null;    
    	       
    private AlertDialog m_LicenseWarningDialog = null;
 
    /**
     * One offer row. addLicense sets clickEnable true, and getView clears it once the row shows as
     * purchased.
     */
    private static class License {
    	public boolean clickEnable;
    	public String id;
    	public String name;
    	public String description;
    	public int    paymentType;
    	public int    amount;
    	public String url;
    }
 
    /**
     * The adapter keeps this same list reference, so adding to it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<License> m_LicenseList = new ArrayList<License>();
    private ListView m_LicenseListview;
    private AppsAdapter m_Adapter;
    
    private class AppsAdapter extends ArrayAdapter<License> {
    	private ArrayList<License> m_LicenseList;
    	public AppsAdapter(Context context, int textViewResourceId, ArrayList<License> items) {
			super(context, textViewResourceId, items);
			this.m_LicenseList = items;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.main_license_row_view, null);
			}
			try {
				final License license = m_LicenseList.get(position);
				if (license != null) {
					Global.setText(v, R.id.license_name, license.name);
					Global.setText(v, R.id.license_description, license.description);
					if (license.paymentType == PAYMENT_TYPE_PAYPAL) {
						Global.setText(v, R.id.license_amount, "Buy Now");
						Global.setGone(v, R.id.license_unit);
					}
					else if (license.paymentType == PAYMENT_TYPE_GETJAR) {
						Global.setText(v, R.id.license_amount, Integer.toString(license.amount));
					}
					// Both "tswipe_pro" rows, one per payment type, match here, so one flag marks
					// both as purchased.
					if (m_blRegistered && license.id.equals("tswipe_pro")) {
						Global.setText(v, R.id.license_amount, "Purchased");
						Global.setColor(v, R.id.license_amount, Color.rgb(100, 160, 0));
						Global.setGone(v, R.id.license_unit);
						license.clickEnable = false;
					}
					else if (m_blThaiHandwritingRecognition && license.id.equals("th_handwriting_recognition")) {
						Global.setText(v, R.id.license_amount, "Purchased");
						Global.setColor(v, R.id.license_amount, Color.rgb(100, 160, 0));
						Global.setGone(v, R.id.license_unit);
						license.clickEnable = false;
					}
				}
			}
			catch (Exception ignore) {
			}
			return v;
		}
    }
    
    public void showShortToast(String msg) {
		Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    private void addLicense(String id, String name, String description, int paymentType, int amount, String url) {
    	License license = new License();
    	license.clickEnable = true;
    	license.id = id;
    	license.name = name;
    	license.description = description;
    	license.paymentType = paymentType;
    	license.amount = amount;
    	license.url = url;
    	m_LicenseList.add(license);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_news);

        Button btn = (Button)findViewById(R.id.main_license_activate);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           		// Drops any queued MSG_ACTIVATE messages from m_Handler.
           		m_Handler.removeMessages(MSG_ACTIVATE);
            }
        });
        
        btn = (Button)findViewById(R.id.main_license_wizard);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           		// The parent must be an ExTabActivity, or the cast fails. Index 3 is the fourth
           		// tab that parent added.
           		ExTabActivity activity = (ExTabActivity)getParent();
           		activity.setTab(3);
            }
        });        
        
        m_LicenseListview = (ListView)findViewById(R.id.main_license_license_list);
        m_Adapter = new AppsAdapter(this, R.layout.main_license_row_view, m_LicenseList);
        m_LicenseListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Positions at or past the list size are ignored.
				if (pos < m_LicenseList.size()) {
					final License license = m_LicenseList.get(pos);
					boolean clickEnable = license.clickEnable;
				}
			}
        });
        m_LicenseListview.setAdapter(m_Adapter);
        
        // The offers are added after setAdapter, so notifyDataSetChanged is needed before the list
        // shows them. The list height is adjusted only after the data is in place.
        addLicense("tswipe_pro", "Full version", "Purchase the license via paypal\nor Thai bank", PAYMENT_TYPE_PAYPAL, 0, "http://www.vendor.example/index.php?menu=how_to_buy");
        addLicense("tswipe_pro", "Full version", "Get it FREE with GetJar gold", PAYMENT_TYPE_GETJAR, 450, "http://www.getjar.com/tswipepro");
        addLicense("th_handwriting_recognition", "Thai Handwriting Recognition", "Get it FREE with GetJar gold", PAYMENT_TYPE_GETJAR, 150, "http://www.getjar.com/tswipepro");
        m_Adapter.notifyDataSetChanged();
        Global.setListViewMaxHeight(m_LicenseListview);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    Handler m_Handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		final int what = msg.what;
    	}
    };

    String m_Status;
}
