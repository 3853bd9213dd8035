/*
 * Autocomplete text field with a clear icon at its right edge. The touch listener set in init
 * checks each finger-up against the icon's area. A hit notifies the IOnClearTextView callback,
 * empties the text and hides the icon; handleClearButton shows the icon again only when there is
 * text.
 */
package ait.com.locationfaker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {
	
	private IOnClearTextView mOnClearText ;
	public IOnClearTextView getOnClearText() {
		return mOnClearText;
	}
	public void setOnClearText(IOnClearTextView mOnClearText) {
		this.mOnClearText = mOnClearText;
	}
	public CustomAutoCompleteTextView(Context context) {
		super(context);
		init();
	}
	
	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	boolean justCleared = false;
	/**
	 * Field initializers run after super() returns and before each constructor calls init(), so
	 * both drawables are loaded by the time init uses imgCloseButton.
	 */
	public Drawable imgCloseButton = getResources().getDrawable(R.drawable.ximage);
	public Drawable imgSearchButton = getResources().getDrawable(R.drawable.ic_search);
	void init() {
		setCompoundDrawablesWithIntrinsicBounds(null, null,imgCloseButton,null);
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final CustomAutoCompleteTextView et = CustomAutoCompleteTextView.this;
				// The action starts as ACTION_DOWN, ACTION_MOVE and ends with ACTION_UP
				if (et.getCompoundDrawables()[2] == null) 
				{
					// Index 2 of getCompoundDrawables is the right-hand drawable; while it is
					// hidden there is nothing to hit.
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP)
				{
					return false;
				}
				// Touch landed on the clear icon at the right edge
				if (event.getX()>et.getWidth() - et.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) 
				{
					// No null check here, so setOnClearText must be called before the icon can be
					// tapped. Example hit area: width 400, right padding 10 and an icon 40 wide
					// accept any x above 350.
					mOnClearText.onClickClear();
					et.setText("");
					handleClearButton();
					justCleared = true;
				}
				// Always false, so the touch still reaches normal text handling, even after a
				// clear.
				return false;
			}
		});
		
	}
	public interface IOnClearTextView {
		void onClickClear();
	}
	
	public void handleClearButton() 
	{
		if (getText().length() == 0) 
		{
			setCompoundDrawables(null, null, null, null);
		} 
		else 
		{
			setCompoundDrawablesWithIntrinsicBounds(null, null,imgCloseButton,null);
		}
	}

}
