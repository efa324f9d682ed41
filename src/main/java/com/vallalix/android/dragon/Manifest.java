/*
 * Holds one permission name as a constant in a nested permission class.
 */
package com.vallalix.android.dragon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vallalix.android.dragon.permission.C2D_MESSAGE";
    }
}
