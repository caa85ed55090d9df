// Stand-in for Nokia's UI API (a device's API, served by no registry): only the member the game
// calls. The host has no vibration motor to drive, so a call does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
