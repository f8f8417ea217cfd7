/*
 * Fallback processor for an unrecognised search mode: it reads nothing from the log and returns a
 * text naming that mode.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;

/**
 * 未知搜索模式时使用的处理器, 只返回提示信息
 */
public class DWLogUnknownProcessor extends DWLogSimpleProcessor{

	@Override
	public Object process(DWSimpleAnalyzerContext context, BufferedReader br) throws Exception 
	{
		return "unknow search mode = " + context.getSearchMode();
	}

}
