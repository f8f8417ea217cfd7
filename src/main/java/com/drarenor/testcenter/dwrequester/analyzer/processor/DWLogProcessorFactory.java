/*
 * Maps a search-mode number to a processor instance that is shared by every call. Modes 0 and 1
 * share one statistics processor, 2 searches text, and 3 reads a line range. Any other number
 * falls back to the processor registered under 9. process casts the context to the type each mode
 * expects.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

public class DWLogProcessorFactory
{
	private static final int unknownMode = 9;
	/**
	 * Filled once in the static block and never changed afterwards.
	 */
	private static Map<Integer,DWLogProcessor<?>> processors = new HashMap<Integer,DWLogProcessor<?>>();
	
	static
	{
		DWLogProcessor<?> processor = new DWLogServerStatisticsProcessor();
		processors.put(0,processor); 		
		processors.put(1,processor);
		processors.put(2,new DWLogSearchTextProcessor());
		processors.put(3,new DWLogContentReaderProcessor());
		processors.put(unknownMode,new DWLogUnknownProcessor());
	}
	
	public static DWLogProcessor<?> get(int processMode)
	{
		// Unregistered modes are redirected to the unknown-mode processor instead of returning
		// null.
		if( !processors.containsKey(processMode) )
			processMode = unknownMode;
		
		return processors.get(processMode);
	}
	
	@SuppressWarnings("unchecked")
	public static Object process(int mode,DWAbstractAnalyzerContext<?> context,BufferedReader br) throws Exception
	{
		Object result = null;
		
		// The context must match the mode: a DWSimpleAnalyzerContext for 2, 3 and any other mode,
		// and a DWServiceStdStatisticsAnalyzerContext for 0 and 1. A mismatch throws
		// ClassCastException.
		switch( mode )
		{
		case 3:
		case 2:
			DWLogProcessor<DWSimpleAnalyzerContext> processor = (DWLogProcessor<DWSimpleAnalyzerContext>)processors.get(mode); 
			result = processor.process((DWSimpleAnalyzerContext)context, br);
			break;
		case 0:
		case 1:
			DWLogServerStatisticsProcessor statisticsProcessor = (DWLogServerStatisticsProcessor)processors.get(mode); 
			result = statisticsProcessor.process((DWServiceStdStatisticsAnalyzerContext)context, br);
			break;
		default:
			// Any mode other than 0–3, including 9, ends up at the unknown-mode processor through
			// get.
			result = ((DWLogUnknownProcessor)get(mode)).process((DWSimpleAnalyzerContext)context, br);
		}
		
		return result;
	}
}
