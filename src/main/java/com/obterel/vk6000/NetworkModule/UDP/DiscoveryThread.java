/*
 * Listens on a UDP socket for discovery replies and keeps the sender address of each datagram
 * whose embedded model name is in controllerList and whose checksum byte matches. run() calls
 * socket.receive in a loop until a receive timeout, an I/O error or bTerminate, and then closes
 * the socket. Each buffer becomes an upper-case hex string through getHex. IsController checks
 * that string, and accepted addresses go to the shared UdpDiscoveryQueue without duplicates.
 */
package com.obterel.vk6000.NetworkModule.UDP;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obterel.vk6000.Utils.StringTransformer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class DiscoveryThread implements Runnable
{
	public static final int BUFFER_SIZE         = 15000;
	/**
	 * The index and length constants count characters of the hex string from getHex, which uses
	 * two characters per byte: the model name is hex chars 46 to 77 (bytes 23 to 38) and the
	 * checksum token is chars 78 to 79 (byte 39).
	 */
	public static final int UDP_MODEL_NAME_IDX  = 46; 
	public static final int	UDP_MODEL_NAME_LEN  = 32;
	public static final int UDP_CHKSUM_IDX      = 78;
	public static final int	UDP_CHKSUM_TOKEN_LEN= 2;
	public static final String CONTROL_BOX			= "VK2100";
	public static final String CONTROL_BOX_VK1100	= "VK1100";
	public static final String CONTROL_BOX_VK1100A  = "VK1100A";
	public static final String CONTROL_PAD_VK0100	= "VK0100";
	public static final String CONTROL_PAD_VK0200 	= "VK0200";
	public static final String CONTROL_BOX_VK1200 	= "VK1200";	
	public static final String CONTROL_BOX_VK2200 	= "VK2200";	
	public static final String CONTROL_BOX_VK2100A  = "VK2100A";
	public static final String CONTROL_BOX_VK2150   = "VK2150";
	private DatagramSocket socket = null;
	private Context mContext	  = null;
	public  boolean bTerminate 	  = false;
	public  String[] controllerList = {CONTROL_BOX, CONTROL_BOX_VK1100,
										CONTROL_PAD_VK0100, CONTROL_PAD_VK0200,
										CONTROL_BOX_VK1200,
										CONTROL_BOX_VK2200,
										CONTROL_BOX_VK2100A,
										CONTROL_BOX_VK1100A,
										CONTROL_BOX_VK2150};

	final static String HEXES = "0123456789ABCDEF";  

	public DiscoveryThread(DatagramSocket sock)
	{
		this.socket = sock;
	}

	@Override
	public void run()
	{
		try
		{
			byte[] lMsg 	 = new byte[BUFFER_SIZE];
			DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
			while(!bTerminate)
			{
				try
				{
					if(null != socket)
					{
						socket.receive(dp);
					}

					// getData returns the whole 15000-byte buffer, not just the received length,
					// so the hex string is always 30000 characters and the fixed offsets in
					// IsController stay in range.
					String data = getHex(dp.getData());
					if (true == IsController(data))
					{
                        UdpDiscoveryQueue q =
								UdpDiscoveryQueue.getInstance();

						// The host address is queued only when no equal string, ignoring case, is
						// already queued.
						if(false == q.isExist(dp.getAddress().getHostAddress()))
                        	q.pushBack(dp.getAddress().getHostAddress());

					}
				}
				catch (SocketTimeoutException e)
				{
					// A receive timeout ends this discovery round
					Log.e("VK", "Discovery Timeout!");
					break;
				}
			}
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally {
			// The socket is closed on every way out of run, so it can serve only one run.
			if(socket!=null){
                socket.close();
			}
		}
	}

	/*
	 * Convert a byte array to an upper-case hexadecimal string.
	 */
	public static String getHex(byte [] raw) {  
		if (raw == null) {  
		return null;  
		}  
		final StringBuilder hex = new StringBuilder(2 * raw.length);  
		for (final byte b : raw) {  
		hex.append(HEXES.charAt((b & 0xF0) >> 4))
		.append(HEXES.charAt((b & 0x0F)));
		}  
		return hex.toString();  
	}  

	InetAddress getBroadcastAddress() throws IOException 
	{
	    WifiManager wifi =(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	}
	private boolean IsController(String data)
	{
		boolean bRet = false;
		boolean bModelCheck = false;
		String subStr = data.substring(UDP_MODEL_NAME_IDX, UDP_MODEL_NAME_IDX + UDP_MODEL_NAME_LEN);
		String strTxt = new StringTransformer().hexToString(subStr);
		Log.d("VK", "ModelName: " + strTxt);

		for(String model : controllerList){
			if(strTxt.equalsIgnoreCase(model)){
				bModelCheck = true;
				break;
			}
		}

		if(!bModelCheck){
			return bRet;
		}

		String CheckSum = getCheckSum(data);
		// The comparison ignores case because getHex writes upper-case digits while
		// Integer.toHexString writes lower-case ones.
		if (data.substring(UDP_CHKSUM_IDX, UDP_CHKSUM_IDX + UDP_CHKSUM_TOKEN_LEN).
				compareToIgnoreCase(CheckSum) == 0)
			bRet = true;

		return bRet;
	}

	public String getCheckSum(String hexStr)
	{
		char [] index = hexStr.toCharArray();
		int decH,decL;
		int decSum = 0;
		String hSum;

		// The loop sums the first 39 bytes by decoding each pair of hex chars before the checksum
		// token. The last two lowercase hex digits of the sum are kept, so a sum of 419 gives
		// "1a3" and the method returns "a3".
		for (int i = 0; i < UDP_CHKSUM_IDX; i+=2)
		{
			decH = Character.digit(index[i], 16) * 16;			
			decL = Character.digit(index[i+1], 16);
			decSum += (decH + decL);
		}

		hSum = Integer.toHexString(decSum);
		hSum = hSum.substring(hSum.length() - 2, hSum.length());

		return hSum;   
	}
}
