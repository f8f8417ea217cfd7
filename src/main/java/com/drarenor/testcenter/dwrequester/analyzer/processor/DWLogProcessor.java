/*
 * Common contract: read a log through a BufferedReader using a typed analyzer context, and return
 * a mode-specific result object.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;

import java.io.BufferedReader;

public interface DWLogProcessor<T extends DWAbstractAnalyzerContext<?>>
{
	public Object process(T context, BufferedReader br) throws Exception;
}
