/*
 * Advances the pager by itself: startFliping clears the paused flag and starts a thread that, once
 * per interval, posts a page change to a Handler, so setCurrentItem runs on the looper of the
 * thread that built the view. stopFliping only sets the flag, and the thread leaves its loop after
 * its current sleep. The flag and thread fields are volatile because the view's thread and the
 * flip thread share them.
 */
package com.valvorix.nativeapplib.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoFlipViewPager extends ViewPager {
	 
	 private Handler mHandler = new Handler();
	 /**
	  * Starts true, so nothing flips until startFliping is called.
	  */
	 private volatile boolean mPaused = true;
	 private volatile Thread mFlipThread;

	 private long mFlipInterval = 1000;
	  
	public AutoFlipViewPager(Context context) {
		super(context);
	}
	
	public AutoFlipViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public PagerAdapter getAdapter() {
		  return super.getAdapter();
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);	
	}
	
	
	/**
	 * Each call starts another thread, which takes over from any earlier one. It moves one page per
	 * interval and wraps from the last page to the first.
	 */
	public void startFliping() {
		  
		  mPaused = false;
			   
			  mFlipThread = new Thread() {
	            @Override
	            public void run() {
	            	
					// Ends when stopped, or when a later startFliping has replaced mFlipThread
					// with a newer thread.
					while (!mPaused && mFlipThread == this) {
						try {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									int pos =   getCurrentItem() + 1;
									// Wraps to the first page: with 3 pages, item 2 gives pos 3,
									// which equals the count and becomes 0.
									if (pos == getAdapter().getCount()) {
										pos = 0;
									}
																		
									setCurrentItem(pos, true);
								}								
							});
							
							// Sleeps after posting, so the first page change is posted as soon as
							// the thread starts.
							sleep(mFlipInterval);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
					
	            }
	        	};
			  mFlipThread.start();
		  
	  }
	    
	  public void stopFliping() {
		  mPaused = true;
	  }
	  
	  public void setFlipInterval(long intervalMillis) {
		  mFlipInterval = intervalMillis;
	  }
	  
	  public long getFlipInterval() {
		  return mFlipInterval;
	  }
}
