/*
 * Holds the settings for a service-statistics log analysis. The constructor first runs the
 * superclass setup, then reads the start-number setting (search mode 1 only), then builds a
 * DWAnalyzerCondition from the same parameter map. That condition filters log lines by time of day
 * and by service name. The context also keeps at most one DWExceptionCollector at a time:
 * setExcpetionCollector creates one, and clearExceptionCollector finishes it and drops it.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.drarenor.testcenter.dwrequester.util.statistics.DWExceptionCollector;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * DWServiceStandardStatistics的服務分析器context資訊
 *
 */
public class DWServiceStdStatisticsAnalyzerContext extends DWAbstractAnalyzerContext<DWServiceStandardStatistics> {
	/**
	 * The two "has…Condition" flags are read from the top-level parameter map. Start time, end
	 * time, service name and the collect-details flag are read from the nested map stored under
	 * PARAM_KEY_CONDITION.
	 */
	public static String PARAM_KEY_HAS_TIME_RANGE_CONDITION = "hasTimeRangeCondition";
	public static String PARAM_KEY_HAS_SERVICE_CONDITION = "hasServiceCondition";
	public static String PARAM_KEY_CONDITION = "condition";
	public static String PARAM_KEY_START_TIME = "startTime";
	public static String PARAM_KEY_END_TIME = "endTime";
	public static String PARAM_KEY_SERVICE_NAME = "serviceName";
	public final static String PARAM_TARGET_START_NUMBER = "targetStartNumber";
	public static String PARAM_KEY_COLLECT_SERVICE_DETAILS = "collectServiceDetails";
	
	private DWExceptionCollector exCollector = null;
	private DWAnalyzerCondition condition = null;
	/**
	 * Stays 1 whenever the search mode is not 1, because initParameters returns early in that
	 * case.
	 */
	private int targetStartNumber = 1;
	private boolean continuousSearch = false;
	
	public DWAnalyzerCondition getCondition()
	{
		return condition;
	}
	
	public DWServiceStdStatisticsAnalyzerContext(Integer id, Map<String,Object> parameters)
	{
		super(id,parameters);
		initParameters();
		
		//取得條件
		condition = new DWAnalyzerCondition(parameters);
	}
	
	private void initParameters()
	{
		if( getSearchMode() != 1 )
			return;
		
		//只有統計有targetStartNumber的設定
		if ("*".equals(parameters.get(PARAM_TARGET_START_NUMBER))) {
			// A value of "*" turns on continuous search and always starts from number 1.
			this.continuousSearch = true;
			targetStartNumber = 1;
		} else {
			// Any other value is read as an int through DWParamMapUtil.getIntValue.
			targetStartNumber = DWParamMapUtil.getIntValue(parameters, PARAM_TARGET_START_NUMBER);
		}
	}
	
	@Override
	protected DWServiceStandardStatistics createStatistics() {
		return new DWServiceStandardStatistics();
	}
	
	public boolean isContinuousSearch()
	{
		return continuousSearch;
	}
	
	public int getTargetStartNumber()
	{
		return targetStartNumber;
	}
	
	//execption collector related
	//////////////////////////////////////////////////////////////////
	public void setExcpetionCollector(String time,DWThreadInfo threadInfo)
	{
		// Replaces any current collector without calling popStack or summary on it first.
		exCollector = new DWExceptionCollector(time,threadInfo);
	}
	
	//現在先只記一個
	public void clearExceptionCollector()
	{
		// Does nothing when no collector is active. Otherwise the last stack is pushed in and the
		// collector is summarized before the reference is cleared.
		if( exCollector == null )
			return;
		
		//將最後的stack放進去
		exCollector.popStack();
		
		//彙整最後的結果
		exCollector.summary();
		
		exCollector = null;
	}
	
	public boolean hasExceptionCollector()
	{
		return exCollector != null;
	}
	
	public DWExceptionCollector getExceptionCollector()
	{
		return exCollector;
	}
	
	/**
	 * Non-static inner class. Each filter flag starts from the top-level map and is switched off
	 * again when the nested condition data it needs is missing.
	 */
	public class DWAnalyzerCondition
	{
		private boolean hasTimeRangeCondition = false;
		private boolean hasServiceCondition = false;
		private boolean collectServiceDetails = false;
		private String startTime;
		private String endTime;
		private String serviceName;
		
