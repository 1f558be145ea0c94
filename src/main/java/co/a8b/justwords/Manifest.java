/*
 * Holds the app's push-message permission name as a constant.
 */
package co.a8b.justwords;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.a8b.justwords.permission.C2D_MESSAGE";
        
    }
}
