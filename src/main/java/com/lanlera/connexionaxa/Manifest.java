package com.lanlera.connexionaxa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name built as the package name followed by ".permission.C2D_MESSAGE".
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanlera.connexionaxa.permission.C2D_MESSAGE";
    }
}
