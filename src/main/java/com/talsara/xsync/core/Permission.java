/*
 * Holds one license right as a type plus the fields that type uses; the getters are public while
 * the setters are package-private, so only classes in this package fill it in.
 */
package com.talsara.xsync.core;

import java.util.Date;

public class Permission
{
	public static final String COUNT = "COUNT";
	public static final String SUBSCRIPTION = "SUBSCRIPTION";
	public static final String DURATION = "DURATION";

	private String type = Permission.SUBSCRIPTION;
	/**
	 * LicenseInfo sets count only for COUNT, duration only for DURATION and the dates only for
	 * SUBSCRIPTION, so the other fields keep these defaults.
	 */
	private int count = -1;
	private Date beginDate = null;
	private Date endDate = null;
	private int duration = 0;

	public Date getBeginDate() 
	{
		return beginDate;
	}

	public int getCount() 
	{
		return count;
	}

	public int getDuration() 
	{
		return duration;
	}

	public Date getEndDate() 
	{
		return endDate;
	}
 
	public String getType() 
	{
		return type;
	}

	void setBeginDate(Date beginDate) 
	{
		this.beginDate = beginDate;
	}
	
	void setCount(int count) 
	{
		this.count = count;
	}
	
	void setDuration(int duration) 
	{
		this.duration = duration;
	}

	void setEndDate(Date endDate) 
	{
		this.endDate = endDate;
	}

	void setType(String type) 
	{
		this.type = type;
	}

}
