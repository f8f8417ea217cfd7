/*
 * Scans one server log line by line and turns it into per-request statistics or a list of server
 * start times. Server-start lines split the log into segments counted from 1. Only the segment
 * numbered by the target start number is analysed, unless continuous search is on. Inside it, a
 * thread-start line opens a DWThreadInfo in the context's shared thread map, and later input, RPC,
 * output and exception lines for that thread id update it. All state lives in the context, so in
 * merge mode the full result is built only when the last merged context is processed.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.util.statistics.DWCellMapValueHorzintalWriterAdapter;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServerStartupInfo;
import com.drarenor.testcenter.dwrequester.util.statistics.DWServiceStandardStatistics;
import com.drarenor.testcenter.dwrequester.util.statistics.DWSrvStdStatisticsExcelWriter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWLogServerStatisticsProcessor implements DWLogProcessor<DWServiceStdStatisticsAnalyzerContext>{

	
	@Override
	public Object process(DWServiceStdStatisticsAnalyzerContext context, BufferedReader br) throws Exception {
		List<String> fileList = null;
		if (context.isMergeMode())
		{
			// The list is kept in the shared context so each merged call appends its own file path
			// to the same list, which is returned with the final output.
			fileList = context.getData("mergedFileList");
			if (fileList == null)
			{
				fileList = new ArrayList<>();
				context.setData("mergedFileList", fileList);
			}
			fileList.add(context.getMergedContextInfo().getContext().getFilePath());
		}
		
		boolean listStartTimesOnly = context.isListStartTimesOnly();//0 = simple search mode
		int targetStartNumber = context.getTargetStartNumber();
		
		String lineContent = null;
		int line = 0;
		int foundServerStartNumber = 1;
		// The log's opening segment already counts as number 1, so target 1 is analysed at once,
		// while target 3 becomes active only when the second later start line raises the count to
		// 3.
		boolean foundServerStart = (targetStartNumber == 1);
		Map<String/* threadId */,DWThreadInfo> threadList = context.getThreadList();
		List<DWServerStartupInfo> serverStartTimeList = context.getStatistics().getServerStartupList();
		boolean continuousSearch = context.isContinuousSearch();
		DWServiceStandardStatistics statistics = context.getStatistics();
		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition condition = context.getCondition();		
		
		while ((lineContent=br.readLine())!=null)
		{
			line++;
			if (line == 1)
			{
				// The first line is always recorded, flagged by whether it really is a start line,
				// so each log adds an entry when its time is in range.
				DWServerStartupInfo serverStartupInfo = new DWServerStartupInfo(context.getMergedId(),line,lineContent, lineContent.contains(context.serverStartKey));
				if (condition.isInTimeRange(serverStartupInfo.getTime()))
					serverStartTimeList.add(serverStartupInfo);
			}
			// Every line is pushed before it is classified, and each recognised marker line clears
			// the collector, so the unmarked lines after an exception line stay collected until
			// the next marker.
			if (context.hasExceptionCollector())
				context.getExceptionCollector().pushStack(line, lineContent);
			if (!lineContent.contains(context.serverStartKey))
			{	
				if (foundServerStart && !listStartTimesOnly)
				{
					if (lineContent.contains(context.threadStartKey))
					{
						context.clearExceptionCollector();
						String threadId = getThreadId(lineContent, context.threadStartKey);
						DWThreadInfo 
							threadObject = new DWThreadInfo(context.getMergedId(),line,threadId,lineContent);
						// A repeated id means the thread begins a new request: if the old record
						// still awaits a response (see noOutput), this start line is ignored and
						// the old record kept; otherwise the old record is handed to the
						// statistics.
						if (threadList.containsKey(threadId))
						{	
							DWThreadInfo oldThreadObject = threadList.get(threadId);
							if (oldThreadObject.noOutput())//如果已经有接收输入, 但却没有输出或异常, 则跳过本行
								continue ;
							//转入完成列表
							statistics.consume(context, oldThreadObject);
						}
						//根据服务名称进行过滤
						if (condition.isMatchedServiceName(lineContent) && condition.isInTimeRange(threadObject.getTime())){
							threadList.put(threadId, threadObject);
							if (context.threadStartAndInputInTheSameLine)//如果接受请求和接受输入在同一行, 则直接将接收输入也计算上
								threadObject.addInput(line, lineContent);
						} else {//如果服务名称不匹配or时间不匹配, 则从线程列表中干掉
							// Dropping the id makes later lines for this thread find no record, so
							// filtered-out requests are never tracked.
							threadList.remove(threadId);//将忽略不匹配的服务调用									
						}
					}
					else if (lineContent.contains(context.threadInputKey))
					{
						context.clearExceptionCollector();
						String threadId = getThreadId(lineContent, context.threadInputKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						// Lines for threads with no tracked record, such as filtered ones or those
						// started outside the analysed segment, are skipped.
						if (threadObject!=null)
						{
							threadObject.addInput(line, lineContent);
						}
					}
					else if (lineContent.contains(context.threadInvokeOtherServiceKey))
					{
						context.clearExceptionCollector();
						String threadId = getThreadId(lineContent, context.threadInvokeOtherServiceKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if (threadObject!=null)
						{
							threadObject.addRPCInvoke(line, lineContent);
						}
					}
					else if (lineContent.contains(context.threadOutputKey))
					{
						context.clearExceptionCollector();
						String threadId = getThreadId(lineContent, context.threadOutputKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if (threadObject!=null)
						{
							threadObject.addOutput(line, lineContent);
						}
					}
					else if (lineContent.contains(context.threadExceptionKey))
					{
						context.clearExceptionCollector();
						String threadId = getThreadId(lineContent, context.threadExceptionKey);
						DWThreadInfo threadObject = threadList.get(threadId);
						if (threadObject!=null)
						{
							String timeString = threadObject.addException(lineContent);
							// addException returns the time read from the exception line, and the
							// collector is bound to that time and thread while the following lines
							// are pushed to it.
							context.setExcpetionCollector(timeString, threadObject);
						}
					}
				}
			}
			else  
			{	//11:34:04.858  INFO 2342 --- [           main] com.drarenor.app.DWDrarenorCoreConProvider : Started DWDrarenorCoreConProvider in 11.959 seconds (JVM running for 89.527)
				context.clearExceptionCollector();
				if (line == 1)//如果是第一行, 且是服务启动的日志行, 则直接删除掉之前统计并装载的服务启动行.
				{
					if (serverStartTimeList.size() > 0 && serverStartTimeList.get(serverStartTimeList.size() -1).getLogId() == context.getMergedId())
						serverStartTimeList.remove(serverStartTimeList.size() -1);
				}
				else
				{
					foundServerStartNumber++;
				}
				DWServerStartupInfo serverStartupInfo = new DWServerStartupInfo(context.getMergedId(),line,lineContent, true);
				if (condition.isInTimeRange(serverStartupInfo.getTime()))
					serverStartTimeList.add(serverStartupInfo);
				System.out.println(context.getIdMark() + "Found Server starting log(" + foundServerStartNumber + ") -> " + line + ">" + lineContent);
				// A start line inside the analysed segment ends it: continuous search summarises
				// the segment and reads on, otherwise reading stops here.
				if (foundServerStart && !listStartTimesOnly)
				{
					if (continuousSearch)
					{
						statistics.summary(context);
						targetStartNumber ++ ;
					}
					else
					{
						break;
					}
				} 
				else
				{
					foundServerStart = (foundServerStartNumber == targetStartNumber);
				}
			}
		}
		context.clearExceptionCollector();
		
		// Runs after the loop in every case, including a break, so the last or only segment is
		// always summarised.
		statistics.summary(context);
		
		
		
		Map<String, Object> result = new HashMap<>();

		if (context.getSearchMode() == 0) {
			result.put("startList", statistics.getServerStartupList());
		} else {
			// Intermediate merged files return only a marker, because the statistics keep
			// accumulating in the shared context across calls.
			if (context.isMergeMode() && !context.getMergedContextInfo().isLastMergedContext()) {
				result.put("merging...", true);
			} else {
				//如果是最后一轮的合并log输出才执行下来, 否则以中间状态返回
				result.put("statistics", statistics.getStatistics(context, true));
				DWSrvStdStatisticsExcelWriter writer = new DWSrvStdStatisticsExcelWriter();
				DWCellMapValueHorzintalWriterAdapter adapter = new DWCellMapValueHorzintalWriterAdapter("5MinsCount");
				writer.addAdapter(adapter);
				Map<String, Object> outputInfo = statistics.outputStatistics(context, writer);
				outputInfo.put("logType", context.isGateway?"Gateway Log":"Dubbo Log");
				result.put("output", outputInfo);
				if (context.isMergeMode())
					result.put("mergedFileList", fileList);
				
			}
		}

		return result;
		
	}
	
	/**
	 * Takes the text after the key up to the next '>' and returns it from the first '{' on, so
	 * 'KEY [x]{42}> ...' gives '{42}'. Without a '>' or a '{' there, substring throws and process
	 * ends with that exception.
	 */
	private static String getThreadId(String lineContent, String containsKey)
	{
		String substring = lineContent.substring(lineContent.indexOf(containsKey)+containsKey.length());
		String threadInfo = substring.substring(0, substring.indexOf(">"));
		
		return threadInfo.substring(threadInfo.indexOf("{"));
	}
	
}
