/*
 * Shows a full-screen, dimmed, title-less dialog with the no-network layout that the back key
 * cannot close. Its one button dismisses the dialog and asks WifiManager to turn Wi-Fi on.
 */
package ait.com.locationfaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class NoNetworkDialog extends Dialog implements android.view.View.OnClickListener{
		WifiManager wifi ;
	public NoNetworkDialog(Context context) {
		
		super(context, android.R.style.Theme_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own background show over the dimmed
		// screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		// With cancel disabled, the button is the only way out of the dialog.
		setCancelable(false);
		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.8f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getWindow().setAttributes(params);
        setContentView(R.layout.no_network_dl);
        findViewById(R.id.btnTurnWifi).setOnClickListener(this);
        wifi= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
        
	}
	@Override
	public void onClick(View v) {
		// The dialog closes first, then Wi-Fi is requested; the request's result is not checked.
		dismiss();
		wifi.setWifiEnabled(true);
	}

}
