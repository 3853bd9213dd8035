package ait.com.locationfaker;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

public class GuideDialog extends Dialog {

    public GuideDialog(Context context) {
        // Full screen with no title bar. Outside taps do not close it, and the guide page comes
        // from the bundled assets.
        super(context, android.R.style.Theme_NoTitleBar);
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.guide_view);
        WebView webView = (WebView) findViewById(R.id.guide);
        webView.loadUrl("file:///android_asset/location-faker-guide.htm");

    }
}
