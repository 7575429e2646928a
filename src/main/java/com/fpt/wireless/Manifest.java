/*
 * Exposes a single permission-name string constant for other code to reference.
 */
package com.fpt.wireless;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.hco.gowireless.permission.C2D_MESSAGE";
    }
}
