package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWSimpleAnalyzerContext;

/**
 * 简单的Log解析器基础类
 * 类的规则是:
 * 1. 首先, 将水平方向的日志筛选出来, 保存为单一的服务日志(包含req/exception/rsp等), 保存为自定义的对象
 * 2. 然后再根据其它指标进行筛选和分析
 */
public abstract class DWLogSimpleProcessor implements DWLogProcessor<DWSimpleAnalyzerContext> {

}
