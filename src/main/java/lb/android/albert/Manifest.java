package lb.android.albert;

/**
 * This wrapper class provides a single namespace for the application's
 * Manifest constants.
 * 
 */
public final class Manifest {

    /**
     * Allows an application to receive C2DM messages.
     */
    public static final class permission {
        /**
         * Permissions are matched by exact name, so this value must match the declared permission.
         */
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
