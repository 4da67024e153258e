/*
 * Wraps an IabHelper billing helper so callers can bind, query owned items, buy, subscribe and
 * consume through one object whose results come back on a single OnInAppListener. bind() creates
 * the helper and starts asynchronous setup. Only a successful setup sets m_IabBound, and
 * checkInventory, consumeItem, purchaseItem and subscriptionItem do nothing until then. Purchases
 * carry a payload built from the first "com.google" account name, and verifyDeveloperPayload
 * recomputes it from the device accounts, so inventory and purchase results are passed on only
 * when it matches. Hosting activities must forward activity results through handleActivityResult
 * and call unbind when done.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lantarix.android.tswipepro.iab.IabHelper;
import com.lantarix.android.tswipepro.iab.IabResult;
import com.lantarix.android.tswipepro.iab.Inventory;
import com.lantarix.android.tswipepro.iab.Purchase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InAppManager {
	// Debug tag, for logging
    private static final String TAG 		= "tswipepro.InAppManager";
	
    // IAB trans
    private static final int REQUEST_CODE	= 10001;

    // Encoded public key, decoded with decrypt()
    private static final String m_PublicKey = "3236363D36153E313D18140E1714163846084F3D3E2E3A393E3E303C3E2E473E3236363D3C18343C3E2E3A3E084E33541105133C474F4E0808110649394C27052727072C50301C093E1639053C09191C2E0507504A5449123D16501D483106342C4F270B4E26070E1532124E4C26484F4E3D111B3E3525161D143116261007331B172D2F4B1D063E183B353C0D300E4F3009064E0E291732491C3D142F0F3205320C0B3E470E3D4F191B3B274B281129183A3B154A313B354C10361D4930351D2813540636473E142C11290B14360E4D2D4A331E473910393A2B4B0A0A49262813263726181B4F260B0C060D114B25181318542E064B1D4F4B490C113E3E38123932383735192E1608353A35381A371A2B4C152D0A18344B050A0B371B2D484939301B2C4A1C2A2D131A0D13072D2C151A0B19351C0A2B160C100813480614344A100F25061D2E33121225270A10281D46123D0F482A1C2E4948474D4A10503B1014493C4F2A4C471338491B05081B16082B4C50163B3E472C2C1915093526141308363B3E2E3E3D";
        
    // The helper object
    private IabHelper 		m_IabHelper;
    /**
     * Set only by a successful setup callback and cleared by unbind; it gates every billing call.
     */
    private boolean	  		m_IabBound		= false;
    private Context			m_Context		= null;
    
    /**
     * May be null; every callback checks it first, so results arriving with no listener are
     * dropped.
     */
    private OnInAppListener	m_OnInAppListener = null;
    
	public InAppManager(Context context){
		this.m_Context = context;
	}
  
    /**
     * Invoked from the helper listeners below; during an inventory check, onInAppOwned fires once
     * per verified purchase before onInAppCheckInventoryFinished.
     */
    public interface OnInAppListener {
		public void onInAppOwned(final Purchase purchase); 
		public void onInAppPurchased(final Purchase purchase); 
		public void onInAppCheckInventoryFinished(final Inventory inventory);
		public void onInAppConsumed(final Purchase purchase);
		public void onInAppBound();
	}
    
    public static final String NOKIA_NIAP = "com.nokia.payment.iapenabler";
    /**
     * Static, so shared by all instances: the installed-package scan runs at most once per process
     * and later calls reuse isNokiaIAPInstalled.
     */
    private static boolean isNokiaIAPValueCached = false;
    private static boolean isNokiaIAPInstalled = false;
    
	/**
	 * Returns whether a package named NOKIA_NIAP is installed; when true, bind() creates no
	 * helper, so the manager never becomes bound.
	 */
	public boolean isNokiaNIAPAvailable() {
		
		if(!isNokiaIAPValueCached)
	    {
			PackageManager pm = m_Context.getPackageManager();
			List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
			
			// Marked cached before the scan, so whichever result it finds sticks for the rest of
			// the process.
			isNokiaIAPValueCached = true;
			for (PackageInfo packageInfo : packageInfos) {
				if (NOKIA_NIAP.equals(packageInfo.packageName))
				{
					Log.d(TAG, "Nokia IAP found");
					isNokiaIAPInstalled = true;
					return true;
				}
			}
			isNokiaIAPInstalled = false;
			return false;
	    }
		else
			return isNokiaIAPInstalled;		
	}
	
	/**
	 * Returns the name of the first account whose type equals "com.google" ignoring case. It
	 * returns an empty string when there is none, the API level is below 5, or reflection throws,
	 * and that empty result makes purchaseItem and subscriptionItem do nothing.
	 */
	private String getFirstAccount() {
		String account = "";
		if (Build.VERSION.SDK_INT >=5) {
			try {
				// AccountManager and Account are reached only by reflection: get(context) and
				// getAccounts() are invoked, and each account's public name and type fields are
				// read.
				Class<?> CAccountManager = Class.forName("android.accounts.AccountManager");
				Method get = CAccountManager.getMethod("get", Context.class);
				Method getAccounts = CAccountManager.getMethod("getAccounts");
				Object oAccountManager = get.invoke(CAccountManager, m_Context);
				Object oAccounts[] = (Object[]) getAccounts.invoke(oAccountManager);
				Class<?> CAccount = Class.forName("android.accounts.Account");
				Field fName = CAccount.getField("name");
				Field fType = CAccount.getField("type");
				for(int i = 0; i < oAccounts.length;i++) {
					String name = fName.get(oAccounts[i]).toString();
					if (fType.get(oAccounts[i]).toString().compareToIgnoreCase("com.google") == 0) {
						return name;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return account;
	}
	
	/**
	 * Turns a hex string into text two digits at a time: each pair is parsed as a number v and
	 * appended as the char v XOR 127, so 2n digits give n characters. The input must have even
	 * length and contain only hex digits, or substring or parseInt throws.
	 */
	public static String decrypt(String k) {
		String s = "";
		while (k.length() > 0) {
			int ptype = Integer.parseInt(k.substring(0, 2), 16);
			k = k.substring(2);
			// XOR with 127 flips the low seven bits, and applying it twice restores the value, so
			// the same step also encodes.
			int d = 127 ^ ptype;
			s = s + (char)d;
		}
		return s;
	}
	
	/**
	 * Accepts a purchase only if its payload equals, ignoring case, Digest.md5 of some
	 * "com.google" account name, the same value purchaseItem and subscriptionItem send. Unlike
	 * getFirstAccount it tries every matching account. Any exception, or an API level below 5,
	 * yields false.
	 */
	public boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		if (Build.VERSION.SDK_INT >=5) {
			try {
				Class<?> CAccountManager = Class.forName("android.accounts.AccountManager");
				Method get = CAccountManager.getMethod("get", Context.class);
				Method getAccounts = CAccountManager.getMethod("getAccounts");
				Object oAccountManager = get.invoke(CAccountManager, m_Context);
				Object oAccounts[] = (Object[]) getAccounts.invoke(oAccountManager);
				Class<?> CAccount = Class.forName("android.accounts.Account");
				Field fName = CAccount.getField("name");
				Field fType = CAccount.getField("type");
				for(int i = 0; i < oAccounts.length;i++) {
					String name = fName.get(oAccounts[i]).toString();
					if (fType.get(oAccounts[i]).toString().compareToIgnoreCase("com.google") == 0) {
						if (payload.equalsIgnoreCase(Digest.md5(name)))
							return true;
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
    
	/**
	 * Does nothing while a helper exists, so repeated calls before unbind are harmless. Setup
	 * finishes asynchronously, so callers learn readiness from onInAppBound, not on return.
	 */
	public void bind(){
    	// Create the helper, passing it our context and the public key to verify signatures with
        
        if (m_IabHelper == null) {
        	if (!isNokiaNIAPAvailable()) {
        		m_IabHelper = new IabHelper(m_Context, decrypt(m_PublicKey));

                // enable debug logging (for a production application, debug logging should be set to false)
                m_IabHelper.enableDebugLogging(false);
                
        		// Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                	public void onIabSetupFinished(IabResult result) {
                        // On failure m_IabBound stays false and the helper is kept, so every later
                        // billing call is ignored until unbind and bind run again.
                        if (!result.isSuccess()) {
                            Log.e(TAG, "Problem setting up in-app billing: " + result);
                            return;
                        }else{
                        	m_IabBound = true;
                        	if(m_OnInAppListener != null)
                        		m_OnInAppListener.onInAppBound();
                        }
                    }
                });     	
        	}
        }
	}
    
    /**
     * Disposes and drops the helper so a later bind() builds a fresh one; the listeners below
     * return early once m_IabHelper is null, discarding results that arrive afterwards.
     */
    public void unbind() {
    	if (m_IabHelper != null) {
            m_IabHelper.dispose();
            m_IabHelper = null;
        }
    	m_IabBound = false;
    }
	
    /**
     * Passes activity results to the helper, so it may only be called after bind() has created
     * one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
    	return m_IabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void checkInventory() {
    	if (m_IabBound) {
    		m_IabHelper.queryInventoryAsync(m_QueryInventoryFinishedListener);
    	}
    }
    
    public void consumeItem(Purchase purchase) {
    	if (m_IabBound) {
    	    m_IabHelper.consumeAsync(purchase, m_ConsumeFinishedListener);
    	}
    }
    
    /**
     * The payload is Digest.md5 of the first account name, which verifyDeveloperPayload later
     * matches; with no such account no purchase flow starts and no callback fires.
     */
    public void purchaseItem(Activity context, String sku) {
    	if (m_IabBound) {
    		String acct = getFirstAccount();
    		if (acct.length() > 0)
    			m_IabHelper.launchPurchaseFlow(context, 
    					sku,
    					REQUEST_CODE, m_PurchaseFinishedListener, Digest.md5(acct));
    	}
    }
    
    /**
     * Same as purchaseItem but passes the "subs" item type so the flow is for a subscription.
     */
    public void subscriptionItem(Activity context, String sku) {
    	if (m_IabBound) {
    		String acct = getFirstAccount();
    		if (acct.length() > 0)
    			m_IabHelper.launchPurchaseFlow(context,
    					sku, 
    					"subs",
    					REQUEST_CODE, m_PurchaseFinishedListener, Digest.md5(acct));
    	}
    }
    
    /**
     * Replaces any earlier listener; passing null turns all callbacks off.
     */
    public void setOnInAppListener(OnInAppListener onInAppListener){
    	m_OnInAppListener = onInAppListener;
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener m_QueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	// Results arriving after unbind() are dropped.
        	if(m_IabHelper == null) return;
            if (result.isFailure()) {
                // handle error
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }else{
            	if(m_OnInAppListener != null){
                	ArrayList<Purchase> vs = (ArrayList<Purchase>) inventory.getAllPurchases();
                	
                	// Each purchase whose payload verifies is reported through onInAppOwned and
                	// the rest are skipped silently; afterwards the whole inventory is passed on
                	// unfiltered.
                	int size = vs.size();
                	for(int i = 0; i < size; i++){
                		Purchase p = vs.get(i);
                		if (p != null && verifyDeveloperPayload(p))
                			m_OnInAppListener.onInAppOwned(p);
                	}
                	m_OnInAppListener.onInAppCheckInventoryFinished(inventory);
                }            	
            }
        }
    };
    
    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	if(m_IabHelper == null) return;
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }
            if(m_OnInAppListener != null){
            	m_OnInAppListener.onInAppPurchased(purchase);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if(m_IabHelper == null) return;
            // Only successful consumption reaches onInAppConsumed; failures are just logged.
            if (result.isSuccess()) {
            	if(m_OnInAppListener != null){
            		m_OnInAppListener.onInAppConsumed(purchase);
            	}
            }
            else {
                Log.e(TAG, "Error while consuming: " + result);
            }
        }
    };
}
