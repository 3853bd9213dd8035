/*
 * LinearLayout wrapper that copies the public fields of BaseData objects into child views whose
 * resource name matches the field name. On the first non-empty setDataSources call it resolves
 * each field to a view by reflection and caches the pairing under "SimpleClassName.field". Later
 * calls reuse that cache instead of searching again, which suits recycled list rows. Values are
 * rendered according to the view type, and MediaType fields go to an AsyncBitmapLoader when one is
 * set via setBitmapLoader.
 */
package com.valvorix.nativeapplib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valvorix.nativeapplib.data.BaseData;
import com.valvorix.nativeapplib.data.DateTimeType;
import com.valvorix.nativeapplib.data.MediaType;
import com.valvorix.nativeapplib.utils.Utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

public class DataBoundView extends LinearLayout {

	private BaseData[] mData;
	private AsyncBitmapLoader mBLoader;
	private Bitmap mBlankBitmap;
	private int mFadeInTransitionDurationForImageViews = 0;

	/**
	 * Key is the simple class name, a dot, then the field name; only views found during the first
	 * pass are stored.
	 */
	HashMap<String, View> mCachedViews = null;
	/**
	 * Set after the first non-empty call; from then on each class is filled only through cached
	 * keys, so a class that was absent from that first call gets no views filled.
	 */
	boolean mIsCached = false;

	public DataBoundView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public DataBoundView(Context context, AttributeSet attrs) {
		super( context,attrs );
		setOrientation(VERTICAL);
	}

	public void setFadeInEffectForImageViews(int transitionDuration) {
		mFadeInTransitionDurationForImageViews = transitionDuration;
	}

	/**
	 * The inflated layout becomes the single child, so findViewById in setDataSources searches it;
	 * the container only supplies layout params, as attachToRoot is false.
	 */
	public static DataBoundView create(Context context, int layout,
			ViewGroup container) {
		View v = LayoutInflater.from(context).inflate(layout, container, false);
		DataBoundView mv = new DataBoundView(context);
		mv.addView(v);
		return mv;
	}

	public void setDataSources(BaseData... data) {

		mData = data;

		if ((data != null) && (data.length > 0)) {
			int iLen = data.length;
			for (int k = 0; k < iLen; k++) {

				BaseData item = data[k];

				Class<?> tClass = item.getClass();
				String tClassName = tClass.getSimpleName();

				if ((mCachedViews == null) || (mIsCached == false)) {
					// fill data to views for the first time

					if (mCachedViews == null) {
						mCachedViews = new HashMap<String, View>();
					}
					// getFields returns public fields only, inherited ones included.
					Field[] fs = tClass.getFields();

					for (int i = 0, len = (fs != null ? fs.length : 0); i < len; i++) {
						try {

							Field f = fs[i];
							String fieldName = f.getName();

							// Zero or less means no resource matches the field name, and the field
							// is skipped.
							int resId = getResIdFromFieldName( fieldName );
							if (resId > 0) {

								View v = findViewById(resId);
								if (v != null) {

									mCachedViews.put(tClassName + "."
											+ fieldName, v);
									fillDataToView(f, v, item);

								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				} else {
					// reuse cached info for filling data

					Set<String> keys = mCachedViews.keySet();
					for (String key : keys) {
						// Errors for a single key are ignored so the remaining keys still fill.
						try {
							if (key.startsWith(tClassName + ".")) {
								// Strips the class prefix to recover the field name, e.g.
								// "News.title" becomes "title".
								String fieldName = key.replace(tClassName + ".",
										"");

								Field f = tClass.getField(fieldName);
								View v = mCachedViews.get(key);

								fillDataToView(f, v, item);
							}
						} catch (Exception e) {
						}
					}
				}

				// Hook runs after each item's fields are filled, whether on the first pass or from
				// the cache.
				onFillingDataToView(item);

			}

			// Reached only when at least one source was given; a null or empty call still replaces
			// mData but leaves the cache state unchanged.
			mIsCached = true;
		}

	}

	public BaseData[] getDataSources() {
		return mData;
	}

	protected void onFillingDataToView(@SuppressWarnings("unused") BaseData data) {

	}

	private void fillDataToView(Field f, View v, BaseData item) {
		try {
			Class<?> dataType = f.getType();
			Object val = f.get(item);

			fillValueToView(v, val, dataType);

		} catch (Exception e) {

		}
	}

	protected void fillValueToView(View v, Object val, Class<?> dataType) {

		// Hidden or gone views are skipped, so they keep whatever they showed before.
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}

		// Without a loader, with a null value or with a null url, the blank bitmap is shown
		// instead of loading.
		if (MediaType.class.isAssignableFrom(dataType)
				&& v instanceof ImageView) {
			MediaType img = (MediaType) val;
			if ((mBLoader != null) && (img != null) && (img.url != null)) {
				mBLoader.loadBitmap(img, (ImageView) v,
						mFadeInTransitionDurationForImageViews, mBlankBitmap);
			} else {
				((ImageView) v).setImageBitmap(mBlankBitmap);
			}

		} else if (dataType == DateTimeType.class && v instanceof TextView) {
			// Exact class match only, so a subclass of DateTimeType falls through to the generic
			// toString branch.
			DateTimeType dt = ((DateTimeType) val);
			((TextView) v).setText(dt != null ? dt.getDateTimeString() : "");
		} else {
			// Null becomes empty text; RatingBar and ImageView expect text that parses as a float
			// or an int resource id, and they stay unchanged if parsing fails.
			if (val == null) {
				val = "";
			}
			if (v instanceof TextView) {
				((TextView) v).setText(val.toString());
			} else if (v instanceof EditText) {
				((EditText) v).setText(val.toString());
			} else if (v instanceof WebView) {
				((WebView) v).loadDataWithBaseURL(null, val.toString(),
						"text/html", "utf-8", null);
			} else if (v instanceof RatingBar) {
				try {
					float rate = Float.parseFloat(val.toString());
					((RatingBar) v).setRating(rate);
				} catch (Exception e) {

				}

			} else if (v instanceof ImageView) {
				try {
					int res = Integer.parseInt(val.toString());
					((ImageView) v).setImageResource(res);
				} catch (Exception e) {

				}

			}
		}

	}

	/**
	 * The default bitmap is passed to the loader and is also set directly when no image can be
	 * loaded.
	 */
	public void setBitmapLoader(AsyncBitmapLoader loader, Bitmap defaultBitmap) {
		this.mBLoader = loader;
		this.mBlankBitmap = defaultBitmap;
	}

	/**
	 * Overridable mapping from a field name to a view id; the default looks the name up through
	 * Utils.
	 */
	protected int getResIdFromFieldName(String fieldName) {
		return Utils.getResIdFromName( getContext(), fieldName );
	}

}
