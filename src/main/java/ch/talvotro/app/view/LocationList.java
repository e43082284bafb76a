package ch.talvotro.app.view;

/**
 * One row of LocationListAdapter: a location's title and city.
 */
public class LocationList {
    private String title;
    private String city;

    public LocationList(String title, String city) {
        this.title = title;
        this.city = city;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }
}
