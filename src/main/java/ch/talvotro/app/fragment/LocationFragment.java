/*
 * Fetches a list of locations as JSON from a remote URL and shows them either as a searchable list
 * or as markers on a Google map, switched from the options menu. onActivityCreated starts one
 * Volley request. Its response fills the adapter, keeps a full copy for searching and for markers,
 * and sorts the list by city. The map fragment is created on the first switch to the map. Markers
 * are drawn by whichever happens last, the map finishing loading or the data arriving, and the
 * mapLoaded flag links the two. Tapping a list row or a marker's info window opens DetailActivity
 * with that location's JSON.
 */
package ch.talvotro.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import ch.talvotro.app.R;
import ch.talvotro.app.activity.DetailActivity;
import ch.talvotro.app.helper.VolleyUtility;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	ListView locationListView;
	EditText searchEditText;
	LocationsAdapter locationAdapter;
	View listContainer, mapContainer;
	/**
	 * Links each marker drawn by addMarkers to its location, so an info-window tap can find the
	 * object; it is cleared together with the map on every redraw.
	 */
	Map<Marker, JSONObject> markersMap = new HashMap<Marker, JSONObject>();
	/**
	 * Null until onMapReady delivers the map; showMap requests the map only while this is null.
	 */
	GoogleMap googleMap;
	/** Set once the map has loaded; locations that arrive later are then added at once. */
	private boolean mapLoaded;
	/**
	 * Non-null while a request is pending; both listeners set it back to null, so
	 * loadLocationsFromRemote starts a new request only when none is in flight.
	 */
	private JsonObjectRequest loadLocationsRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called and the map and list actions never
		// appear.
		setHasOptionsMenu(true);
		if(savedInstanceState==null)
			Log.e("TALVOTRO", "LocationFragment: onCreate savedInstanceState == null");
		// Created once per fragment instance, before any view exists, so its items and filter are
		// kept when only the view is re-created.
		locationAdapter = new LocationsAdapter(getActivity(), android.R.layout.simple_list_item_activated_1);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		// A cancelled Volley request delivers no response, so the listeners do not run after the
		// fragment has lost its activity.
		if (loadLocationsRequest != null && !loadLocationsRequest.isCanceled()) {
			loadLocationsRequest.cancel();
		}
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
	    inflater.inflate(R.menu.location, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The two own actions are reported as handled; any other id goes to the superclass.
		if (item.getItemId() == R.id.action_map)
			showMap();
		else if (item.getItemId() == R.id.action_list)
			showList();
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("TALVOTRO", "LocationFragment: onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_location, container,
				false);
		
		listContainer = rootView.findViewById(R.id.locationContainerList);
		mapContainer = rootView.findViewById(R.id.locationContainerMap);

		// ListView
		locationListView = (ListView) rootView.findViewById(R.id.locationListView);
		locationListView.setOnItemClickListener(this);
		locationListView.setAdapter(locationAdapter);
		
		// Search
		searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs the filter on the whole text; an emptied field brings back
				// the full list.
				if (locationAdapter != null) {
					Log.e("TALVOTRO","filter for: "+s.toString());
					locationAdapter.getFilter().filter(s.toString());
				}
			}
		});
		

		if(savedInstanceState==null)
			Log.e("TALVOTRO", "LocationFragment: onCreateView savedInstanceState == null");
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs each time the activity is created; the guard in loadLocationsFromRemote prevents a
		// second request while one is pending.
		loadLocationsFromRemote();
	}
	
	@Override
	public void onResume() {
		getActivity().setTitle(R.string.location);
		super.onResume();
	}

	private void showMap() {
		// The containers are only hidden and shown, not removed, so switching back and forth keeps
		// both views.
		mapContainer.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.INVISIBLE);
		
		// Setup the mapfragment
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentByTag("DAS_IST_DIE_KARTE");
		if (mapFragment == null) {
			// First-time options: a fixed start position at zoom 7, compass off, zoom controls and
			// all gestures on.
			GoogleMapOptions options = new GoogleMapOptions()
					.camera(CameraPosition.fromLatLngZoom(new LatLng(47.031668,8.381484), 7)).compassEnabled(false)
					.mapType(GoogleMap.MAP_TYPE_NORMAL).rotateGesturesEnabled(true)
					.scrollGesturesEnabled(true).zoomControlsEnabled(true)
					.zoomGesturesEnabled(true);
			Log.e("TALVOTRO", "ERSTELLE NEUE KARTE INSTANCE");
		    mapFragment = SupportMapFragment.newInstance(options);	
		    getChildFragmentManager().beginTransaction()
		    	.add(R.id.locationContainerMap, mapFragment, "DAS_IST_DIE_KARTE")
		    	.commit();
		}
		// A map fragment restored after rotation is found by its tag and still needs this call.
		if (googleMap == null) {
			// The map arrives asynchronously; setupGoogleMap stores it, and after that showMap no
			// longer asks.
			mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					setupGoogleMap(map);
				}
			});
		}
		
	}

	/**
	 * Stores the map, sends info-window taps to DetailActivity and draws markers only after the
	 * map reports loaded, since a bounds-based camera move needs a laid-out map.
	 */
	private void setupGoogleMap(GoogleMap map) {
		googleMap = map;
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Every marker on the map comes from addMarkers, which records it here, so the
				// lookup finds its location.
				JSONObject selectedObj = markersMap.get(marker);

				Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
				detailIntent.putExtra(DetailActivity.EXTRA_CONTEXT, "location");
				detailIntent.putExtra(DetailActivity.EXTRA_OPTIONS,
						selectedObj.toString());
				startActivity(detailIntent);
			}
		});
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				mapLoaded = true;
				addMarkers();
			}
		});
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
	}
	
	/**
	 * Redraws from scratch: empties the map and markersMap, adds one red marker per stored
	 * location, titled by city with the location title as snippet, and fits the camera around all
	 * of them.
	 */
	private void addMarkers() {
		if (googleMap != null && locationAdapter != null) {
			markersMap.clear();
			googleMap.clear();

			LatLngBounds.Builder bounds = LatLngBounds.builder();
			// Uses the full list, not the search result, so the map always shows every location.
			// This is null until the first response arrives; while it is null or empty no markers are
			// added and the camera stays where it is.
			ArrayList<JSONObject> allItems = locationAdapter.getShadowCopy();
			if (allItems != null && !allItems.isEmpty()) {
				for (int i = 0; i < allItems.size(); i++) {
					JSONObject obj = allItems.get(i);
					LatLng geopos = new LatLng(obj.optDouble("lat"),obj.optDouble("lon"));
					bounds.include(geopos);

					// Marker
					MarkerOptions markerOpts = new MarkerOptions()
							.position(geopos).title(obj.optString("city"))
							.snippet(obj.optString("title"))
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					Marker marker = googleMap.addMarker(markerOpts);
					markersMap.put(marker, obj);

				}
				
				LatLngBounds mapBounds = bounds.build();
				// 100 is the padding in pixels between the outermost markers and the edge of the
				// map.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 100));
			}
		}
	}
	
	private void showList() {
		mapContainer.setVisibility(View.INVISIBLE);
		listContainer.setVisibility(View.VISIBLE);
	}
	
	private void loadLocationsFromRemote() {
		// A new request starts only when none exists or the last one was cancelled; otherwise the
		// call just logs.
		if (loadLocationsRequest == null || loadLocationsRequest.isCanceled()) {
			String url = getString(R.string.location_url);
			loadLocationsRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					Log.e("TALVOTRO", "LOCATIONS FOUND!!");

					if (locationAdapter != null) {
						// A response without "items" leaves the list unchanged, and entries that
						// are not JSON objects are skipped.
						JSONArray locations = response.optJSONArray("items");
						if (locations != null) {
							ArrayList<JSONObject> addedArray = new ArrayList<JSONObject>();
							for (int i = 0; i < locations.length(); i++) {
								JSONObject obj = locations.optJSONObject(i);
								if (obj != null) {
									addedArray.add(obj);
								}
							}
							locationAdapter.clear();
							locationAdapter.addAll(addedArray);
							// The copy is taken before sorting, so it keeps the server's order
							// while the adapter's list is ordered by city.
							locationAdapter.setShadowCopy(addedArray);
							// String.compareTo is case-sensitive, so "Zug" sorts before "aarau"
							// because 'Z' comes before 'a'.
							locationAdapter.sort(new Comparator<JSONObject>() {
								@Override
								public int compare(JSONObject one, JSONObject two) {
									return one.optString("city").compareTo(two.optString("city"));
								}
							});
							// If the map has not finished loading, onMapLoaded draws the markers
							// later from the stored copy.
							if (mapLoaded) {
								addMarkers();
							}
						}
					}

					// Clearing the field lets a later call start a fresh request.
					loadLocationsRequest = null;
				}

			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("TALVOTRO", "ERROR RESPONSE" + error);
					loadLocationsRequest = null;
				}
			});
			
			VolleyUtility.getInstance(getActivity()).addToRequestQueue(loadLocationsRequest);
		} else {
			Log.e("TALVOTRO", "NOT AGAIN LOADING");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.equals(locationListView)) {
			// The position refers to the adapter's current, possibly filtered, items.
			JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
			if (obj != null) {
				Intent detailIntent = new Intent(getActivity(), DetailActivity.class);
				detailIntent.putExtra(DetailActivity.EXTRA_CONTEXT, "location");
				detailIntent.putExtra(DetailActivity.EXTRA_OPTIONS, obj.toString());
				startActivity(detailIntent);
			}
		}
	}

	
	/**
	 * Caches a row's two text views in its tag so recycled rows skip findViewById.
	 */
	private static class LocationItemHolder {
		public TextView title;
		public TextView city;
	}

	
	
	// LocationsAdapter
	private class LocationsAdapter extends ArrayAdapter<JSONObject> {
		
		/**
		 * Full, unfiltered list kept apart from the adapter's own items, which the filter
		 * replaces; null until the first response.
		 */
		private ArrayList<JSONObject> shadowCopyOfAllItems;
		private LocationArrayFilter locationFilter;
		
		public LocationsAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void setShadowCopy(ArrayList<JSONObject> originalCopy) {
			shadowCopyOfAllItems = new ArrayList<JSONObject>();
			// Copying into a new list means later clear and addAll calls on the adapter leave this
			// copy unchanged.
			shadowCopyOfAllItems.addAll(originalCopy);
		}
		
		public ArrayList<JSONObject> getShadowCopy() {
			return shadowCopyOfAllItems;
		}
		
		@Override
		public void addAll(Collection<? extends JSONObject> collection) {
			super.addAll(collection);
		}
		
		@Override
		public Filter getFilter() {
			// One filter is created lazily and reused for every search.
			if (locationFilter == null) {
				locationFilter = new LocationArrayFilter();
			}
			return locationFilter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LocationItemHolder holder = null;
			// A fresh row is inflated only when there is no recycled view; otherwise its holder is
			// read back from the tag.
			if (convertView == null) {
				holder = new LocationItemHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.locationlist, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.city = (TextView) convertView.findViewById(R.id.city);
				convertView.setTag(holder);
			} else {
				holder = (LocationItemHolder)convertView.getTag();
			}
			
			JSONObject item = getItem(position);
			
			if (item != null && holder != null) {
				holder.title.setText(item.optString("title"));
				// The city is shown in upper case using the default locale.
				holder.city.setText(item.optString("city").toUpperCase());
			}
			
			return convertView;
		}

		
		private class LocationArrayFilter extends Filter {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The text is matched anywhere inside the title or city, case-insensitively. For
				// example, "ber" matches both "Bern" and "Oberdorf".
				constraint = constraint.toString().toLowerCase();
				
				if (constraint != null && constraint.toString().length() > 0) {
					ArrayList<JSONObject> newValues = new ArrayList<JSONObject>();
					
					String searchText = constraint.toString().toLowerCase();

					// Filter runs this method on a worker thread; it only reads the stored copy.
					int imax = shadowCopyOfAllItems.size();
					
					for (int i = 0; i < imax; i++) {
						JSONObject item = shadowCopyOfAllItems.get(i);
						String itemTitle = item.optString("title").toLowerCase();
						String itemCity = item.optString("city").toLowerCase();
						
						// A location matches when the text occurs in either field; all other
						// locations are dropped.
						if (itemTitle.contains(searchText) || itemCity.contains(searchText)) {
							newValues.add(item);
						}
					}
					
					results.count = newValues.size();
					results.values = newValues;
					
				} else {
					synchronized (this) {
						// An empty search returns the stored copy itself as the result.
						results.values = shadowCopyOfAllItems;
						results.count = shadowCopyOfAllItems.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. The results are added into the adapter's own list, so the
				// stored copy stays intact even when results.values is that very list.
				clear();
				ArrayList<JSONObject> values = (ArrayList<JSONObject>)results.values;
				if (values != null) {
					addAll(values);
				}
				notifyDataSetChanged();
			}
		}
		
	}
	// !LocationsAdapter
	
}
