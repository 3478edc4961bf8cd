/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry here serves. setLights drives
 * the phone's backlight, a device the emulator does not have, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
