/*
 * Holds permission name strings as constants in a nested permission class, so code refers to each
 * one by field rather than by literal.
 */
package tv.milevex.cfl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.oneup.MobileCFL.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.oneup.MobileCFL.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA="com.oneup.MobileCFL.permission.UA_DATA";
    }
}
