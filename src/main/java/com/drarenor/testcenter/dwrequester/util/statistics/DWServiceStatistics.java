package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;

import java.util.Map;

/**
 * consume handles one thread at a time and summary finishes collection. getStatistics and
 * outputStatistics then read what was gathered.
 */
public interface DWServiceStatistics<T extends DWAbstractAnalyzerContext<?>> {
	/**
	 * consume Statistics data
	 * 
	 * 統計個別 thread data (ThreadInfo)
	 */
	public void consume(T context, DWThreadInfo threadInfo);
	
	/**
	 * summarize statistics info
	 * 
	 * 緩存sort-->做統計，塞到list內
	 */
	public void summary(T context);
	
	/**
	 * 組出統計結果
	 * briefly: 只輸出摘要資訊
	 **/
	public Map<String, Object> getStatistics(T context, boolean briefly) ;
	
	/**
	 * 
	 * 透過 writer 輸出統計結果
	 */
	public Map<String, Object> outputStatistics(T context, DWAnalyzerResultWriter<T> writer) throws Exception;
}
