/*
 * ArrayAdapter that shows places, one row each with an address line and the place name, with a
 * row-click callback and a name filter. It holds two lists: venuelist is the caller's list and
 * also backs the adapter, while arraylist is a copy taken at construction. filter clears venuelist
 * and refills it from that copy, so the list passed in must be modifiable and is changed in place.
 */
package org.telmefen.fbtutorial;

import ait.com.foursquare.VenueAdapter;
import ait.com.locationfaker.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationAdapter extends ArrayAdapter<ElementData> {

	private List<ElementData> venuelist = null;
	private Context mContext;
	private ArrayList<ElementData> arraylist;

	public OnClickItem getmClickItem() {
		return mClickItem;
	}



	public LocationAdapter(Context context, List<ElementData> objects) {
		super(context, R.layout.places_list, objects);
		mContext = context;
		this.venuelist = objects;
		arraylist = new ArrayList<ElementData>();
		arraylist.addAll(venuelist);
	}

	private OnClickItem mClickItem;

	public void setmClickItem(OnClickItem mClickItem) {
		this.mClickItem = mClickItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. A new row caches its child views in a ViewHolder tag, and a reused
		// row reads them back.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.places_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ElementData mData = getItem(position);

		// Joins street, city and state with spaces; a null part shows as the text "null".
		String txtDsp = mData.getLocation().getStreet() + " "
				+ mData.getLocation().getCity() + " " + mData.getLocation().getState();

		holder.tvAddr.setText(txtDsp);
		holder.tvAddrDetail.setText(mData.getName());

		// The listener is replaced on every bind, because a recycled row must report the item it
		// now shows. The place name is passed as the address argument together with the id.
		holder.id_list_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClickItem.clickItem(mData.getName(), mData.getId());
			}
		});
		return convertView;
	}

	/**
	 * Counts the current, possibly filtered, list rather than the snapshot.
	 */
	public int getSizeList() {
		return venuelist.size();
	}

	private static class ViewHolder {
		public TextView tvAddr;
		public TextView tvAddrDetail;
		public LinearLayout id_list_item;

		public ViewHolder(View parent) {
			tvAddr = (TextView) parent.findViewById(R.id.txt_addr);
			tvAddrDetail = (TextView) parent
					.findViewById(R.id.txt_addr_name);
			id_list_item = (LinearLayout) parent.findViewById(R.id.id_list_item);
		}
	}

	/**
	 * Matches case-insensitively by substring of the name, lowercased with the default locale; for
	 * example "caf" keeps "Cafe Sol". Empty text calls onBeginSearch and restores every item;
	 * mListener is used only in that case.
	 */
	public void filter(String charText, VenueAdapter.OnSearchListener mListener) {
		charText = charText.toLowerCase(Locale.getDefault());
		venuelist.clear();
		if (charText.length() == 0) {
			mListener.onBeginSearch();
			venuelist.addAll(arraylist);
		} else {
			for (ElementData wp : arraylist) {
				if (wp.getName().toLowerCase(Locale.getDefault())
						.contains(charText)) {
					venuelist.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}



	//interface to handle click event
	public interface OnClickItem{
		 void clickItem(String address, String id);
	}
}
