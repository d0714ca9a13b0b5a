/*
 * Base service whose static fields hold the process-wide current power state, headset state and
 * Bluetooth device. Any class can read and write them without a service instance. It also provides
 * a default-preferences accessor.
 */
package com.pelderix.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelderix.android.utils.HeadsetState;
import com.pelderix.android.utils.PowerState;

public abstract class BTService extends Service {
    /**
     * This and the two fields below start as BATTERY, NONE and null until a setter runs, and a new
     * process begins again from these defaults.
     */
    private static PowerState currentPowerState = PowerState.BATTERY;
    public static final PowerState getCurrentPowerState() {
        return currentPowerState;
    }
    public static final void setCurrentPowerState(PowerState state) {
        currentPowerState = state;
    }
    
    private static HeadsetState currentHeadsetState = HeadsetState.NONE;
    public static final HeadsetState getCurrentHeadsetState() {
        return currentHeadsetState;
    }
    public static final void setCurrentHeadsetState(HeadsetState state) {
        currentHeadsetState = state;
    }
    
    private static BluetoothDevice currentBluetoothDevice = null;
    public static final BluetoothDevice getCurrentBluetoothDevice() {
        return currentBluetoothDevice;
    }
    public static final void setCurrentBluetoothDevice(BluetoothDevice device) {
        currentBluetoothDevice = device;
    }
    
    /**
     * Same default preferences file as the other BT base classes, reached through the application
     * context.
     */
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
}
