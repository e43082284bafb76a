/*
 * Tests LocationListAdapter on its own. getView with a null convertView builds a row showing an
 * item's title and city, and passing that row back for another position returns the same view
 * refilled with that item's text.
 */
package ch.talvotro.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.talvotro.app.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationListAdapterTest {

    @Test
    public void rowsShowTitleAndCityAndRecycledRowsAreRefilled() {
        LocationListAdapter adapter = new LocationListAdapter(Arrays.asList(
                new LocationList("Talvotro See", "Luzern"), new LocationList("Talvotro Bahnhof", "Bern")),
                RuntimeEnvironment.getApplication());
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent);
        assertEquals("Talvotro See Luzern", texts(row));
        // assertSame shows that the convertView is reused rather than a new row being inflated.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals("Talvotro Bahnhof Bern", texts(row));
    }

    private static String texts(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.city)).getText();
    }
}
