/*
 * Looks up the hidden android.os.Gpio write and read methods once by reflection. The static
 * wrappers report failure as false or -1 instead of throwing. setAllPower writes to all four power
 * pins through write.
 */
package com.ev.panel;

import java.lang.reflect.Method;

/**
 * Access to the OEM board's hidden android.os.Gpio API, invoked by reflection.
 * Check {@link #available()} first.
 */
public class GpioHelper {
    public static final char PORT = 'h';
    public static final int[] POWER_PINS = {20, 22, 23, 24};
    private static boolean inited;
    private static Method mWrite, mRead;
    private static void init(){
        // inited is set before the lookup, so a missing class or method is tried only once and
        // later calls see null.
        if(inited) return; inited = true;
        Class<?> g;
        try { g = Class.forName("android.os.Gpio"); } catch(Exception e){ return; }
        try { mWrite = g.getMethod("writeGpio", char.class, int.class, int.class); } catch(Exception e){}
        try { mRead  = g.getMethod("readGpio",  char.class, int.class); } catch(Exception e){}
    }
    public static boolean available(){ init(); return mWrite != null; }
    public static boolean write(char port, int pin, int val){
        init(); if(mWrite == null) return false;
        // The Gpio methods are called with a null receiver, so they must be static.
        try { mWrite.invoke(null, port, pin, val); return true; } catch(Exception e){ return false; }
    }
    public static int read(char port, int pin){
        init(); if(mRead == null) return -1;
        // A result that is not an Integer gives -1, the same as a missing method.
        try { Object r = mRead.invoke(null, port, pin); return (r instanceof Integer)?(Integer)r:-1; }
        catch(Exception e){ return -1; }
    }
    /** Writes the same value to all POWER_PINS on port h. Returns how many writes succeeded. */
    public static int setAllPower(int val){
        int ok = 0;
        // Example: with the API absent every write fails and the result is 0; if all four pins are
        // written, it is 4.
        for(int p : POWER_PINS) if(write(PORT, p, val)) ok++;
        return ok;
    }
}
