/*
 * Returns the log lines within rangeSize of targetLine, numbered from 1, with the target line
 * marked. The result map also holds the computed start and end bounds.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWLogContentReaderProcessor extends DWLogSimpleProcessor
{

	@Override
	public Object process(DWSimpleAnalyzerContext context, BufferedReader br) throws Exception {
		int line = 0;
		int targetLine = context.getSearchRangeInfo().getTargetLine();
		int rangeSize = context.getSearchRangeInfo().getRangeSize();
		int startNumber = targetLine-rangeSize;
		int endNumber = targetLine+rangeSize;
		Map<String,Object> result = new HashMap<String,Object>();
		List<String> matchedLines = new ArrayList<String>();
		String lineContent = null;
		
		while ((lineContent = br.readLine()) != null) {
			line++;
			
			if( line < startNumber)
				continue;
			
			// Stops reading once past the range, so the rest of the file is never read.
			if( line > endNumber )
				break;
			
			String message;
			if( line == targetLine )
				message = "Target ";
			else
				message = "";
			
			message += "Line " + line + " - " + lineContent;
			matchedLines.add(message);
		}

		result.put("start", startNumber);
		result.put("datas", matchedLines);
		result.put("end", endNumber);
		return result;
	}

}
