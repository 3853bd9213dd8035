package ait.com.locationfaker;

public class FavoriteLocation extends LocationInfo {
    /**
     * A fixed serialVersionUID keeps serialized favorites readable after the class changes.
     */
    private static final long serialVersionUID = -582541926822169705L;

    public FavoriteLocation() {
        super();
    }

    public FavoriteLocation(String name, double lat, double lng) {
        super(name, lat, lng);
    }
}
