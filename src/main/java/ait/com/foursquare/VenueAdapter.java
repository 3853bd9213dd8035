/*
 * Shows venues as rows with name, type, address and a rounded thumbnail, and narrows them by a
 * case-insensitive name search. The constructor keeps the caller's list as the adapter's live data
 * and copies it into a full backup. filter rebuilds the live list from that backup and notifies
 * the view. getView binds each row through a cached holder, forwards row taps to the OnRowClick
 * listener, and hands images to the shared ImageLoader, whose listener fades each URL in only on
 * its first successful display.
 */
package ait.com.foursquare;

import ait.com.locationfaker.MyLog;
import ait.com.locationfaker.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class VenueAdapter extends ArrayAdapter<VenueData> 
{

	private Context mContext;
	private OnRowClick mListener;
	/**
	 * One listener instance is shared by every row, and its URL list is static, so the fade-in
	 * happens once per URL for the life of the process, even across adapters.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Full, unfiltered copy made at construction. filter always reads from it, so narrowing the
	 * live list never shrinks what a later search can find.
	 */
	private ArrayList<VenueData> arraylist;
	/**
	 * The same list object given to super, so ArrayAdapter uses it as its data; filter clears and
	 * refills it in place.
	 */
	private List<VenueData> venuelist = null;
	public VenueAdapter(Context context, List<VenueData> objects) 
	{
		super(context, R.layout.venture_row, objects);
		this.mContext = context;
		// Loading, an empty URI and a load error all show the same placeholder. Bitmaps are cached
		// in memory and on disk and drawn with a corner radius of 20.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_place_fake)
				.showImageForEmptyUri(R.drawable.icon_place_fake)
				.showImageOnFail(R.drawable.icon_place_fake)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.build();
		this.venuelist = objects;
		this.arraylist = new ArrayList<VenueData>();
		this.arraylist.addAll(venuelist);

	}
	public void setOnRowClick(OnRowClick l) {
		mListener = l;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		if (convertView == null) 
		{
			// Inflated without a parent; the holder is stored in the tag so recycled rows skip the
			// findViewById lookups.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.venture_row, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final VenueData mData = getItem(position);
		holder.tvName.setText(mData.name);
		holder.tvType.setText(mData.type);
		holder.tvAdd.setText(mData.address);

		// A new listener is set on each bind because a recycled row may now show another position;
		// it captures this call's position and venue.
		holder.llParent.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				MyLog.showLog("item click " + position);
				if (mListener != null)
					mListener.onVenueIdClick(mData.id, mData.name);
			}
		});
		imageLoader.displayImage(mData.photoUrl, holder.img,
				options, animateFirstListener);
		return convertView;
	}

	/**
	 * Counts the current, possibly filtered, live list, not the original number of venues.
	 */
	public int getSizeList() {
		return venuelist.size();
	}

	private static class ViewHolder 
	{

		public ImageView img;
		public LinearLayout llParent;
		public TextView tvName;
		public TextView tvType;
		public TextView tvAdd;
		public ViewHolder(View parent) 
		{
			img = (ImageView) parent.findViewById(R.id.imgVenue);
			tvName = (TextView) parent.findViewById(R.id.tvName);
			tvType = (TextView) parent.findViewById(R.id.tvType);
			tvAdd = (TextView) parent.findViewById(R.id.tvAdd);
			llParent = (LinearLayout) parent.findViewById(R.id.ll_parent);

		}
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) 
		{
			if (loadedImage != null) 
			{
				ImageView imageView = (ImageView) view;
				// The first successful load of a URI fades in over 500 ms and records the URI;
				// later loads of it appear without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) 
				{
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	public void filter(String charText, OnSearchListener mListener) {

		// Both the query and each name are lower-cased with the device locale, so "caf" matches
		// "Cafe". An empty query restores every venue, after calling onBeginSearch on the listener
		// passed here; that parameter shadows the row-click field.
		charText = charText.toLowerCase(Locale.getDefault());
		venuelist.clear();
		if (charText.length() == 0) 
		{
			mListener.onBeginSearch();
			venuelist.addAll(arraylist);
		} 
		else 
		{
			for (VenueData wp : arraylist) 
			{
				if (wp.name.toLowerCase(Locale.getDefault()).contains(
						charText)) 
				{
					venuelist.add(wp);
				}
			}

		}
		notifyDataSetChanged();
	}
	public interface OnRowClick {
		void onVenueIdClick(String id, String name);
	}
	public interface OnSearchListener {
		void onBeginSearch();
	}
}
