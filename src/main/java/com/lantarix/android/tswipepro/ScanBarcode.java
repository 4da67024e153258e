/*
 * Launches an external barcode-scanning activity and relays its text result to the rest of the app
 * as a broadcast. onCreate looks up a matching activity in one fixed package and starts it for a
 * result, finishing at once if none is found. onActivityResult sends the scanned text with the
 * action that TSwipeReceiver listens for, then finishes.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class ScanBarcode extends Activity {
    static final String TAG = "com.lantarix.android.tswipepro.ScanBarcode";

    public static final String ACTION_SCAN_BARCODE = "cheez.camera.action.scan_barcode";
    public static final String SCAN_RESULT = "cheez.camera.SCAN_RESULT";
    public static final String RESULT_FORMAT = "cheez.camera.RESULT_FORMAT";

    private static final int REQUEST_CODE_SCAN_BARCODE = 1;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        PackageManager pm = getPackageManager();
        boolean bf = false;
        
        Intent intent = new Intent(ACTION_SCAN_BARCODE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Limiting the query to one package means only that app's activity can answer the scan
        // action.
        intent.setPackage("com.blazeinno.android.cheez");

        List<ResolveInfo> lResolveInfo = pm.queryIntentActivities(intent, 0 /* no flags */);
        // Takes the first result that has activity info and targets it by explicit class name.
        for (int i = 0; i < lResolveInfo.size(); ++i)
        {
            ResolveInfo ri = lResolveInfo.get(i);
            if (ri.activityInfo == null)
                continue;
            
            intent.setAction(ACTION_SCAN_BARCODE);
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
            bf = true;
            break;
        }
        
        if (bf)
            startActivityForResult(intent, REQUEST_CODE_SCAN_BARCODE);

        if (!bf)
            finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed scan sends nothing, but the activity still finishes below.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case REQUEST_CODE_SCAN_BARCODE:
					String scanResult = data.getStringExtra(SCAN_RESULT);
					
					Intent intent = new Intent();
					intent.setAction("com.lantarix.android.tswipepro.ScanBarcode");
					// Restricting the broadcast to this app's own package keeps the scanned text
					// from reaching other apps' receivers.
					intent.setPackage(getPackageName());
					intent.putExtra("SCAN_RESULT", scanResult);
					sendBroadcast(intent);
					
					break;
				default:
					break;
			}
		}
		finish();
	}
}
