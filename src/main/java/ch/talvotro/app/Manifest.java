/*
 * Permission name constants, one string each for cloud messages and for receiving maps.
 */
package ch.talvotro.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ch.talvotro.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ch.talvotro.app.permission.MAPS_RECEIVE";
    }
}
