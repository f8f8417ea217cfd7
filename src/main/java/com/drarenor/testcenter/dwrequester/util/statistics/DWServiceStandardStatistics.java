/*
 * Accumulates request counts and execution times from analysed log threads, then turns them into a
 * result map. summary copies the context's threads, sorts them by time, runs each through consume,
 * sorts the no-response list and clears the context's thread map. consume calls
 * caculateServiceInvocationCount, which updates overall, per-service, per-hour and five-minute
 * buckets through increaseInvocationInfo and records an alert when a thread exceeds the context's
 * invocation base count. getStatistics only reads this instance state, apart from sorting
 * serviceDetails in place, and outputStatistics passes the full version of it to a writer.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * No method here resets the accumulated fields, so every consume call on an instance adds to the
 * same running totals.
 */
public class DWServiceStandardStatistics implements DWServiceStatistics<DWServiceStdStatisticsAnalyzerContext> {

	// server startup list
	private List<DWServerStartupInfo> serverStartTimeList = new ArrayList<DWServerStartupInfo>();
	// no response list
	private List<DWThreadInfo> noResponseList = new ArrayList<DWThreadInfo>();
	
	// service count information
	// Map<Servie Full Name, Service Invocation data>
	private Map<String, DWServiceInvocationData> serviceCountInfo = new HashMap<String, DWServiceInvocationData>();
	
	// 呼叫次數超過告警基準的告警資訊
	private List<DWAlertInfo> alertInfos = new ArrayList<DWAlertInfo>();
	
	// 服務呼叫明細
	private List<DWInvocationServiceInfo> serviceDetails = new ArrayList<DWInvocationServiceInfo>();
	
	
	// overall invocation data
	private DWOverallInvocationData overallInvocationData = new DWOverallInvocationData();
	
	// Operation Group by time
	// 依照小時作區分(0點-23點)
	private Map<Integer, DWHourInvocationData> timeLineCountInfo = createHoursInfo();
	
	protected static String KEY_SERVICE_INVOCATION_COUNT = "total";
	protected static String KEY_SERVICE_INVOCATION_ERROR_COUNT = "error";
	/**
	 * Labels for the twelve five-minute slices of an hour; each ends its slice, e.g. "5min" is the
	 * first slice.
	 */
	public static String[] KEY_FIVE_MINS_KEYS = {"5min","10min","15min","20min","25min","30min","35min","40min","45min","50min","55min","60min"};
	
	/**
	 * Top-level keys of the getStatistics map; "serviceCountInfo" and "timeLineCountInfo" are
	 * written as literal strings instead.
	 */
	protected static String KEY_SERVER_STARTUP_LIST = "startList";
	protected static String KEY_NO_RESPONSE_LIST = "noResponseList";
	protected static String KEY_ALERT_INV_COUNT_INFO = "alertInvCountInfo";
	protected static String KEY_OVERALL_INVOCATION_DATA = "overallInvData";

	// maximum number of collected service details
	private int MAX_COLLECT_DETAIL_COUNT = 5000;
	
	public DWServiceStandardStatistics() {
		// nothing
	}

	public List<DWServerStartupInfo> getServerStartupList() {
		return this.serverStartTimeList;
	}

	public List<DWInvocationServiceInfo> getServiceDetails(){
		return this.serviceDetails;
	}
	
