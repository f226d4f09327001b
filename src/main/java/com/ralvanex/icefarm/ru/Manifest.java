package com.ralvanex.icefarm.ru;

/** Automatically generated file. DO NOT MODIFY */

public final class Manifest {
    public static final class permission {
        /**
         * The package prefix keeps this permission name unique to this app.
         */
        public static final java.lang.String C2D_MESSAGE = "com.ralvanex.icefarm.ru.permission.C2D_MESSAGE";
    }
}
