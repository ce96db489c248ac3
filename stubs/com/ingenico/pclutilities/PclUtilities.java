/*
 * Stand-in for the Ingenico PCL class PclUtilities: on a phone it picks the Bluetooth card
 * terminal the PCL service talks to, and that terminal is a device that is not here. Activating a
 * companion writes its address to the pairing file named in the constructor, in the app's files.
 */
package com.ingenico.pclutilities;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PclUtilities {
    private static final String TAG = "PclUtilities";

    private final Context context;
    private final String fileName;

    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * An empty address leaves no terminal activated.
     */
    public boolean ActivateCompanion(String bluetoothAddress) {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bluetoothAddress.getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + fileName, e);
            return false;
        }
    }
}
