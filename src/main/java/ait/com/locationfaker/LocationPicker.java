/*
 * Wraps an autocomplete text field for choosing a place. Each edit starts a SearchTask that
 * geocodes the text inside a box of ±2 degrees around the selected city and appends new results to
 * the SuggestionAdapter, while the adapter's filter narrows that list by name, or shows the places
 * loaded from PlacesProvider when the text is empty. Picking a suggestion selects it and records
 * it in PlacesProvider; the keyboard search action instead runs a one-result lookup that selects
 * the place or opens an error dialog. setSelectedLocation writes the name into the field behind
 * the ignoreTextChangeEvent flag, so that change starts no search, and then tells the listener.
 * The suggestion lists are shared with the filter's worker thread and guarded by the view's own
 * monitor.
 */
package ait.com.locationfaker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorix.nativeapplib.data.BaseDataArrayList;
import com.valvorix.nativeapplib.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

@SuppressLint("DefaultLocale")
public class LocationPicker extends RelativeLayout {
	public CustomAutoCompleteTextView txtLocation;
	private Drawable mNormalIcon;
	private Drawable mFavIcon;
	private SuggestionAdapter mAdapter;
	private SearchTask mSearchTask;
	/**
	 * The one running search-action lookup, kept so that a newer lookup or any edit can cancel it.
	 */
	private AsyncTask<Object, Void, LocationInfo> mSearchFirstAddrTask;
	private ProgressBar loadingIndicator;
	private Prefs mPrefs;
	/**
	 * Null until a place is chosen; the clear icon resets it, but typing leaves it as it was.
	 */
	LocationInfo mSelectedLocation;
	private OnSelectedLocationChangeListener mOnLocationSelectListener;
	/**
	 * Places loaded at init for the selected city, grown when a picked suggestion is stored; the
	 * filter reads it off the UI thread, so changes are made while holding LocationPicker.this.
	 */
	private BaseDataArrayList<LocationInfo> mListLocationFromDB;
	private GoogleMap mMap;
	/**
	 * One-shot flag: set just before a programmatic setText, so the next onTextChanged clears it
	 * and skips starting a search.
	 */
	private boolean ignoreTextChangeEvent = false;
	OnChooseLocationListener mOnChooseLocationListener;
	OnPointOnMapOptionSelectListener mOnPointOnMapOptionSelectListener;
	
