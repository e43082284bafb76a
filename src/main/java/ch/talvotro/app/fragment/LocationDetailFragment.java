/*
 * Shows one location, given as a JSON object, as an HTML page in a WebView built from the bundled
 * location.html asset. onCreateView parses the object back from the arguments when the field is
 * empty. It then fills the template's ###…### placeholders with HTML-escaped fields and an
 * opening-hours table, and loads the result with the asset folder as base URL. The WebView never
 * follows a tapped link itself: the client hands mailto, tel, the swidroapp-openmap scheme and any
 * other URL to other apps as intents. Create the fragment through newInstance so the arguments
 * exist.
 */
package ch.talvotro.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.talvotro.app.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetailFragment extends Fragment {

	/**
	 * Argument key under which the location's JSON text is stored.
	 */
	private static final String ARG_OBJ = "obj";
	/**
	 * Only in memory, so it is null after the system re-creates the fragment; onCreateView then
	 * parses it again from the arguments.
	 */
	private JSONObject obj;

	private final String TAG = getClass().getSimpleName();
	private WebView mDetailView;

	public static LocationDetailFragment newInstance(JSONObject obj) {
		LocationDetailFragment fragment = new LocationDetailFragment();
		fragment.setObj(obj);
		// The arguments outlive re-creation of the fragment; onCreateView reads them back.
		Bundle args = new Bundle();
		// obj must not be null, since toString is called on it.
		args.putString(ARG_OBJ, obj.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.location);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String html = "";
		mDetailView = new WebView(getActivity());

		InputStream inputStreamHTML;
		try {
			// Parses the arguments only when the field is empty; a JSONException here skips the
			// whole page build and leaves html empty.
			if (getObj() == null) {
				setObj(new JSONObject(getArguments().getString(ARG_OBJ)));
			}
			inputStreamHTML = getActivity().getAssets().open("location.html");
			// The whole asset is read into one buffer sized by available(), and the page text is
			// decoded from it below with the platform default charset.
			int sizeHTML = inputStreamHTML.available();
			byte[] buffer = new byte[sizeHTML];
			inputStreamHTML.read(buffer);
			inputStreamHTML.close();

			JSONArray openHoursItems = new JSONArray();
			// A missing or JSON-null "open" leaves the empty array, so no table is built and
			// ###HOURS### becomes "".
			if (!getObj().isNull("open")) {
				openHoursItems = getObj().getJSONArray("open");
			}

			String openHoursHTML = "";
			if (openHoursItems.length() > 0) {
				String className = "";
				openHoursHTML = "<table class=\"hours\" width=\"100%%\" cellpadding=\"0\" cellspacing=\"0\">";
				openHoursHTML += "<tr><td class=\"col2\" colspan=\"2\">"
						+ getActivity().getString(R.string.opening_hours)
						+ "</td></tr>";
				// className is set only on the final pass, so only the last row's first cell gets
				// class "last"; with three entries, rows 0 and 1 have none and row 2 has it.
				for (int i = 0; i < openHoursItems.length(); i++) {
					if (i + 1 == openHoursItems.length())
						className = " class=\"last\"";
					JSONObject single = openHoursItems.getJSONObject(i);
					openHoursHTML += "<tr><td class=\"col1\" " + className
							+ " >"
							+ htmlText(single, "title");
					openHoursHTML += "</td><td class=\"col2\">"
							+ htmlText(single, "hours") + "</td></tr>";
				}
				openHoursHTML += "</table>";
			}

			// Each replace changes every occurrence of its placeholder; keys that are absent or
			// null give "".
			html = new String(buffer);
			html = html.replace("###TITLE###", htmlText(getObj(), "title"));
			html = html.replace("###NAME###", htmlText(getObj(), "name"));
			html = html.replace("###STREET###", htmlText(getObj(), "street"));
			html = html.replace("###ZIP###", htmlText(getObj(), "zip"));
			html = html.replace("###CITY###", htmlText(getObj(), "city"));
			html = html.replace("###PHONE_DISPLAY###",
					htmlText(getObj(), "phone_display"));
			html = html.replace("###FAX_DISPLAY###",
					htmlText(getObj(), "fax_display"));
			html = html.replace("###EMAIL_DISPLAY###",
					htmlText(getObj(), "email_display"));
			html = html.replace("###WWW_DISPLAY###",
					htmlText(getObj(), "www_display"));

			// The hours table goes in unescaped because it is markup; the text inside its cells
			// was already escaped by htmlText.
			html = html.replace("###HOURS###", openHoursHTML);

			html = html.replace("###PHONE_URL###", htmlText(getObj(), "phone_url"));
			html = html.replace("###EMAIL_URL###", htmlText(getObj(), "email_url"));
			html = html.replace("###WWW_URL###", htmlText(getObj(), "www_url"));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mDetailView.setVisibility(View.VISIBLE);
		mDetailView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mDetailView.getSettings().setJavaScriptEnabled(true);
		mDetailView.getSettings().setAppCacheEnabled(false);
		mDetailView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The default user agent gets " android" appended.
		mDetailView.getSettings().setUserAgentString(
				mDetailView.getSettings().getUserAgentString() + " android");
		mDetailView.clearCache(true);

		mDetailView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				// Returning true for every URL keeps all navigation out of this WebView; each
				// branch passes the URL on as an intent instead.
				if (urlNewString.startsWith("mailto:")) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto", urlNewString.replace("mailto:", ""), null));
					startActivity(Intent.createChooser(emailIntent,
							getString(R.string.send_mail)));
				} else if (urlNewString.startsWith("tel:")) {
					Intent intentTel = new Intent(Intent.ACTION_DIAL);
					intentTel.setData(Uri.parse(urlNewString));
					// Dialing starts only when some app resolves the intent; otherwise the tap
					// does nothing.
					if (intentTel.resolveActivity(getActivity().getPackageManager()) != null) {
						startActivity(intentTel);
					}
				} else if (urlNewString.startsWith("swidroapp-openmap:")) {

					try {
						// Missing coordinates become 0.0 and a missing title "". For example, lat
						// 46.5, lon 7.4 and title "Office" give
						// geo:46.5,7.4(Office)?q=46.5%2C7.4(Office)&z=12.
						double lat = !getObj().isNull("lat") ? getObj().getDouble("lat") : 0.0;
						double lon = !getObj().isNull("lon") ? getObj().getDouble("lon") : 0.0;
						String title = !getObj().isNull("title") ? getObj().getString("title") : "";

						String uriBegin = "geo:" + lat + "," + lon + "(" + title + ")";
						String query = lat + "," + lon + "(" + title + ")";
						String encodedQuery = Uri.encode(query);
						String uriString = uriBegin + "?q=" + encodedQuery + "&z=12";
						android.net.Uri uri = android.net.Uri.parse(uriString);
						Intent map = new Intent(android.content.Intent.ACTION_VIEW, uri);
						startActivity(map);

					} catch (JSONException e) {
					} catch (ActivityNotFoundException e) {
					}

				} else {
					// Any other URL, such as an http link, opens through ACTION_VIEW; when no app
					// handles it the exception is caught and nothing happens.
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(urlNewString));
					try {
						startActivity(viewIntent);
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
		});
		
		// The asset folder as base URL lets relative references in the template resolve to bundled
		// files.
		mDetailView.loadDataWithBaseURL("file:///android_asset/", html,
				"text/html", "utf-8", null);

		return mDetailView;

	}

	/**
	 * Returns the value HTML-escaped by TextUtils.htmlEncode, or "" when the key is absent or JSON
	 * null; "A & B" becomes "A &amp; B".
	 */
	private static String htmlText(JSONObject source, String key)
			throws JSONException {
		return !source.isNull(key) ? TextUtils.htmlEncode(source.getString(key)) : "";
	}

	public JSONObject getObj() {
		return obj;
	}

	public void setObj(JSONObject obj) {
		this.obj = obj;
	}

}