	/**
	 * 組出統計結果(比較,排序)
	 * briefly: 只輸出摘要資訊
	 **/
	@Override
	public Map<String, Object> getStatistics(DWServiceStdStatisticsAnalyzerContext context, boolean briefly){
		Map<String, Object> statistics = new HashMap<String, Object>();
		
		// get Sererver StartupList
		statistics.put(KEY_SERVER_STARTUP_LIST, this.getServerStartupList());
		
		

		if(briefly){
			// In brief mode the threads are replaced by a count, e.g. three threads give "3
			// invocation(s) has no responding".
			statistics.put(KEY_NO_RESPONSE_LIST, (this.noResponseList.size() + " invocation(s) has no responding"));
		}else{
			statistics.put(KEY_NO_RESPONSE_LIST, this.noResponseList);
		}

		// 根據Count由大排到小
		Comparator<Map.Entry<String, DWServiceInvocationData>> valueComparator = new Comparator<Map.Entry<String,DWServiceInvocationData>>() {
			@Override
			public int compare(Map.Entry<String, DWServiceInvocationData> o1,
					Map.Entry<String, DWServiceInvocationData> o2) {
				Integer o1Count = o1.getValue().total;
				Integer o2Count = o2.getValue().total;
				// Arguments are swapped to sort by descending total; Collections.sort is stable,
				// so ties keep the HashMap's unspecified order.
				return o2Count.compareTo(o1Count);
			}
		};
		List<Map.Entry<String, DWServiceInvocationData>> list = new ArrayList<Map.Entry<String, DWServiceInvocationData>>(serviceCountInfo.entrySet());
		Collections.sort(list, valueComparator);
		
		
		int maxOutputServiceCount;
		if(briefly){
			// Brief output keeps only the ten services with the highest totals.
			maxOutputServiceCount = 10;
		}else{
			maxOutputServiceCount = list.size();
			
			
			Comparator<DWInvocationServiceInfo> serviceDetailsComparator = new Comparator<DWInvocationServiceInfo>() {
			
				@Override
				public int compare(DWInvocationServiceInfo o1, DWInvocationServiceInfo o2) {
					// In merge mode threads from several logs are mixed, so details are grouped by
					// log id before ordering by request line within a log.
					if(context.isMergeMode()){
						// MergeMode => sort LogID
						Integer o1LogId = o1.getLogId();
						Integer o2LogId = o2.getLogId();
						
						int result = o1LogId.compareTo(o2LogId);
						if(result != 0){
							return result;
						}
					}
					
					// request line number
					Integer o1Line = o1.getStartLineNumber();
					Integer o2Line = o2.getStartLineNumber();
					
					return o1Line.compareTo(o2Line);
				}
				
			};
			// This sorts the live list, so later callers of getServiceDetails also see this order.
			Collections.sort(serviceDetails, serviceDetailsComparator);
			
		}
		
		
		
		int count = 0 ;
		Map<String, DWInvocationData> sortedMap = new LinkedHashMap<String, DWInvocationData>();
		for(Map.Entry<String, DWServiceInvocationData> item : list){
			// The counter is incremented before the check, so with a limit of 10 the loop stops at
			// the eleventh entry.
			if(++count > maxOutputServiceCount){
				break;
			}
			
			DWServiceInvocationData serviceInvocationData = item.getValue(); 
			
			if(briefly){
				sortedMap.put(item.getKey(), serviceInvocationData.getBrieflydData());
			}else{
				sortedMap.put(item.getKey(), serviceInvocationData);
			}
		}
		statistics.put("serviceCountInfo",sortedMap);
		
		// 根據Hour
		Comparator<Map.Entry<Integer, DWHourInvocationData>> hourValueComparator = new Comparator<Map.Entry<Integer,DWHourInvocationData>>() {
			@Override
			public int compare(Map.Entry<Integer, DWHourInvocationData> o1,
					Map.Entry<Integer, DWHourInvocationData> o2) {
				Integer o1Hour = o1.getKey();
				Integer o2Hour = o2.getKey();
				return o1Hour.compareTo(o2Hour);
			}
		};
		// Hours 0-23 are already present in insertion order; sorting by key also places any hour
		// that caculateServiceInvocationCount added later.
		List<Map.Entry<Integer, DWHourInvocationData>> timeLineInfoSortedList = new ArrayList<Map.Entry<Integer, DWHourInvocationData>>(timeLineCountInfo.entrySet());
		Collections.sort(timeLineInfoSortedList, hourValueComparator);

		
		Map<Integer, DWInvocationData> timeLineInfoSortedMap = new LinkedHashMap<Integer, DWInvocationData>();
		for(Map.Entry<Integer, DWHourInvocationData> item : timeLineInfoSortedList){
			DWHourInvocationData hourInvocationData = item.getValue(); 
			
			if(briefly){
				timeLineInfoSortedMap.put(item.getKey(), hourInvocationData.getBrieflydData());
			}else{
				timeLineInfoSortedMap.put(item.getKey(), hourInvocationData);
			}
		}
		statistics.put("timeLineCountInfo",timeLineInfoSortedMap);

		
		
		statistics.put(KEY_OVERALL_INVOCATION_DATA,overallInvocationData);
		
		
		// Overall data is included in both modes, but alert details only in full mode.
		if(!briefly){
			// Alert Information with invocation count > baseCount
			
			statistics.put(KEY_ALERT_INV_COUNT_INFO,alertInfos);
		}
		
		return statistics;
	}

