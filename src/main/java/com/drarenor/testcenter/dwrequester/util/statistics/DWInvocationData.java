/*
 * Plain counters for invocations, split into successful and failed runs, with time totals and
 * extremes.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

/**
 * Extremes that start at -1 mark that no sample has been recorded yet.
 */
public class DWInvocationData {

    protected int total = 0;

    protected int exeNoResponseCount = 0;

    //成功-總時間
    protected int exeTimeTotalSucess = 0;

    //成功-執行最慢時間
    protected int exeTimeSlowestSuccess = -1;

    //成功-執行最快時間
    protected int exeTimeFastestSuccess = -1;

    //成功-執行次數
    protected int exeSuccessCount = 0;

    //失敗-總時間
    protected int exeTimeTotalException = 0;

    //失敗-執行最慢時間
    protected int exeTimeSlowestException = 0;

    //失敗-執行最快的時間
    protected int exeTimeFastestException = -1;

    //失敗-執行次數
    protected int exeExceptionCount = 0;
}
