/*
 * Decides which resolved hosts count as tills on the local network: private IPv4 ranges, IPv4
 * link-local, and IPv6 unique-local and link-local addresses. Loopback, public and anything that is
 * not a literal address are refused.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class LanAddresses
{
    public static boolean isAllowedHost(String host)
    {
        if(host == null) return false;
        // An IPv6 scope such as %wlan0 is dropped; only literal addresses are taken, so no name
        // is ever looked up here.
        String literal = host.split("%", 2)[0];
        if(literal.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
        {
            for(String part : literal.split("\\.")) if(Integer.parseInt(part) > 255) return false;
        }
        else if(!literal.contains(":") || !literal.matches("[0-9a-fA-F:.]+")) return false;
        InetAddress address;
        try  {  address = InetAddress.getByName(literal);  }
        catch(UnknownHostException malformed)  {  return false;  }
        if(address.isSiteLocalAddress() || address.isLinkLocalAddress()) return true;
        byte[] raw = address.getAddress();
        // fc00::/7, IPv6 unique local addresses
        return raw.length == 16 && (raw[0] & 0xfe) == 0xfc;
    }
}
