/*
 * Full-screen, title-less dialog that asks the user to pick one of two share targets, with the
 * same transparent, 0.8-dimmed window as the about dialog. Each share button reports its
 * TYPE_SHARE to the OnClickBtn callback given to the constructor. The cancel row reports nothing,
 * and every tap dismisses the dialog afterwards.
 */
package ait.com.locationfaker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CheckInDialog extends Dialog implements android.view.View.OnClickListener
{

	private OnClickBtn mListener;

	public enum TYPE_SHARE 
	{
		FACEBOOK, FOUR_SQUARE
	};

	public CheckInDialog(Context context, OnClickBtn mListener) {
		super(context, android.R.style.Theme_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.dimAmount = 0.8f;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		getWindow().setAttributes(params);
		setContentView(R.layout.choose_checkin_dialog);
		TextView tvFb = (TextView) findViewById(R.id.btn_facebook);
		TextView tvFq = (TextView) findViewById(R.id.btn_four_square);
		RelativeLayout llCancel = (RelativeLayout) findViewById(R.id.llCancel);
		tvFb.setOnClickListener(this);
		tvFq.setOnClickListener(this);
		llCancel.setOnClickListener(this);
		// Stored after the click listeners are attached; no click can arrive before the
		// constructor returns, so the order does no harm.
		this.mListener = mListener;
	}

	@Override
	public void onClick(View v) 
	{
		// The callback is not null-checked, so the constructor must get a non-null OnClickBtn
		// before either share button can be tapped.
		if (v.getId() == R.id.btn_facebook)
		{
			mListener.onCLick(TYPE_SHARE.FACEBOOK);
		} 
		else if (v.getId() == R.id.btn_four_square) 
		{
			mListener.onCLick(TYPE_SHARE.FOUR_SQUARE);
		}
		// Runs for all three views, which is how the cancel row closes the dialog.
		dismiss();

	}

	public interface OnClickBtn 
	{
		public void onCLick(TYPE_SHARE type);
	}

}
