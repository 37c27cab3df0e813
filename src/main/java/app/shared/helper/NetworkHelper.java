/*
 * Reads hardware addresses from the JVM's list of network interfaces and picks the device's
 * address by interface name.
 */
package app.shared.helper;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkHelper {

    /** The hardware address of the interface as "AA:BB:CC:DD:EE:FF", or "" when it has none. */
    public static String getMacAddress(String interfaceName) {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names match ignoring case. The first match ends the search, whether or not it
                // has an address.
                if (!network.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = network.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder builder = new StringBuilder();
                // Bytes are joined with colons as two upper-case hex digits each, negative bytes
                // included, so -1 becomes FF.
                for (byte b : mac) builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02X", b));
                return builder.toString();
            }
        } catch (SocketException e) {
            // An error while listing the interfaces is logged and gives the same result as a
            // missing interface.
            e.printStackTrace();
        }
        return "";
    }

    /** The device's address: the Wi-Fi one, else the wired one when wlan0 reports none. */
    public static String getDeviceMacAddress() {
        String mac = getMacAddress("wlan0");
        // getMacAddress never returns null, so only an empty result decides the fall-back to eth0.
        return mac == null || mac.equals("") ? getMacAddress("eth0") : mac;
    }
}
