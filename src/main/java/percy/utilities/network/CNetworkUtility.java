/*
 * Looks up this machine's network identity by walking the platform's network interfaces in the
 * order the system reports them. Each method returns the first match it finds. Each returns null
 * if nothing matches or if a SocketException occurs while listing the interfaces.
 */
package percy.utilities.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import garsazo.StringUtil;

public class CNetworkUtility 
{
	public static String Get_local_ip()
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Skips IPv6 and loopback addresses, so the result is the first non-loopback
					// IPv4 address found, and it may differ between machines with several
					// interfaces.
					if (Inet4Address.class.isInstance(inetAddress) &&!inetAddress.isLoopbackAddress() ) {
							return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		return null;
	}
	
	
	public static String Get_mac_address()
	{
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				// getHardwareAddress returns null for interfaces with no hardware address, such as
				// loopback, so those are passed over.
				byte[] mac = intf.getHardwareAddress();
				if ( mac != null )
				{
					// The MAC bytes and ':' are passed to StringUtil.Bin_to_hex; the interface
					// chosen is simply the first one that has a hardware address.
					return StringUtil.Bin_to_hex(mac, ':');					
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		return null;
	}
}
