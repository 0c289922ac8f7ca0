/*
 * Describes one alarm input: its pin, contact type (normally open or closed) and 24-hour, delayed
 * and bypassed flags. It turns a raw pin reading into a tripped answer and builds a short type
 * label.
 */
package com.ev.panel;

/** Bir alarm bölgesi (pin, kontak tipi ve çalışma şekli). */
public class AlarmZone {
    public String name = "Bölge";
    public int pin;
    public boolean isNo, isNc, is24Hours, isDelayed, isBypassed;

    public AlarmZone(String name, int pin, boolean isNo, boolean isNc,
                     boolean is24Hours, boolean isDelayed, boolean isBypassed) {
        this.name = name;
        this.pin = pin;
        this.isNo = isNo;
        this.isNc = isNc;
        this.is24Hours = is24Hours;
        this.isDelayed = isDelayed;
        this.isBypassed = isBypassed;
    }

    /** val: pin değeri 0/1; negatif değer tetiklenmemiş sayılır. */
    public boolean isTripped(int val) {
        if (val < 0) return false;
        // With both contact flags set, either reading trips; with neither set, nothing trips.
        if (isNo && val == 1) return true;
        if (isNc && val == 0) return true;
        return false;
    }

    public String typeLabel() {
        // NC is checked first, so it wins when both contact flags are set.
        String t = isNc ? "NC" : (isNo ? "NO" : "?");
        if (is24Hours) t += " · 24s";
        if (isDelayed) t += " · gecikmeli";
        return t;
    }
}
