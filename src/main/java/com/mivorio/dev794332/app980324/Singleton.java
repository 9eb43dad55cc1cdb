/*
 * Holds one instance, created when the nested holder class first initializes.
 */
package com.mivorio.dev794332.app980324;

public final class Singleton {

    private Singleton() { }

    static final class InstanceHolder {
        public static final Singleton INSTANCE = new Singleton();
    }
}
