package cn.zenvavan.test.bt2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;

/**
 * Bluetooth pairing helper for the pairing requests BTManager receives.
 */
public class ClsUtils {

    /**
     * Pairs with the device at that address using the pin. Returns whether bonding was started.
     */
    public static boolean pair(String address, String pin) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        device.setPin(pin.getBytes(Charset.forName("UTF-8")));
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        return device.createBond();
    }
}