	/**
	 * 
	 * 統計個別 thread data (ThreadInfo)
	 */
	@Override
	public void consume(DWServiceStdStatisticsAnalyzerContext context, DWThreadInfo threadInfo) {
		// Any exception only prints a line, and the thread is skipped; counters already
		// incremented before the failure stay incremented.
		try{
			// caculate spending time
			threadInfo.calculateExecutionTime();

			DWInvocationServiceInfo serviceInfo = threadInfo.getEntryServiceInfo(context);
			
			// Call Service Count
			caculateServiceInvocationCount(context,serviceInfo,threadInfo);
			
			// has No Output? add to noResponseList
			if(threadInfo.noOutput()){
				this.noResponseList.add(threadInfo);
			}else{
				// condition判斷  => collect Service Details
				DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition condition = context.getCondition();
				// Only responding threads without exceptions are kept as details.
				if(condition.collectServiceDetails() && !threadInfo.hasException()){
					if(this.serviceDetails.size() >= this.MAX_COLLECT_DETAIL_COUNT){
						// True only once: at 5000 entries the marker makes it 5001, and later
						// threads fail both checks, so nothing else is added.
						if(this.serviceDetails.size() == this.MAX_COLLECT_DETAIL_COUNT){
							this.serviceDetails.add(new DWInvocationServiceInfo(){
								@Override
								public String getServiceFullName() {
									return "<<蒐集的服務詳情總數超過  " + MAX_COLLECT_DETAIL_COUNT + ", 請將搜尋的時間範圍縮小>>";
								}
							});
						}
					}else{
						this.serviceDetails.add(serviceInfo);
					}
				}
			}
		}catch(Exception e){
			System.out.println("invalid thread info, consume failed!");
		}
	}
	
