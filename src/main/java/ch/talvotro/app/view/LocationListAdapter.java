/*
 * Adapter that fills the locationlist row layout with each LocationList item's title and city. It
 * reuses recycled rows through a holder kept in the view tag, so findViewById runs only when a row
 * is first inflated.
 */
package ch.talvotro.app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.talvotro.app.R;

import java.util.List;

public class LocationListAdapter extends ArrayAdapter<LocationList> {

    private List<LocationList> locationList;
    private Context context;

    public LocationListAdapter(List<LocationList> locationList, Context ctx) {
        super(ctx, R.layout.locationlist, locationList);
        this.locationList = locationList;
        this.context = ctx;
    }

    /**
     * A recycled convertView already carries the DetailHolder set when it was inflated, so only
     * the texts are bound again, and the holder made at the top is dropped. The list given to the
     * constructor is shared with ArrayAdapter, so position indexes it directly.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        DetailHolder holder = new DetailHolder();
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.locationlist, null);

            holder.title = (TextView) v.findViewById(R.id.title);
            holder.city = (TextView) v.findViewById(R.id.city);
            v.setTag(holder);

        } else {
            holder = (DetailHolder) v.getTag();
        }
        LocationList p = locationList.get(position);
        holder.title.setText(p.getTitle());
        holder.city.setText(p.getCity());
        return v;
    }
    
    private static class DetailHolder {
        public TextView title;
        public TextView city;
    }
}
