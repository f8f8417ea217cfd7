/*
 * Start-of-call data for one logged service invocation: log id, start line, names, parameters,
 * request time and spending time. Most fields are protected and are filled by subclasses or other
 * code in the same package. Hour, minutes and start time are derived only inside setRequestTime.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;

// 某支剛開始呼叫的基本資訊
public class DWInvocationServiceInfo {
	
	protected Integer logId;
	protected int startLineNumber;
    protected String serviceFullName;
    protected String moduleName;
    protected String serviceName;
    protected String methodSignature;
	protected String parameters;
	private String requestTimeStr;
	private int hour;
    private int minutes;
    protected int spendingTime;
    private String startTime;
    protected String lastLogTime;
    
    public Integer getLogId()
    {
    	return logId;
    }
    
    /**
     * Reads fixed positions, assuming "yyyy-MM-dd HH:mm…": characters 11–12 give the hour and
     * 14–15 give the minutes. For example, a time part "14:37…" yields hour 14 and minutes 37, and
     * startTime is everything from index 11 on. A shorter string throws
     * StringIndexOutOfBoundsException. Non-digits there throw NumberFormatException.
     */
    protected void setRequestTime(String requestTimeStr)
    {
    	this.requestTimeStr = requestTimeStr;
		// 日期時間的格式: yyyy-MM-dd HH:mm...
		String hourStr = requestTimeStr.substring(11, 13);
		hour = Integer.parseInt(hourStr);
		
		String minStr = requestTimeStr.substring(14, 16);
		minutes = Integer.parseInt(minStr);
		startTime = requestTimeStr.substring(11);
    }
	
	public String getStartTime()
	{
		return startTime;
	}
    
    public String getLastLogTime()
    {
    	return lastLogTime;
    }
    
    public String getMinutesKey()
    {
		// Maps the minute to a five-minute bucket 0–11. For example, 37 / 5 = 7 selects the eighth
		// key. Before setRequestTime runs, minutes is 0, so bucket 0 is used.
		int minKeyIndex = minutes / 5;
		return DWServiceStandardStatistics.KEY_FIVE_MINS_KEYS[minKeyIndex];
    }
    
    public String getRequestTimeStr()
    {
    	return requestTimeStr;
    }
    
    public int getSpendingTime()
    {
    	return spendingTime;
    }
    
    public int getHour()
    {
    	return hour;
    }
	
    public int getMinutes()
    {
    	return minutes;
    }
	
    public String getServiceFullName()
    {
    	return serviceFullName;
    }
	
    public String getParameters()
    {
    	return parameters;
    }

	public int getStartLineNumber() {
		return startLineNumber;
	}
}
