/*
 * Holds a process-wide FIFO of host address strings. DiscoveryThread fills it and other code
 * drains it with popFront. getInstance returns the single eagerly built instance.
 */
package com.obterel.vk6000.NetworkModule.UDP;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UdpDiscoveryQueue
{
	private static UdpDiscoveryQueue ourInstance 	= new UdpDiscoveryQueue();
	private Queue<String> discoveryQ				= new LinkedList<String>();
	
	public static synchronized UdpDiscoveryQueue getInstance()
	{
		if ( null == ourInstance)
			ourInstance = new UdpDiscoveryQueue();
		return ourInstance;
	}
	// Put into tail
	public boolean pushBack(String data)
	{
		boolean rtn = true;
		rtn = discoveryQ.offer(data);
		return rtn;
	}
	// result return true if exist
	public boolean isExist(String data)
	{
		boolean rtn = false;
		// This is a linear scan with a case-insensitive match. The queue itself accepts
		// duplicates, so callers check here before pushBack.
		Iterator<String> it = discoveryQ.iterator();
		while(it.hasNext())
		{
			if (it.next().equalsIgnoreCase(data))
			{
				rtn = true;
				break;
			}
		}		
		return rtn;
	}
	// Pop from head
	public String popFront()
	{
		String data = null;
		data = discoveryQ.poll();
		return data;
	}

	public int size()
	{
		return discoveryQ.size();
	}
	
	public boolean isEmpty()
	{
		return discoveryQ.isEmpty();
	}
	
	public Queue<String> getDiscoveryQ()
	{
		// Returns the live queue, so changes made through it affect every user of the singleton.
		return discoveryQ;
	}
	
	public void clearAllItem()
	{
		discoveryQ.clear();
	}

	private UdpDiscoveryQueue ()
	{
		discoveryQ	= new LinkedList<String>();
	}
}