	/**
	 * 
	 * 緩存sort-->做統計，塞到list內
	 */
	@Override
	public void summary(DWServiceStdStatisticsAnalyzerContext context) {
		// For summary, allocate memory
		List<DWThreadInfo> threadInfoList = new ArrayList<DWThreadInfo>();
		// The values are copied so the sort does not touch the context's map, which is cleared at
		// the end.
		threadInfoList.addAll(context.getThreadList().values());
		
		// 根據 creation time 排序
		threadInfoList.sort((a,b) -> a.getTime().compareTo(b.getTime()));
		
		// summary drives consume itself, once for each thread in the context's map.
		threadInfoList.forEach(info -> this.consume(context, info));
		
		
		
		// sort for noResponeseThread (order by Log_ID or creation time)
		noResponseList.sort((a,b) ->{
			// Same order as the detail sort: log id first in merge mode, then creation time.
			if(context.isMergeMode()){
				// MergeMode => sort LogID
				Integer aLogId = a.getLogId();
				Integer bLogId = b.getLogId();
				
				int result = aLogId.compareTo(bLogId);
				if(result != 0){
					return result;
				}
			}
			
			return a.getTime().compareTo(b.getTime());
		});
		
		// Clearing it means a second summary call consumes no further threads.
		context.getThreadList().clear();
	}

	
	private boolean collectAlertThreads(DWServiceStdStatisticsAnalyzerContext context, DWInvocationServiceInfo serviceInfo, DWThreadInfo threadInfo){
		// Strictly greater: with a base count of 100, a thread with 101 invocations creates an
		// alert and one with 100 does not.
		if(threadInfo.getInvocationCount() > context.getAlertInvBaseCount()){
			DWAlertInfo alertInfo = new DWAlertInfo();
			alertInfo.logId = threadInfo.getLogId();
			alertInfo.requestTimeStr = serviceInfo.getRequestTimeStr();
			alertInfo.serviceFullName = serviceInfo.getServiceFullName();
			alertInfo.invCount = threadInfo.getInvocationCount();
			
			// If parsing fails here, the exception reaches consume's catch before this alert is
			// added to alertInfos.
			alertInfo.collectDetailInfo(threadInfo);
			
			
			this.alertInfos.add(alertInfo);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * One thread updates up to five buckets: overall, its service, its hour and five-minute slot,
	 * and the service's own hour and slot; each increment raises that bucket's total.
	 */
	private void caculateServiceInvocationCount(DWServiceStdStatisticsAnalyzerContext context, DWInvocationServiceInfo serviceInfo, DWThreadInfo threadInfo){
		String serviceFullName = serviceInfo.getServiceFullName();
		
		DWServiceInvocationData serviceInvocationData = serviceCountInfo.get(serviceFullName);
		// Services are registered lazily under the entry service's full name.
		if(null == serviceInvocationData){
			// default
			serviceInvocationData = new DWServiceInvocationData();
			serviceCountInfo.put(serviceFullName, serviceInvocationData);
		}
		
		// Overall invocation data increase
		increaseInvocationInfo(threadInfo, this.overallInvocationData);
		
		if(threadInfo.hasException()){
			// Exception details are recorded only in the overall data, not per service or per
			// hour.
			this.overallInvocationData.addException(context,threadInfo);
		}

		// Service invocation data increase
		increaseInvocationInfo(threadInfo, serviceInvocationData);
		
		// Time line increase
		int hour = serviceInfo.getHour();
		DWHourInvocationData hourData = this.timeLineCountInfo.get(hour);
		// Hours outside 0-23 get a new bucket, which getStatistics then orders by key.
		if(hourData == null){
			// default
			hourData = new DWHourInvocationData();
			timeLineCountInfo.put(hour, hourData);
		}
		increaseInvocationInfo(threadInfo, hourData);
		String minKey = serviceInfo.getMinutesKey();
		increaseFiveMinsInvocationInfo(minKey, threadInfo, hourData.fiveMinsInfo);
		
		
		
		// Service Detail - Group by Time
		DWHourInvocationData serviceHourInfo = serviceInvocationData.timeLine.get(hour);
		increaseFiveMinsInvocationInfo(minKey, threadInfo, serviceHourInfo.fiveMinsInfo);
		increaseInvocationInfo(threadInfo, serviceHourInfo);
		
		collectAlertThreads(context,serviceInfo, threadInfo);
	}

	
	private void increaseFiveMinsInvocationInfo(String minKey, DWThreadInfo threadInfo, LinkedHashMap<String, DWInvocationData> fiveMinsInvocationData){
		// No entry is created for an unknown slot; increaseInvocationInfo relies on fiveMinsInfo
		// already holding minKey.
		DWInvocationData targetInvocationData = fiveMinsInvocationData.get(minKey);
		increaseInvocationInfo(threadInfo, targetInvocationData);
	}
	
	
	
	private void updateExecutionTimeSucessInfo(DWThreadInfo threadInfo, DWInvocationData invocationData){
		// Spending Time Extract
		int exeTime = threadInfo.getSpendingTime();
		// total was already incremented by increaseInvocationInfo, so a thread with an invalid
		// time counts in total but in neither success count nor time sums.
		if(exeTime <= -1){
			// invalid spending time
			return;
		}
		
		invocationData.exeSuccessCount++;
		invocationData.exeTimeTotalSucess += exeTime;
		
		int fastestTime = invocationData.exeTimeFastestSuccess;
		int slowestTime = invocationData.exeTimeSlowestSuccess;
		
		// -1 marks an unset fastest time: with -1, a time of 120 sets it to 120, and a later 80
		// replaces it.
		if((fastestTime == -1) || (fastestTime > exeTime)){
			invocationData.exeTimeFastestSuccess = exeTime;
		}
		
		// A new slowest time on a service bucket also records that thread's time through
		// setSlowestTimeInfo.
		if(slowestTime < exeTime){
			invocationData.exeTimeSlowestSuccess = exeTime;
			
			if(invocationData instanceof DWServiceInvocationData){
				((DWServiceInvocationData)invocationData).setSlowestTimeInfo(threadInfo.getTime());
			}
		}
	}
	
	private void updateExecutionTimeExceptionInfo(DWThreadInfo threadInfo, DWInvocationData invocationData){
		// Spending Time Extract
		int exeTime = threadInfo.getSpendingTime();
		if(exeTime <= -1){
			// invalid spending time
			return;
		}
		
		invocationData.exeExceptionCount++;
		invocationData.exeTimeTotalException += exeTime;
		
		int fastestTime = invocationData.exeTimeFastestException;
		int slowestTime = invocationData.exeTimeSlowestException;
		
		// Same -1 convention as for success times, applied to the exception counters.
		if((fastestTime == -1) || (fastestTime > exeTime)){
			invocationData.exeTimeFastestException = exeTime;
		}
		
		if(slowestTime < exeTime){
			invocationData.exeTimeSlowestException = exeTime;
		}
	}
	
	/**
	 * totalCount and executionTime info
	 * @param threadInfo
	 * @param invocationData
	 */
	private void increaseInvocationInfo(DWThreadInfo threadInfo, DWInvocationData invocationData){
		// 區分no response and exception的case
		boolean isNoResponse = threadInfo.noOutput();
		boolean hasException = threadInfo.hasException();
		
		invocationData.total++;
		
		// Exception is checked first, so a thread with an exception and no output counts as an
		// exception, not as no response.
		if(hasException){
			updateExecutionTimeExceptionInfo(threadInfo, invocationData);
		}else if(isNoResponse){
			// has no response
			invocationData.exeNoResponseCount++;
		}else{
			updateExecutionTimeSucessInfo(threadInfo, invocationData);
		}
	}
	
	
	/**
	 * Runs during field initialisation and creates 24 empty buckets, keyed 0 to 23 in order.
	 */
	private Map<Integer, DWHourInvocationData> createHoursInfo(){
		Map<Integer, DWHourInvocationData> hoursInfo = new LinkedHashMap<Integer, DWHourInvocationData>();
		for(int i = 0 ;  i <= 23 ;  ++i){
			hoursInfo.put(i, new DWHourInvocationData());
		}
		
		return hoursInfo;
	}
	
	/**
	 * 
	 * 透過 writer 輸出統計結果
	 */
	@Override
	public Map<String, Object> outputStatistics(DWServiceStdStatisticsAnalyzerContext context,
			DWAnalyzerResultWriter<DWServiceStdStatisticsAnalyzerContext> writer) throws Exception{
		
		Map<String, Object> inputResult = new HashMap<String, Object>();
		// Always full output (briefly is false), wrapped under "analyzerResult"; the writer's map
		// is returned as it is.
		inputResult.put("analyzerResult",getStatistics(context,false));
		
		return writer.write(context,inputResult);
	}
	
	/**
	 * Inner class, so each alert keeps a reference to the statistics instance that created it.
	 */
	public class DWAlertInfo{
		private Integer logId;
		private String requestTimeStr;
		private String serviceFullName;
		private int invCount;
		private int rpcCount;
		private List<DWAlertInnerInvInfo> innerInvList = new ArrayList<DWAlertInnerInvInfo>();
		
		public Integer getLogId(){
			return this.logId;
		}
		
		public String getRequestTimeStr(){
			return this.requestTimeStr;
		}
		
		public String getServiceFullName(){
			return this.serviceFullName;
		}
		
		public int getInvCount(){
			return this.invCount;
		}
		
		public int getRpcCount(){
			return this.rpcCount;
		}
		

		public List<DWAlertInnerInvInfo> getInnerInvList(){
			return this.innerInvList; 
		}

		
		
		/**
		 * Each invocation string is split on ">" and the name is the text of the third part before
		 * "(": "a>b>pkg.Svc.call(x)" yields "pkg.Svc.call".
		 */
		public void collectDetailInfo(DWThreadInfo threadInfo) {
			// request 進來後 ...有做幾個INV
			Stack<DWInvocationInfo> invocationInfoStack = threadInfo.getInvocationInfoStack();
			
			int totalRpcCount = 0;
			Map<String, DWAlertInnerInvInfo> countMap = new LinkedHashMap<String, DWAlertInnerInvInfo>();
			// A Stack iterates from bottom to top, and the LinkedHashMap keeps names in the order
			// they are first seen.
			for(DWInvocationInfo inv : invocationInfoStack){
				String[] parts = inv.getInvoke().split(">");
				String servicePart = parts[2];
				int bracketIndex = servicePart.indexOf("(");
				String invSrvFullName = "";
				try{
					// Without "(", indexOf returns -1 and substring throws; the name stays "" and
					// all such invocations share the "" bucket. Fewer than three parts throws
					// uncaught here.
					invSrvFullName = servicePart.substring(0,bracketIndex);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				DWAlertInnerInvInfo innerInvInfo = countMap.get(invSrvFullName);
				if(innerInvInfo == null){
					innerInvInfo = new DWAlertInnerInvInfo(invSrvFullName);
					countMap.put(invSrvFullName, innerInvInfo);
				}
				
				
				// 每一個inv底下 有個別RPC count
				for(String rpcContent : inv.getRpcInvocationList()){
					parts = rpcContent.split(">");
					servicePart = parts[2];
					bracketIndex = servicePart.indexOf("(");
					invSrvFullName = "";
					try{
						invSrvFullName = servicePart.substring(0,bracketIndex);
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The RPC names are counted within the invocation's own bucket, with the same
					// "" fallback for a name that cannot be parsed.
					Integer rpcDetailCount = innerInvInfo.rpcCountDetails.get(invSrvFullName);
					if(rpcDetailCount == null){
						rpcDetailCount = 0;
					}
					
					rpcDetailCount++;
					
					innerInvInfo.rpcCountDetails.put(invSrvFullName , rpcDetailCount);
				}
				
				
				innerInvInfo.invCount ++;
				// rpcCount adds getRpcInvocationCount, whereas rpcCountDetails counts the entries
				// of getRpcInvocationList.
				innerInvInfo.rpcCount += inv.getRpcInvocationCount();
				totalRpcCount += inv.getRpcInvocationCount();
			}
			
			innerInvList.addAll(countMap.values());

			// 根據Count由大排到小
			Comparator<DWAlertInnerInvInfo> countValueComparator = new Comparator<DWAlertInnerInvInfo>() {
				@Override
				public int compare(DWAlertInnerInvInfo o1,
						DWAlertInnerInvInfo o2) {
					int o1Count = o1.getTotalInvCount();
					int o2Count = o2.getTotalInvCount();
					return Integer.compare(o2Count, o1Count);
				}
			};
			
			this.rpcCount = totalRpcCount;
			// The sort is descending by invocations plus RPCs and is stable, so ties keep the
			// order in which names were first seen.
			Collections.sort(innerInvList, countValueComparator);
		}
		
	}
	
	/**
	 * Counts for one service called inside an alerted request: how often it was invoked and the
	 * RPCs made under it, by name.
	 */
	public class DWAlertInnerInvInfo{
		private String invSrvFullName; // Service Full Name
		private int invCount;
		private int rpcCount; 
		
		private Map<String, Integer> rpcCountDetails = new LinkedHashMap<String, Integer>();
		
		
		protected DWAlertInnerInvInfo(String innerInvSrvFullName){
			invSrvFullName = innerInvSrvFullName;
			invCount = 0;
			rpcCount = 0;
		}
		
		
		public String getInvSrvName(){
			return this.invSrvFullName;
		}
		
		/**
		 * Used as the sort key, e.g. 3 invocations with 4 RPCs give 7.
		 */
		public int getTotalInvCount(){
			return invCount + rpcCount;
		}
		
		public int getInnerInvCount(){
			return invCount;
		}
		
		public int getRpcCount(){
			return rpcCount;
		}
		
		public Map<String, Integer> getRpcCountDetails(){
			return this.rpcCountDetails;
		}
		
	}
}
