/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package de.garnovik.rainforecast2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.garnovik.rainforecast2.permission.C2D_MESSAGE";
    }
}
