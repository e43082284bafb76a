/*
 * Builds the detail screen once from the intent: the EXTRA_OPTIONS string is parsed as JSON and
 * passed to a fragment, and EXTRA_CONTEXT chooses which fragment that is.
 */
package ch.talvotro.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ch.talvotro.app.fragment.CouponDetailFragment;
import ch.talvotro.app.fragment.LocationDetailFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one bon ("coupon") or one location ("location"), given as JSON in the extras.
 */
public class DetailActivity extends FragmentActivity {
    public static final String EXTRA_CONTEXT = "ch.talvotro.app.activity.DetailActivity.EXTRA_CONTEXT";
    public static final String EXTRA_OPTIONS = "ch.talvotro.app.activity.DetailActivity.EXTRA_OPTIONS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment that was added earlier, so
        // adding it again would put a second copy on screen.
        if (savedInstanceState == null) {
            JSONObject options;
            try {
                options = new JSONObject(getIntent().getStringExtra(EXTRA_OPTIONS));
            } catch (JSONException e) {
                // Options that cannot be parsed close the activity, and nothing is shown.
                finish();
                return;
            }
            Fragment detail;
            // Any other value, including a missing extra, leads to the location screen.
            if ("coupon".equals(getIntent().getStringExtra(EXTRA_CONTEXT))) {
                detail = CouponDetailFragment.newInstance(options);
            } else {
                detail = LocationDetailFragment.newInstance(options);
            }
            // No layout is set, so the fragment fills the activity's content view.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commit();
        }
    }
}
