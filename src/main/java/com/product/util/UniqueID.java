/*
 * Produces numeric ids made of the current millisecond time, a three-digit sequence and a
 * three-digit host number. The sequence is a static counter shared by every instance, advanced
 * only in createId while the UniqueID class lock is held, which getId and getIdArray both take.
 * The host number is fixed per instance at construction and can be replaced with setHostId. Static
 * helpers fetch the UniqueID bean through SpringContext.
 */
package com.product.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class UniqueID {

	/**
	 * Runs from 0 to 999 and wraps, so ids stay distinct only while a host takes at most 1000 of
	 * them in one millisecond.
	 */
	private  static int number = 0;
	/**
	 * Last octet of the first non-loopback IPv4 address, or a random 0 to 998 when none is found.
	 */
	private String hostId=getEndIp();
	

    public long getId(){
    	return getId(true);
    	
    }
    
	public  long getId(boolean isRandom) {

		synchronized (UniqueID.class) {
			return createId(isRandom);
		}
	}

	public List<Long> getIdArray(int size){
		return getIdArray(size, true);
	}
	
	/**
	 * The lock is held for the whole batch, so its ids get consecutive sequence numbers with no
	 * other caller in between.
	 */
	public List<Long> getIdArray(int size,boolean isRandom) {
		List<Long> retArray = new ArrayList<>();
		synchronized (UniqueID.class) {
			for (int i = 0; i < size; i++) {
				retArray.add(this.createId(isRandom));
			}
		}

		return retArray;
	}

	
	 // ID = 毫秒时间戳 + 3位序号 + 3位主机号
	 private long createId(boolean isRandom){
		    // Example: time 1234567890123, number 5 and host "42" give 1234567890123005042.
		    Date dt = new Date();
	        long dtTime = dt.getTime();
	        String dtTimeStr=String.valueOf(dtTime);
	        String numberStr=String.format("%1$03d", number);
	        String uidStr=dtTimeStr+numberStr;
	        number = (number + 1) % 1000;
	        // hostId must be numeric text. A value above 999 adds digits, since %03d only pads.
	        int hostIdInt=Integer.valueOf(hostId);
	        String  currentHostID= String.format("%1$03d", hostIdInt);
	        return Long.parseLong(uidStr+currentHostID);
	    }
	    
	    

		public String getHostId() {
			return hostId;
		}
		
		public void setHostId(String hostId) {
			this.hostId = hostId;
		}


	
	public static long getUniqueID() {
    	return getUniqueID(true);
    }
    
    public static long getUniqueID(boolean isRandom){
		UniqueID uniqueID=SpringContext.getContext().getBean(UniqueID.class);
		return uniqueID.getId(isRandom);
	}
	
	public static List<Long>  getUniqueIDArray(int size){
	    UniqueID uniqueID=SpringContext.getContext().getBean(UniqueID.class);
		return uniqueID.getIdArray(size);
	}
	

	
	/**
	 * 获取IP地址的最后一段。<br/>
	 * 如果是127.0.0.1或不是四段格式,使用随机数。
	 */
	public static String getEndIp(){
		Random random=new Random();
		// This random value is the result for a loopback address or one that does not split into
		// four parts.
		String ipEnd=String.valueOf(random.nextInt(999));
		String ip=getIp();
		if("127.0.0.1".equals(ip)){
			return ipEnd;
		}
		String[] ips=ip.split("\\.");
		if(ips.length==4){
			ipEnd=ips[3];
		}
		return ipEnd;
	}
	
	/**
	 * 获取当前机器的IP
	 */
	public static String getIp() {
		Enumeration<NetworkInterface> allNetInterfaces = null;
		try {
			allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		InetAddress ip = null;
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();

			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {

				ip = addresses.nextElement();

				// Interfaces are scanned in enumeration order, and IPv6 and loopback addresses are
				// skipped.
				if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
					return ip.getHostAddress();
				}
			}
		}
		// Returned when no such address exists, and getEndIp then uses its random value.
		return "127.0.0.1";
	}
	
}
