/*
 * Shows the about screen as a full-screen, title-less dialog on a transparent window background,
 * with the screen behind it dimmed at 0.8. The only registered click target, the close button,
 * dismisses it.
 */
package ait.com.locationfaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AboutUsDialog extends Dialog implements android.view.View.OnClickListener
{



	public AboutUsDialog(Context context) 
	{
		super(context,android.R.style.Theme_NoTitleBar);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.dimAmount=0.8f;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setAttributes(params);
		setContentView(R.layout.about_us_dl);
		findViewById(R.id.btnClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
		
	}


	
	
	
}
