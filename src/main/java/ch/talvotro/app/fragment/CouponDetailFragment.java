/*
 * Shows one coupon as HTML in a WebView. The coupon arrives as a JSON string in the fragment
 * arguments via newInstance, and onCreate parses it. onCreateView fills placeholders in the
 * bon.html asset with the coupon's encoded fields. Links clicked in the page come back through
 * shouldOverrideUrlLoading: redeem links either hand the coupon to the helper or close the host
 * activity, and other links open in another app.
 */
package ch.talvotro.app.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.talvotro.app.R;
import ch.talvotro.app.helper.DataHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponDetailFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();

    public static final String ARG_SELECTEDITEM = "ch.talvotro.memberapp.fragment.CouponDetailFragment.ARG_SELECTEDITEM";

    /**
     * Set in onAttach and cleared in onDetach, so the end-process link only finishes an activity
     * the fragment is still attached to.
     */
    private Activity attachedToActivity;
    private JSONObject selectedItem;
    private WebView mDetailView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CouponDetailFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
 
        attachedToActivity = activity;
    }



    @Override
    public void onDetach() {
        super.onDetach();

        attachedToActivity = null;
    }

    /**
     * Use this factory rather than the bare constructor: onCreate reads the JSON string only from
     * these arguments.
     */
    public static CouponDetailFragment newInstance(JSONObject json) {
        CouponDetailFragment f = new CouponDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTEDITEM, json.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.bon);
        
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String item = getArguments().getString(ARG_SELECTEDITEM);
            // A string that does not parse leaves an empty object, so every optString below yields
            // an empty string and optLong yields 0.
            selectedItem = new JSONObject(item);
            Log.e("TALVOTRO", selectedItem.toString(4));
        } catch (JSONException e) {
            selectedItem = new JSONObject();
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	String html = "";
    	InputStream is;
    	
    	mDetailView = new WebView(getActivity());
    	
    	String bonhtml = "bon.html";
    	// If reading the asset fails, html stays empty and an empty page is loaded below.
    	try {
    		is = getActivity().getAssets().open(bonhtml);
    		int size = is.available();
    		byte[] buffer = new byte[size];
    		is.read(buffer);
    		is.close();
    		html = new String(buffer);
       	
    		/*Build our html string!*/
    		//image
    		String image = selectedItem.optString("image");
    			
    		//bon erstellt am
    		if ("localbon".equals(selectedItem.optString("type"))) {
    			// Local coupons use a fixed image from the assets and get a validity line built
    			// from their creation time.
    			image = "bon_detail.png";
    				
    			// cr is taken as seconds and multiplied by 1000 for the milliseconds Date expects;
    			// a missing cr gives 0 and so the epoch.
    			Date creationDate = new Date(selectedItem.optLong("cr") * 1000);
    			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    				
    			String validText = String.format("%s %s", (getString(R.string.bon_erstellt_am)), df.format(creationDate));
    			// Filled before the generic valid_text replacement below, so for local coupons
    			// that later call finds this placeholder already replaced.
    			html = html.replace("###VALID_TEXT###", validText);
    		}
    			
    		// Each field is HTML-encoded so characters such as < or & in the JSON appear as text
    		// instead of markup.
    		html = html.replace("###IMAGE###", TextUtils.htmlEncode(image));
    		html = html.replace("###TITLE2###", TextUtils.htmlEncode(selectedItem.optString("title2")));
    		html = html.replace("###TITLE3###", TextUtils.htmlEncode(selectedItem.optString("title3")));
    		html = html.replace("###TEXT1###", TextUtils.htmlEncode(selectedItem.optString("text1")));
    		html = html.replace("###VALID_TEXT###", TextUtils.htmlEncode(selectedItem.optString("valid_text")));
    		html = html.replace("###TEXT2###", TextUtils.htmlEncode(selectedItem.optString("text2")));
    		html = html.replace("###TXT-REDEEM###", getResources().getString(R.string.redeem));
    		html = html.replace("###TXT-REDEEM-NO###", getResources().getString(R.string.redeem_no));
    			
    		html = html.replace("###BON-ID###", TextUtils.htmlEncode(selectedItem.optString("id")));
    		html = html.replace("###BON-REDEEMABLE###", TextUtils.htmlEncode(selectedItem.optString("redeemable")));
    		
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	mDetailView.setVisibility(View.VISIBLE);
    	
        mDetailView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mDetailView.getSettings().setJavaScriptEnabled(true);
    	
    	// Caching is switched off and cleared so each view renders from the freshly built string.
    	mDetailView.getSettings().setAppCacheEnabled(false);
    	mDetailView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	
    	String ua = mDetailView.getSettings().getUserAgentString();
    	ua = ua + " android";
    	mDetailView.getSettings().setUserAgentString(ua);

    	mDetailView.clearCache(true);
    	
    	mDetailView.setWebViewClient(new WebViewClient(){
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    		}

    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {

    			// Returning true below for every URL keeps the WebView from navigating on its own;
    			// redeem links are matched by their prefix and by a step word anywhere in the URL.
    			if (url.startsWith("swidroapp-redeem")) {
    				if (url.contains("begin-process")) {
    					Log.e("TALVOTRO", "begin-process");
    					DataHelper.getInstance(getActivity().getApplicationContext()).redeemBon(selectedItem);
    				} else if (url.contains("end-process")) {
    					Log.e("TALVOTRO", "end-process");
    					if (attachedToActivity != null) {
    						attachedToActivity.finish();
    					}
    				}
    			} else {
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setData(Uri.parse(url));
    				try {
    					// With no app able to open the link, the exception is swallowed and the
    					// click does nothing.
    					startActivity(i);
    				} catch (ActivityNotFoundException e) {
    				}
    			}

    			return true;
    		}
    	});

    	// The asset base URL lets relative names in the page, such as bon_detail.png, load from
    	// the app's assets.
    	mDetailView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        return mDetailView;
    }

    /**
     * Returns the parsed coupon, or the empty object left by a parse failure.
     */
    public JSONObject getObj() {
        return this.selectedItem;
    }

}