	public LocationPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout editor's preview skips init, which needs preferences, the places store and
		// the inflated children.
		if(!isInEditMode()) {
			init();
		}
	}

	public LocationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			init();
		}
	}

	public LocationPicker(Context context) {
		super(context);
		if(!isInEditMode()) {
			init();
		}
	}
	
	public void setMap(GoogleMap map) {
		this.mMap = map;
	}
	
	public void showLoadingIndicator() {
		this.loadingIndicator.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingIndicator() {
		this.loadingIndicator.setVisibility(View.INVISIBLE);
		this.showClearAllBtn();
	}
	
	public void showButtonPick() {
	}
	
	public void hideButtonPick() {
	}
	
	public EditText getEditText() {
		return this.txtLocation;
	}
	
	public void setTextColor(int color) {
		this.txtLocation.setTextColor(color);
	}
	
	public void setTextHintColor(int color) {
		this.txtLocation.setHintTextColor(color);
	}
	
	public void clear() {
		this.txtLocation.setText("");
	}
	
	public void visibleButton(boolean visible) {
	}

	public void requestFocusView(boolean focus) {
		this.txtLocation.setSelected(focus);
	}

	public AutoCompleteTextView getLocationTextView() {
		return this.txtLocation;
	}

	private void init() {
		// setCompoundDrawables draws with the drawable's own bounds, so the 30dp square set here
		// is the size shown in each suggestion row.
		int dp30 = (int) Utils.convertDpToPx(getContext(), 30);
		mNormalIcon = getResources().getDrawable(R.drawable.ic_search);
		mNormalIcon.setBounds(0, 0, dp30, dp30);

		// The stored city id picks which saved places appear when the field is empty.
		int cityId = new Prefs(getContext()).getSelectedCityId();
		PlacesProvider placeProvider = new PlacesProvider(getContext());
		this.mListLocationFromDB = placeProvider.getPlaces(cityId);

		this.mPrefs = new Prefs(getContext());
		LayoutInflater.from(getContext()).inflate(R.layout.location_picker_view_edit, this, true);
		this.txtLocation = (CustomAutoCompleteTextView)findViewById(R.id.txtLocation);
		this.loadingIndicator = (ProgressBar)findViewById(R.id.loadingIndicator);
		this.loadingIndicator.setVisibility(View.INVISIBLE);
		
		this.showClearAllBtn();

		// The clear icon empties the field, so nothing stays selected.
		txtLocation.setOnClearText(new CustomAutoCompleteTextView.IOnClearTextView() {
			@Override
			public void onClickClear() {
				mSelectedLocation = null;
			}
		});

		txtLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's current, already filtered list.
				LocationInfo locationInfo = mAdapter.getItem(position);
				setSelectedLocation(locationInfo);
				
				PlacesProvider placeProvider = new PlacesProvider(getContext());
				// Favorites are only passed to hit; other places go to addPlace, and a non-null
				// result is appended both to the visible list and to the saved list, so it is
				// offered again when the field is empty.
				if(locationInfo instanceof FavoriteLocation) {
					placeProvider.hit(locationInfo);
				} else {
					LocationInfo insertLocation  = placeProvider.addPlace(locationInfo);
					if(insertLocation != null) {
						mAdapter.add(insertLocation);
						synchronized (LocationPicker.this) {
							mListLocationFromDB.add(insertLocation);
						}
					}
				}
				loadingIndicator.setVisibility(View.INVISIBLE);
				showClearAllBtn();
			}
		});
		txtLocation.addTextChangedListener(new TextWatcher() {

			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    txtLocation.handleClearButton();
				    // A programmatic change consumes the flag once and starts no search.
				    if(ignoreTextChangeEvent) {
					    ignoreTextChangeEvent = false;
				    } else {
					    // Both running tasks are cancelled so their results, which are dropped
					    // once cancelled, cannot overwrite the edited text or the list.
					    if(mSearchTask != null) {
						    mSearchTask.cancel(true);
					    }

					    if(mSearchFirstAddrTask != null) {
						    mSearchFirstAddrTask.cancel(true);
					    }
					    
					    mSearchTask = new SearchTask();
					    // For blank text getText gives null, so the task's toString call throws
					    // inside its try and nothing is added.
					    mSearchTask.execute(getText());
				    }
			    }

			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			    @Override
			    public void afterTextChanged(Editable s) { }
		});

		txtLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the search action is handled, and false is returned so the default handling
		        // still runs; text equal to the current-location label is not looked up.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	Common.clearFocusAndHideIME(getContext(), txtLocation);
		        	String text = LocationPicker.this.getText();
		        	if(text != null &&
		        		!text.equals(getContext().getString(R.string.msg_current_location))) {
			        	startSearchForFirstAddress(LocationPicker.this.getText());
		        	}
		        }
		        return false;
		    }
		});
		
		// The adapter starts empty and is filled by SearchTask results.
		mAdapter = new SuggestionAdapter(getContext(), new BaseDataArrayList<LocationInfo>());
		txtLocation.setAdapter(mAdapter);
	
	}
	
	public void setOnChooseLocationListener(OnChooseLocationListener l) {
		this.mOnChooseLocationListener = l;
	}
	
	public void setOnPointOnMapOptionSelectListener(OnPointOnMapOptionSelectListener l) {
		this.mOnPointOnMapOptionSelectListener = l;
	}
	
	/**
	 * Search for address based on text location
	 */
	public void startSearchForFirstAddress(final String text) {
		// Blank text returns at once, before the progress bar is shown.
		if(text == null || text.trim().length() == 0) {
			return;
		}
		//find nearby location
		float[] cityRegion = mPrefs.getSelectedCityRegion();
		final double mDLLat = cityRegion[1] - 2;//2 (degree) ~ 222 (km)
		final double mDLLng = cityRegion[2] - 2;//2 (degree) ~ 222 (km)
		final double mURLat = cityRegion[1] + 2;//2 (degree) ~ 222 (km)
		final double mURLng = cityRegion[2] + 2;//2 (degree) ~ 222 (km)
		
		this.loadingIndicator.setVisibility(View.VISIBLE);
		if(this.mSearchFirstAddrTask != null) {
			this.mSearchFirstAddrTask.cancel(true);
		}
		
		this.mSearchFirstAddrTask = new AsyncTask<Object, Void, LocationInfo>() {

			// Set when the lookup throws, so onPostExecute shows the retry dialog instead of the
			// invalid-address one.
			private boolean _connectionErr = false;
			
			@Override
			protected LocationInfo doInBackground(Object... params) {
				LocationInfo li = null;
				try {
					Context context = getContext();
					if(context != null) {
						li = Common.getMostAccurateAddress(context, text, mDLLat, mDLLng, mURLat, mURLng);
						// Text that resolves to nothing gives null, which has nothing to store.
						if(li != null) {
							new PlacesProvider(context).hit(li);
						}
					}
				} catch (Exception e) {
					_connectionErr = true;
					e.printStackTrace();
				}
				return li;
			}
			
			@Override
			protected void onPostExecute(LocationInfo li) {
				loadingIndicator.setVisibility(View.INVISIBLE);
				showClearAllBtn();
				// A cancelled task shows nothing and leaves mSearchFirstAddrTask untouched, since
				// a newer task may already be stored there.
				if(li != null && !isCancelled()) {
					LocationPicker.this.setSelectedLocation(li);
					mSearchFirstAddrTask = null;
					
				} else if(!isCancelled()) {
					Context context = getContext();
					// A lookup that found nothing shows the field's current text as an invalid
					// address; one that threw offers Retry, which repeats the search with the same
					// text.
					if(!_connectionErr) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.app_name);
						builder.setMessage(context.getString(R.string.err_invalid_address) + ": " + getText());
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
		                     public void onClick(DialogInterface dialog, int which) {
		                        return;
		                     }
						});
						builder.create().show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						AlertDialog dlg = builder.create();
						dlg.setMessage(context.getString(R.string.err_no_connection));
						dlg.setTitle(R.string.app_name);
						dlg.setButton(DialogInterface.BUTTON_POSITIVE, 
						context.getString(R.string.retry), new DialogInterface.OnClickListener() {
	 
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startSearchForFirstAddress(text);
							}
						});
						dlg.setButton(DialogInterface.BUTTON_NEGATIVE, 
						context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						});
						dlg.show();
						_connectionErr = false;
					}
					mSearchFirstAddrTask = null;
				}
			}
		};
		
		this.mSearchFirstAddrTask.execute();
		
	}
	
	@SuppressWarnings("unused")
	private void showClearAllBtn() {
		if(this.txtLocation.getText().length() > 0) {
		}
	}
	
	/**
	 * Backs the dropdown with _items, a list that the filter replaces wholesale and that add
	 * appends to under the view's lock.
	 */
	private class SuggestionAdapter extends BaseAdapter implements ListAdapter, Filterable {
		BaseDataArrayList<LocationInfo> _items;
		
		public SuggestionAdapter(Context context, BaseDataArrayList<LocationInfo> items) {
			this._items = items;
		}
		
		Filter _filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread and swaps in the filtered list, so later add calls extend
				// that list; an empty or null result invalidates the data set so the dropdown
				// closes.
				_items = (BaseDataArrayList<LocationInfo>)results.values;
			    if (_items != null && _items.size() > 0) {
			        notifyDataSetChanged();
			    } else {
			        notifyDataSetInvalidated();
			    }
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				BaseDataArrayList<LocationInfo> items = new BaseDataArrayList<LocationInfo>();
			    FilterResults results = new FilterResults();
			    // The UI thread appends to both lists under the same lock.
			    synchronized (LocationPicker.this) {
				    // Empty text copies the whole saved list; otherwise the current list is
				    // narrowed, e.g. "PARK" matches "Central Park" since both sides are
				    // lower-cased.
				    if (constraint == null || constraint.length() == 0) {
				        items.addAll(mListLocationFromDB);
				    } else {
					    for (LocationInfo p: _items) {
						    String pName = p.toString().toLowerCase();
						    if (pName.contains(constraint.toString().toLowerCase())) {
							    items.add(p);
						    }
					    }
				    }
			    }

			    results.values = items;
			    results.count = items.size();
			    return results;
			}
		};
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView)convertView;
			if(tv == null) {
				tv = new TextView(getContext());
				// Padding values are raw pixels, not dp.
				tv.setPadding(0, 8, 0, 8);
				tv.setCompoundDrawablePadding(4);
				tv.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			LocationInfo li = getItem(position);
			// Both branches show the name; only the leading icon differs.
			if(li instanceof FavoriteLocation) {
				tv.setCompoundDrawables(mFavIcon, null, null, null);
				tv.setText(li.name);
			} else {
				tv.setCompoundDrawables(mNormalIcon, null, null, null);
				tv.setText(li.name);
			}
			
			return tv;
		}
		
		/**
		 * Matches on getBaseId, so SearchTask skips a result at the same coordinates as a listed
		 * place.
		 */
		boolean containsId(String id) {
			return this._items != null && this._items.containsId(id);
		}
		
		@Override
		public int getCount() {
			return (this._items != null) ? this._items.size() : 0;
		}

		public void add(LocationInfo li) {
			synchronized (LocationPicker.this) {
				// A missing list or a null place is ignored.
				if(this._items != null && li != null) this._items.add(li);
			}
			try {
				this.notifyDataSetChanged();
			} catch(Exception ex) {}
		}
		
		@Override
		public LocationInfo getItem(int position) {
			return (this._items != null) ? this._items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes whenever the list is filtered.
			return position;
		}
		
		@Override
		public Filter getFilter() {
			return this._filter;
		}
	}

	/**
	 * Replaces the adapter with a new one over the given list and opens the dropdown; later picks
	 * and search results use this new adapter.
	 */
	public void setSugestionLocations(BaseDataArrayList locs) {
		mAdapter = new SuggestionAdapter(getContext(), locs);
		this.txtLocation.setAdapter(mAdapter);
		txtLocation.showDropDown();
	}
	
	public LocationInfo getSelectedLocation() {
		return this.mSelectedLocation;
	}
	
	public void setSelectedLocation(LocationInfo loc) {
		setSelectedLocation(loc, true);
	}
	
	public void setSelectedLocation(LocationInfo loc, boolean fireOnChange) {
		this.mSelectedLocation = loc;
		// A null place or name leaves the field empty.
		String s = (loc != null && loc.name != null) ? loc.name : "";
		// Set before setText so writing the chosen name does not start a new search.
		this.ignoreTextChangeEvent = true;
		this.txtLocation.setText(s);
		
		// The listener is called only when fireOnChange is true, so the flag it receives is always
		// true.
		if(this.mOnLocationSelectListener != null && fireOnChange) {
			this.mOnLocationSelectListener.onSelectedLocationChanged(this, mSelectedLocation, fireOnChange);
		}
	}
	
	public void setSelectedLocation(LatLng loc, String name) {
		// A blank name becomes the point string followed by the coordinates, e.g. " (10.5,
		// 106.25)".
		String s = (name == null || name.length() == 0) ? 
			getResources().getString(R.string.point) + " (" + loc.latitude + ", " + loc.longitude + ")" : name;
		LocationInfo li = new LocationInfo();
		li.name = s;
		// Coordinates are assigned directly, not through set, so they are not cast to float.
		li.longtitude = loc.longitude;
		li.latitude = loc.latitude;
		
		setSelectedLocation(li);
	}
	
	public void setSelectedLocation(LatLng loc) {
		setSelectedLocation(loc, null);
	}
	
	public void setSelectedLocation(FavoriteLocation loc) {
		// The cast picks the LocationInfo overload; without it this call would resolve to itself.
		setSelectedLocation((LocationInfo)loc);
	}
	
	public AutoCompleteTextView getTextView() {
		return this.txtLocation;
	}
	
	public void setOnSelectedLocationChangeListener(OnSelectedLocationChangeListener l) {
		this.mOnLocationSelectListener = l;
	}

	public static interface OnSelectedLocationChangeListener {
		void onSelectedLocationChanged(LocationPicker t, LocationInfo loc, boolean fireOnChange);
	}

	public static interface OnChooseLocationListener {
		void onStart();
	}

	public static interface OnPointOnMapOptionSelectListener {
		void onPointOnMapOptionSelected(LocationPicker t);
	}

	/**
	 * Empty or whitespace-only text gives null; other text is returned untrimmed, e.g. " Park "
	 * stays " Park ".
	 */
	public String getText() {
		String ret = null;
		if(this.txtLocation != null) {
			ret = this.txtLocation.getText().toString();
			if(ret != null && ret.trim().length() == 0) {
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Passing true means this change starts no search.
	 */
	public void setText(String text, boolean ignoreTextChangeEvent) {
		this.ignoreTextChangeEvent = ignoreTextChangeEvent;
		this.txtLocation.setText(text);
	}
	
	public void setText(String text) {
		setText(text, true);
	}
	
	public void setTextHint(String text) {
		this.txtLocation.setHint(text);
	}
	
	public void setTextHint(int textId) {
		this.txtLocation.setHint(textId);
	}
	
	public void requestFocusAndShowIme() {
		this.txtLocation.requestFocus();
		Common.requestFocusAndShowIME(getContext(), this.txtLocation);
	}
	
	public void clearFocusAndHideIme() {
		this.txtLocation.clearFocus();
		Common.clearFocusAndHideIME(getContext(), this.txtLocation);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		this.txtLocation.setEnabled(enabled);
		
		TextView label = (TextView)findViewById(R.id.lbLocation);
		// Enabled shows the label in opaque black, disabled in black at alpha 0x55, about one
		// third opacity.
		label.setTextColor((enabled) ? 0xff000000 : 0x55000000);
	}

	/**
	 * Geocodes the typed text inside the city box off the UI thread, then merges the new places
	 * into the adapter.
	 */
	private class SearchTask extends AsyncTask<Object, Void, BaseDataArrayList<LocationInfo>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected BaseDataArrayList<LocationInfo> doInBackground(Object... params) {
			BaseDataArrayList<LocationInfo> addressUsingAddressName = null;
			Context context = getContext();
			try {
				// params[0] is the field text passed by execute.
				String locName = params[0].toString();
				float[] cityRegion = mPrefs.getSelectedCityRegion();
				final double mDLLat = cityRegion[1] - 2;//2 (degree) ~ 222 (km)
				final double mDLLng = cityRegion[2] - 2;//2 (degree) ~ 222 (km)
				final double mURLat = cityRegion[1] + 2;//2 (degree) ~ 222 (km)
				final double mURLng = cityRegion[2] + 2;//2 (degree) ~ 222 (km)
				addressUsingAddressName = Common.getAddressUsingAddressName(context, locName, mDLLat, mDLLng, mURLat, mURLng);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return addressUsingAddressName;
		}
		
		@Override
		protected void onPostExecute(BaseDataArrayList<LocationInfo> result) {
			super.onPostExecute(result);
			loadingIndicator.setVisibility(View.INVISIBLE);
			showClearAllBtn();
			// Results from a cancelled task are dropped, and places whose coordinates are already
			// listed are skipped.
			if(!isCancelled() && mAdapter != null) {
				if(result != null) {
					if(result.size() > 0) {
						for (LocationInfo info : result) {
							if(!mAdapter.containsId(info.getBaseId())) {
								mAdapter.add(info);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
}
