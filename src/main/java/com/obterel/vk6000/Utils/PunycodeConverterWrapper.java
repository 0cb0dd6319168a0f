/*
 * Exposes one native URL conversion from JniLib, which loads when the class initialises.
 */
package com.obterel.vk6000.Utils;

public class PunycodeConverterWrapper {

    static
    {
        System.loadLibrary("JniLib");
    }

    public native String Convert(String url);

}
