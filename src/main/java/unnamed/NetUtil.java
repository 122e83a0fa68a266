/*
 * Finds and formats the device's local network address for session descriptions and URLs.
 * getLocalAddress matches the Wi-Fi MAC address to a NetworkInterface and takes an IPv4 address on
 * it, or an IPv6 address if it has none. getLocalAddressOrFallback falls back to
 * findFallbackAddress, which tries the Wi-Fi integer IP and then scans all interfaces. The format
 * helpers strip IPv6 zone suffixes; one adds an "IP4"/"IP6" prefix for SDP lines, the other adds
 * brackets for URL hosts.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetUtil {
	public static String formatAddress(InetAddress address) {
		return (address instanceof Inet4Address ? "IP4 " : "IP6 ") + getHostAddressString(address);
	}

	public static InetAddress getLocalAddress() {
		InetAddress ia = findWifiAddress(Inet4Address.class);
		if (ia == null) {
			ia = findWifiAddress(Inet6Address.class);
		}
		return ia;
	}

	/**
	 * The class is compared exactly. A null enumeration or any failure is logged and gives null,
	 * as does having no matching address.
	 */
	public static <T extends InetAddress> T findWifiAddress(Class<T> addressKind) {
		try {

			Enumeration<InetAddress> it = getWifiInterfaceAddresses();
			while (it.hasMoreElements()) {
				InetAddress ia = it.nextElement();
				if (ia.getClass() == addressKind) {
					return (T) ia;
				}
			}

		} catch (Exception e) {
			ErrorLog.logError("NetUtil", "getWifiInetAddressNew", e);
		}
		return null;
	}

	public static Enumeration<InetAddress> getWifiInterfaceAddresses() throws Exception {
		Context ctx = App.getContext();
		WifiManager wm = (WifiManager) ctx.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		// Each hex pair becomes one byte, so "ff" parses to 255 and is stored as -1.
		String[] macParts = wi.getMacAddress().split(":");
		byte[] mac = new byte[macParts.length];
		for (int i = 0; i < macParts.length; i++) {
			mac[i] = (byte) Integer.parseInt(macParts[i], 0x10);
		}

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = interfaces.nextElement();
				// Arrays.equals returns false for an interface with no hardware address, so such
				// interfaces never match.
				if (Arrays.equals(iface.getHardwareAddress(), mac)) {
					return iface.getInetAddresses();
				}
			}
		} catch (SocketException ex) {
			Log.wtf("WIFIIP", "Unable to NetworkInterface.getNetworkInterfaces()");
		}

		// Null when no interface has the Wi-Fi MAC address.
		return null;
	}

	public static String getHostAddressString(InetAddress inetAddress) {
		String address = inetAddress.getHostAddress().toUpperCase();
		if (!InetAddressUtils.isIPv4Address(address)) {
			int p = address.indexOf('%');
			if (p >= 0) {
				// drop the IPv6 zone index, e.g. "%wlan0"
				address = address.substring(0, p);
			}
		}
		return address;
	}

	public static InetAddress getLocalAddressOrFallback() {
		InetAddress ia = NetUtil.getLocalAddress();
		if (ia == null) {
			ia = NetUtil.findFallbackAddress();
		}
		return ia;
	}

	/**
	 * A null address gives an empty string; "fe80::1%wlan0" becomes "[FE80::1]", while IPv4
	 * addresses are left unbracketed.
	 */
	public static String formatHostForUrl(InetAddress ia) {
		String host = "";
		if (ia != null) {
			host = ia.getHostAddress().toUpperCase();
			if (!InetAddressUtils.isIPv4Address(host)) {
				int p = host.indexOf('%');
				host = "[" + (p >= 0 ? host.substring(0, p) : host) + "]";
			}
		}
		return host;
	}

	public static InetAddress findFallbackAddress() {
		// Wi-Fi IP first, otherwise the first non-loopback address, IPv4 preferred
		try {
			try {
				Context ctx = App.getContext();
				WifiManager wm = (WifiManager) ctx.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				wm.createWifiLock("NetUtil");
				if (wm != null) {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						int wiIp = wi.getIpAddress();
						if (wiIp != 0) {
							return InetAddress
									.getByName(String.format("%d.%d.%d.%d", (wiIp & 0xff),
											(wiIp >> 8 & 0xff), (wiIp >> 16 & 0xff), (wiIp >> 24 & 0xff)));
						}
					}
				}
			} catch (Exception e) {
				ErrorLog.logError("NetUtil", "wifi ip", e);
			}

			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			LinkedList<InetAddress> inetAddresses = new LinkedList<>();
			for (NetworkInterface networkInterface : interfaces) {
				List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress inetAddress : addrs) {
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							// addFirst puts the last IPv4 address seen at the head, and IPv6
							// addresses queue behind all IPv4 ones, so an IPv6 address is returned
							// only when there is no IPv4 address.
							inetAddresses.addFirst(inetAddress);
						} else {
							inetAddresses.addLast(inetAddress);
						}
					}
				}
			}
			if (inetAddresses.size() > 0) {
				return inetAddresses.getFirst();
			} else {
				return null;
			}
		} catch (Exception e) {
			ErrorLog.logError("NetUtil", "findLocalIPAddressOld", e);
		}
		return null;
	}
}
