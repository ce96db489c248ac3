/*
 * Recognizes Bluetooth devices by the first octets of their address and records which address was
 * last activated as the companion device. activateCompanionByBluetoothAddress passes the address
 * to PclUtilities, then stores it in the private "ingenico" preferences under "address".
 * activatedCompanionAddress reads that key back, so it only reports addresses that went through
 * the activation call.
 */
package com.pelbetix.lib.ingenico;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.ingenico.pclutilities.PclUtilities;

import java.util.Collection;
import java.util.HashSet;

public class IngenicoHelper {

    /**
     * Each entry is three octets in upper-case colon form.
     */
    private static final Collection<String> INGENICO_ADDRESSES = new HashSet<String>();
    static {
        INGENICO_ADDRESSES.add("00:03:81");
        INGENICO_ADDRESSES.add("54:7F:54");
        INGENICO_ADDRESSES.add("00:7F:54");
    }

    public static boolean isIngenicoDevice(BluetoothDevice device) {
        boolean isIngenico = false;
        String deviceAddress = device.getAddress();
        for (String startAddress : INGENICO_ADDRESSES) {
            // The match is a case-sensitive prefix test, so an address spelled with lower-case hex
            // digits never matches.
            if (deviceAddress.startsWith(startAddress)) {
                isIngenico = true;
                break;
            }
        }
        return isIngenico;
    }

    public static void activateCompanionByBluetoothAddress(Context context, String bluetoothAddress) {
        PclUtilities pclUtilities = new PclUtilities(context, context.getPackageName(), "pairing_addr.txt");
        pclUtilities.ActivateCompanion(bluetoothAddress);
        SharedPreferences sharedPreferences = context.getSharedPreferences("ingenico", Context.MODE_PRIVATE);
        // commit() writes synchronously, so activatedCompanionAddress sees the new value as soon
        // as this method returns.
        sharedPreferences.edit().putString("address", bluetoothAddress).commit();
    }

    public static String activatedCompanionAddress(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ingenico", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing has been activated.
        return sharedPreferences.getString("address", "");
    }
}
