/*
 * Lists coupons from two sources: local ones read synchronously from DataHelper and remote ones
 * fetched as JSON with Volley. Both are filtered to drop coupons the helper reports as redeemed.
 * onResume refreshes both lists and onPause cancels an outstanding fetch. The private adapter
 * merges the two lists and, when local coupons exist, inserts a header row before each section. A
 * click on a non-header row opens DetailActivity with the coupon as a JSON string.
 */
package ch.talvotro.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.activity.DetailActivity;
import ch.talvotro.app.helper.DataHelper;
import ch.talvotro.app.helper.VolleyUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponListFragment extends ListFragment {
	private final String TAG = getClass().getSimpleName();

	private JSONArray json;
	private String url;

	private BonsAdapter bonsAdapter;
	private JsonObjectRequest loadBonsRequest;
	
	public CouponListFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("TALVOTRO", "CouponListFragment: onCreate");
		super.onCreate(savedInstanceState);
			
		// Created in onCreate rather than with the view, so the same adapter and its lists are
		// reattached each time onCreateView runs.
		bonsAdapter = new BonsAdapter(getActivity(), android.R.layout.simple_list_item_activated_1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_coupon, container,
				false);
		setListAdapter(bonsAdapter);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		getActivity().setTitle(R.string.bons);
		
		// Local coupons appear at once; remote ones replace the remote section whenever the
		// response arrives.
		loadLocalBons();
		loadBonsFromRemote();
		
		super.onResume();
	}


	@Override
	public void onPause() {
		// A cancelled request is never answered, and onResume fetches again.
		if (loadBonsRequest != null) {
			loadBonsRequest.cancel();
		}
		super.onPause();
	}

	private void loadLocalBons() {
		JSONArray localBons = DataHelper.getInstance(getActivity().getApplicationContext()).getLocalBons();
		ArrayList<JSONObject> localBonsAsList = new ArrayList<JSONObject>();
		for (int i = 0; i < localBons.length(); i++) {
			JSONObject localBon = localBons.optJSONObject(i);
			// Non-object entries are skipped along with redeemed coupons.
			if (localBon != null && !DataHelper.getInstance(getActivity().getApplicationContext()).isBonRedeemed(localBon)) {
				localBonsAsList.add(localBon);
			}
		}
		bonsAdapter.setLocalBons(localBonsAsList);
	}
	
	private void loadBonsFromRemote() {
		// A new request starts only when none is pending; a live request from an earlier resume is
		// left to finish.
		if (loadBonsRequest == null || loadBonsRequest.isCanceled()) {
			final String url = getString(R.string.coupon_url);
			loadBonsRequest = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (bonsAdapter != null) {
								// A response without an items array leaves the previous remote
								// list in place.
								JSONArray bons = response.optJSONArray("items");
								if (bons != null) {
									ArrayList<JSONObject> remoteBonsList = new ArrayList<JSONObject>();
									for (int i = 0; i < bons.length(); i++) {
										JSONObject remoteBon = bons.optJSONObject(i);
										if (remoteBon != null && !DataHelper.getInstance(getActivity().getApplicationContext()).isBonRedeemed(remoteBon)) {
											remoteBonsList.add(remoteBon);
										}
									}
									
									bonsAdapter.setRemoteBons(remoteBonsList);							
								}
							}
							// Clearing the field in both listeners lets the next onResume issue a
							// fresh request.
							loadBonsRequest = null;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("TALVOTRO", "ERROR RESPONSE" + error);
							loadBonsRequest = null;
						}
					}
			);
		
			VolleyUtility.getInstance(getActivity()).addToRequestQueue(loadBonsRequest);
		}
	}
	
	
	public JSONArray getJson() {
		return json;
	}

	public void setJson(JSONArray json) {
		this.json = json;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are built as objects with type separator, so they are recognized here and
		// ignored.
		JSONObject selectedItem = (JSONObject)getListAdapter().getItem(position);
		if (selectedItem != null && !"separator".equals(selectedItem.optString("type"))) {
			Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
			detailIntent.putExtra(DetailActivity.EXTRA_CONTEXT, "coupon");
			detailIntent.putExtra(DetailActivity.EXTRA_OPTIONS, selectedItem.toString());
			startActivity(detailIntent);
		}
	}
	
	
	/**
	 * getCount and getItem read only the two lists below, so rows come from setLocalBons and
	 * setRemoteBons. Each of those calls replaces its whole list and refreshes the view.
	 */
	private class BonsAdapter extends ArrayAdapter<JSONObject> {
		private ArrayList<JSONObject> remoteBons = new ArrayList<JSONObject>();
		private ArrayList<JSONObject> localBons = new ArrayList<JSONObject>();
		
		public BonsAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		private boolean showSectionSeparator() {
			return (localBons.size() > 0);
		}
		
		public void setRemoteBons(ArrayList<JSONObject> bons) {
			remoteBons = bons;
			notifyDataSetChanged();
		}
		
		public void setLocalBons(ArrayList<JSONObject> bons) {
			localBons = bons;
			notifyDataSetChanged();
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 1 marks the two header rows; with L local coupons they sit at 0 and L+1, and
			// without local coupons there are none.
			if (showSectionSeparator()) {
				if (position == 0 || (position == localBons.size() + 1)) {
					return 1;
				}
			}

			return 0;
		}
		
		@Override
		public int getCount() {
			// With 2 local and 3 remote coupons this gives 2 + 3 + 2 = 7 rows.
			int items = localBons.size() + remoteBons.size();
			if (showSectionSeparator()) {
				items += 2; // two additional separator rows
			}
			
			return items; 
		}
		
		@Override
		public JSONObject getItem(int position) {
			// Position map with L local coupons: 0 header, 1..L local at index position-1, L+1
			// header, then remote at position-(L+2); for L=2, position 4 gives remote index 0.
			if (showSectionSeparator()) {
				if (position == 0 || (position == localBons.size() + 1)) { // Section separator
					JSONObject separator = new JSONObject();
					try {
						separator.put("type", "separator");
						if (position == 0) {
							// The title holds a string resource id, which getView turns into text;
							// a missing title reads as 0 and leaves the header blank.
							separator.put("title", R.string.bons_separator_title_localbons);
						}
						if (position == localBons.size() + 1) {
							separator.put("title", R.string.bons_separator_title_remotebons);
						}
						
					} catch (JSONException e) {
					}
					
					return separator;
				}
				else if (position < localBons.size() + 1) {
					return localBons.get(position - 1);
				}
				else if (position > localBons.size() + 1) {
					int remoteBonsIndex = position - (localBons.size() + 2);
					return remoteBons.get(remoteBonsIndex);
				}
			}
			else {
				// Without local coupons there are no headers and positions index the remote list
				// directly.
				return remoteBons.get(position);
			}
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BonItemHolder viewHolder;
			// A recycled view matches the row's type because getViewTypeCount and getItemViewType
			// let the list reuse views per type, so the tag holds the right holder.
			if (convertView == null) {
				viewHolder = new BonItemHolder();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				
				switch (getItemViewType(position)) {
					case 0:
						convertView = inflater.inflate(R.layout.couponlist, parent, false);
						viewHolder.title = (TextView)convertView.findViewById(R.id.title);
						viewHolder.imageView = (NetworkImageView)convertView.findViewById(R.id.img);
						break;
				
					// Header layouts have no image, so imageView stays null and the checks below
					// skip it.
					case 1:
						convertView = inflater.inflate(R.layout.listview_bon_separator, parent, false);
						viewHolder.title = (TextView)convertView.findViewById(R.id.title);
						break;
				}
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (BonItemHolder)convertView.getTag();
			}

			JSONObject bonsItem = getItem(position);
			if (bonsItem != null && viewHolder != null) {
				String titleText = "";
				String rowType = bonsItem.optString("type");
				if ("separator".equals(rowType)) {
					int titleId = bonsItem.optInt("title");
					if (titleId > 0) {
						titleText = getString(titleId);
					}
				}
				else if ("localbon".equals(rowType)) {
					titleText = bonsItem.optString("title1");
				    if (viewHolder.imageView != null) {
				    	// Local coupons show the fixed list drawable as their default image.
				    	viewHolder.imageView.setDefaultImageResId(R.drawable.bon_list);
				        viewHolder.imageView.setVisibility(View.VISIBLE);
				    }
				}
				else {
					titleText = bonsItem.optString("title1");
				    if (viewHolder.imageView != null) {
				        // Remote rows clear the default image. Without an icon they set an empty
				        // URL and hide the image, so a recycled row shows no picture from an
				        // earlier coupon.
				        viewHolder.imageView.setDefaultImageResId(0);
				        if (bonsItem.has("icon")) {
				    		viewHolder.imageView.setImageUrl(bonsItem.optString("icon"), VolleyUtility.getInstance(getContext()).getImageLoader());
				    		viewHolder.imageView.setVisibility(View.VISIBLE);
				        }
				        else {
				    		viewHolder.imageView.setImageUrl("", VolleyUtility.getInstance(getContext()).getImageLoader());
				    		viewHolder.imageView.setVisibility(View.INVISIBLE);				        	
				        }
				    }
				}
							    
				if (viewHolder.title != null) {
					viewHolder.title.setText(titleText);
				}
			}
						
			return convertView;
		}
	}
	
	/**
	 * Holds the views found once at inflation and stored as the row's tag, so reuse skips
	 * findViewById.
	 */
	private static class BonItemHolder {
		public NetworkImageView imageView;
		public TextView title;
	}

}