		public DWAnalyzerCondition(Map<String,Object> parameters)
		{
			 if (parameters.get(PARAM_KEY_HAS_TIME_RANGE_CONDITION) != null)
				 hasTimeRangeCondition = Boolean.parseBoolean(parameters.get(PARAM_KEY_HAS_TIME_RANGE_CONDITION).toString());
			 
			 if (parameters.get(PARAM_KEY_HAS_SERVICE_CONDITION) != null)
				 hasServiceCondition = Boolean.parseBoolean(parameters.get(PARAM_KEY_HAS_SERVICE_CONDITION).toString());
			 
			 // Unchecked cast, so a non-Map value here throws ClassCastException. A null value
			 // reaches the check methods, which then switch the requested filter off.
			 Map<String,Object> conditions = (Map<String,Object>)parameters.get(PARAM_KEY_CONDITION);
			 
			 if( hasTimeRangeCondition )
				 checkTimeRangeCondition(conditions);
			 if( hasServiceCondition )
				 checkServiceCondition(conditions);
		}
		
		private void checkServiceCondition(Map<String,Object> parameters)
		{
			if( parameters == null )
			{
				hasServiceCondition = false;
				return;
			}
				
			serviceName = (String)parameters.get(PARAM_KEY_SERVICE_NAME);
			
			// The service filter is dropped when no name is given. The collect-details flag is
			// only read while the service filter is still on.
			if( serviceName == null )
				hasServiceCondition = false;
			
			if( hasServiceCondition )
			{
				if( parameters.get(PARAM_KEY_COLLECT_SERVICE_DETAILS) != null )
					collectServiceDetails = Boolean.parseBoolean(parameters.get(PARAM_KEY_COLLECT_SERVICE_DETAILS).toString());
			}
		}
		
		public boolean collectServiceDetails()
		{
			return collectServiceDetails;
		}
		
		private void checkTimeRangeCondition(Map<String,Object> parameters)
		{
			if( parameters == null )
			{
				hasTimeRangeCondition = false;
				return;
			}
			
			startTime = (String)parameters.get(PARAM_KEY_START_TIME);
			endTime = (String)parameters.get(PARAM_KEY_END_TIME);
			// Accepts exactly two-digit hours 00–23 and two-digit minutes 00–59, for example
			// "08:30". "8:30" and "24:00" are rejected.
			String regex_time = "(?:[01]\\d|2[0123]):(?:[012345]\\d)";
			Pattern p = Pattern.compile(regex_time);
			
			if( startTime != null && startTime.length() != 0 )
			{
				if( !p.matcher(startTime).matches() )
					throw new IllegalArgumentException("開始時間不合規範(HH:ss) -> " + startTime);
				
				// Padding to seconds makes both bounds cover whole minutes. For example, "08:30"
				// and "09:15" become "08:30:00" and "09:15:59", so a log time of "09:15:42" still
				// falls inside the range.
				startTime+=":00";
			}
			else
				startTime = null;
			
			if( endTime != null && endTime.length() != 0 )
			{
				if( !p.matcher(endTime).matches() )
					throw new IllegalArgumentException("結束時間不合規範(HH:ss) -> " + endTime);
				
				endTime+=":59";
			}
			else
				endTime = null;
			
			// Plain string comparison orders these times correctly because both are zero-padded
			// and of fixed width.
			if( startTime != null && endTime != null )
			{
				if( startTime.compareTo(endTime) > 0 )
					throw new IllegalArgumentException("結束時間不可以早於開始時間!");
			}
			
			// Empty strings count as absent. With neither bound left, the time filter is turned
			// off entirely.
			if( startTime == null && endTime == null)
			{
				hasTimeRangeCondition = false;
			}
		}
		
		public String getStartTime()
		{
			return startTime;
		}
		
		public String getEndTime()
		{
			return endTime;
		}
		
		public String getServiceName()
		{
			return serviceName;
		}
		
		public boolean hasCondition()
		{
			return hasTimeRangeCondition() || hasServiceCondition();
		}
		
		public boolean hasTimeRangeCondition()
		{
			return hasTimeRangeCondition;
		}
		
		public boolean hasServiceCondition()
		{
			return hasServiceCondition;
		}
		
		//判斷該log紀錄日期是否符合條件
		public boolean isInTimeRange(String timeString)
		{
			// Compares strings lexicographically, so timeString is expected in the same
			// zero-padded HH:mm:ss form.
			if( !hasTimeRangeCondition )
				return true;
			
			//有時間條件
			int result = 0;
			// Without a start bound, result stays 0 and the lower check passes. For example, start
			// "08:30:00" against "08:29:59" gives a positive result, so the line is rejected.
			if( startTime != null )
				result = startTime.compareTo(timeString);
			
			//timeString比開始時間還早
			if( result > 0 )
				return false;
			
			if( endTime == null )
				return true;
			
			// The end bound is inclusive: "09:15:59" compared with "09:15:59" gives 0, so the line
			// is accepted.
			result = endTime.compareTo(timeString);
			
			return result >= 0;
		}
		
		//判斷該log內容是否與service條件有關
		public boolean isMatchedServiceName(String lineContent)
		{
			if( !hasServiceCondition )
				return true;
			
			// Case-sensitive substring test anywhere in the line, not a match on a parsed field.
			return lineContent.contains(serviceName);
		}
	}

}
