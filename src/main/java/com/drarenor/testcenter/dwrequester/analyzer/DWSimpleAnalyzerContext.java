/*
 * Context for the text-search analysis (mode 2) and the range-read analysis (mode 3). The
 * constructor wraps the raw parameters into a DWSearchTextInfo or DWSearchRangeInfo and stores it
 * back into the same map. The getters then fetch it from there. Only these two modes store such an
 * entry.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.drarenor.testcenter.dwrequester.util.statistics.DWSimpleStatistics;

import java.util.Map;

public class DWSimpleAnalyzerContext extends DWAbstractAnalyzerContext<DWSimpleStatistics> {

	public DWSimpleAnalyzerContext(Integer id, Map<String, Object> parameters) {
		super(id, parameters);
		initParameters();
	}

	public DWSearchTextInfo getSearchTextInfo()
	{
		return DWParamMapUtil.get(parameters, "searchTextInfo");
	}
	
	public DWSearchRangeInfo getSearchRangeInfo()
	{
		return DWParamMapUtil.get(parameters, "searchRangeInfo");
	}
	
	private void initParameters()
	{
		int searchMode = getSearchMode();
		// In mode 2, a DWSearchTextInfo already placed in the map is kept as is. In mode 3, the
		// range info is always rebuilt from the map.
		if( this.getSearchMode() == 2 )
		{
			if(! (parameters.get("searchTextInfo") instanceof DWSearchTextInfo) )
			{
				DWSearchTextInfo searchTextInfo = new DWSearchTextInfo(parameters);
				parameters.put("searchTextInfo", searchTextInfo);
			}
		}
		else if( searchMode == 3 )
		{
			DWSearchRangeInfo searchRangeInfo = new DWSearchRangeInfo(parameters);
			parameters.put("searchRangeInfo", searchRangeInfo);
		}
	}
	
	@Override
	protected DWSimpleStatistics createStatistics() {
		return new DWSimpleStatistics();
	}
}
