/*
 * Holds the map-receive permission name as a constant.
 */
package ait.com.locationfaker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="ait.com.taxinavi.permission.MAPS_RECEIVE";
    }
}
