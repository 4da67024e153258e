/*
 * Works out the device's IPv4 address as text and builds an HTTP URL from it. getIP first asks the
 * Wi-Fi service for the current connection's address. When that reports 0, it scans the network
 * interfaces for an IPv4 address on one whose name starts with "wlan", and otherwise falls back to
 * "localhost". getURL wraps whatever getIP returns with a scheme and a port.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

class Network
{
    /**
     * Held for the object's lifetime; getIP uses it to reach the Wi-Fi system service.
     */
    private Context m_Context = null;
    
    public Network(Context context)
    {
        m_Context = context;
    }

    public String getIP() 
    {
         WifiManager wm = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
         WifiInfo wi = wm.getConnectionInfo();
         int ipAddress = wi.getIpAddress();
         String strIP = null;
         byte[] bIP = new byte[4];
         // A value of 0 means the Wi-Fi connection has no address, so the interface scan below is
         // used instead.
         if (ipAddress ==0)
         {
             // Look for an address on a wlan interface, otherwise fall back to localhost
             try
             {
                 for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
                 {
                     NetworkInterface intf = en.nextElement();
                     for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                     {
                         InetAddress inetAddress = enumIpAddr.nextElement();
                         String intfName = intf.getName();
                         strIP = inetAddress.getHostAddress();
                         
                         // Matches names such as "wlan0" only at the start, in any letter case;
                         // IPv6 addresses on the same interface are skipped.
                         if (intfName.toLowerCase().indexOf("wlan")==0 && inetAddress instanceof Inet4Address)
                            return strIP;
                     }
                 }
             }
             catch (Exception ex)
             {
             }
             // Reached when no wlan IPv4 address was found or the scan threw, and replaces
             // whatever address the loop last read.
             strIP = "localhost";
         }
         else
         {
             // The int holds the first octet in its lowest byte, so an int of 0x04030201 yields
             // the bytes 1, 2, 3, 4, and they are printed in that order.
             bIP[0] = (byte)(ipAddress & 0xFF);
             bIP[1] = (byte)((ipAddress >> 8) & 0xFF);
             bIP[2] = (byte)((ipAddress >> 16) & 0xFF);
             bIP[3] = (byte)((ipAddress >> 24) & 0xFF);
             // Stays empty only if getByAddress throws, and getURL treats that as having no
             // address.
             strIP = "";
             
              try
              {
                  InetAddress ia = InetAddress.getByAddress(bIP);
                  strIP = ia.getHostAddress();
              }
              catch (UnknownHostException e)
              {
              }
         }
    
         return strIP;
     }

    public String getURL(int port) 
    {
        String ip = getIP();
        return ip.length() > 0 ? "http://" + ip + ":" + port : "";
    }
}
