/*
 * Shows FoursquareManager.Venues in places_list rows, with the address above the name, and reports
 * a tapped row's name and id to an OnClickItem. getView reuses recycled rows through a ViewHolder
 * kept in the row's tag, so each row's views are looked up only once.
 */
package ait.com.foursquare;

import ait.com.locationfaker.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LocationTwitterAdapter extends
		ArrayAdapter<FoursquareManager.Venues> {

	public interface OnClickItem {
		public void clickItem(String name, String id);
	}

	private OnClickItem mClickItem;

	public OnClickItem getmClickItem() {
		return mClickItem;
	}

	public void setmClickItem(OnClickItem mClickItem) {
		this.mClickItem = mClickItem;
	}

	private Context mContext;

	public LocationTwitterAdapter(Context context,
			List<FoursquareManager.Venues> objects) {
		super(context, R.layout.places_list, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A holder is created only for a freshly inflated row; a recycled row already carries one.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.places_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FoursquareManager.Venues mData = getItem(position);
		// Every item's location must be non-null.
		holder.tvAddr.setText(mData.location.address);
		holder.tvAddrDetail.setText(mData.name);
		// The listener is set again on each bind so that a recycled row reports its current item;
		// mClickItem must be set before the first tap.
		holder.id_list_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mClickItem.clickItem(mData.name, mData.id);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		public TextView tvAddr, tvAddrDetail;
		public LinearLayout id_list_item;

		public ViewHolder(View parent) {
			this.tvAddr = (TextView) parent.findViewById(R.id.txt_addr);
			this.tvAddrDetail = (TextView) parent
					.findViewById(R.id.txt_addr_name);
			id_list_item = (LinearLayout) parent.findViewById(R.id.id_list_item);
		}
	}
}
