/*
 * Hands out IDs from one lazily created shared instance: sequential ints from an atomic counter
 * starting at 0, or the current time formatted as yyyyMMddHHmmss.
 */
package com.dalnebex.callteacher.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class IDUtils {
	//日期
	public final String dtLong="yyyyMMddHHmmss";
	private static IDUtils idUtils=null;
	
	public static IDUtils getInstance()
	{
		if(idUtils==null)
		{
			idUtils=new IDUtils();
		}
		return idUtils;
	}
	
	private AtomicInteger atomic;
	private IDUtils()
	{
		atomic = new AtomicInteger(0);
	}
	
	public int allocateID(){		
		return atomic.getAndIncrement();
	}
	
	public String allocateTimeID(){
		Date date = new Date();
		DateFormat df=new SimpleDateFormat(dtLong);
		return df.format(date);
	}
	
	/**
	 * The next getInstance call creates a new instance, so counting restarts at 0.
	 */
	public void release(){
		idUtils=null;
	}
}
