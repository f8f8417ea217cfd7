/*
 * Declares a class with no fields or methods, so it does no analysis of its own.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

public class DWServiceStandardStatisticsAnalyzer {

}
