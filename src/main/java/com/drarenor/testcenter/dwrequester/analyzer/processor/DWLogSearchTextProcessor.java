/*
 * Scans the whole log for lines containing the search key and counts every match. Only the matches
 * that fall on the requested page are returned, each with its line number.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWLogSearchTextProcessor implements DWLogProcessor<DWSimpleAnalyzerContext>
{
	@Override
	public Object process(DWSimpleAnalyzerContext context, BufferedReader br) throws Exception {
		String searchKey = context.getSearchTextInfo().getKey();
		int pageSize = context.getSearchTextInfo().getPageSize();
		int pageNumber = context.getSearchTextInfo().getPageNumber();
		int line = 0;
		int totalLines = 0;
		// Pages are numbered from 1. For example, page size 20 and page 3 return matches 41 to 60.
		int pageReturnEndLine = pageSize * pageNumber;
		int pageReturnStartLine = (pageReturnEndLine-pageSize+1);
		Map<String,Object> result = new HashMap<String,Object>();
		List<String> matchedLines = new ArrayList<String>();
		String lineContent = null;
		
		while ((lineContent = br.readLine()) != null) {
			line++;
			
			if (lineContent.contains(searchKey)) {
				// found result
				totalLines++;
				
				if( totalLines < pageReturnStartLine )
					continue;
				
				// Uses continue rather than break, so totalLines counts every match in the file,
				// not just those up to the page.
				if( totalLines > pageReturnEndLine )
					continue;
				
				matchedLines.add("Line " + line + " - " + lineContent);
			}
		}
		
		result.put("totalLines", totalLines);
		result.put("datas", matchedLines);
		result.put("pageNumber", pageNumber);
		return result;
	}
}
