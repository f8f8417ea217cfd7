/*
 * Holds the state of one request handled by one thread in a server log, built by
 * DWLogServerStatisticsProcessor as marker lines arrive. Each input line pushes a DWInvocationInfo
 * onto a stack, and output, exception and RPC lines are attached to the topmost entry still open.
 * inputCount keeps the balance of inputs against outputs and exceptions. calculateExecutionTime
 * derives timing from the start line and the last logged line, and getEntryServiceInfo parses the
 * start line into a cached DWInvocationServiceInfo.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;
import com.drarenor.testcenter.dwrequester.util.statistics.DWTimeUtil;

import java.util.Objects;
import java.util.Stack;

public class DWThreadInfo {

	Integer logId;
	int startLineNumber;
	String threadId;
	String startLineContent;
	/**
	 * addException updates only lastLogContent, never this number, so the two can refer to
	 * different lines.
	 */
	int lastLineNumber = -1;
	String lastLogContent = null;
	String lastLogTime = null;
	String executionTime = null;
	int spendingTime = -1;
	/**
	 * Inputs minus outputs and exceptions; a positive value means a response is still pending, and
	 * it can go below zero because decrements happen even when the stack is empty.
	 */
	int inputCount = 0;
	/**
	 * Start time read from the start line; it is the base for spendingTime and for the processor's
	 * time-range filter.
	 */
	String time;
	boolean hasException = false;

	
	/**
	 * One entry per input line in arrival order; this class only pushes, so getInvocationCount
	 * counts every input seen.
	 */
	Stack<DWInvocationInfo> invocationInfoStack = new Stack<>();

	String exceptionTime;
	int exceptionLineNumber;
	String errorMessage;
	String exceptionType;
	String exceptionLocation;


	DWThreadInfo(Integer logId, int lineNumber, String threadId, String threadStartLine){
		this.logId = logId;
		this.threadId = threadId;
		startLineNumber = lineNumber;
		startLineContent = threadStartLine;
		time = DWTimeUtil.getTimeString(threadStartLine);
	}
	
	public Integer getLogId() {
		return logId;
	}
	
	public int getInvocationCount(){
		return invocationInfoStack.size();
	}

	public Stack<DWInvocationInfo> getInvocationInfoStack(){
		return invocationInfoStack;
	}

	public void addRPCInvoke(int lineNumber, String lineContent) {
		if (invocationInfoStack.size()==0)
			System.out.println("!!!not mapping rpcnvoke -> " + lineContent);
		else {
			//从栈顶往下找未结束(无output和exception)的调用, 都已结束则记在最后一个调用上
			DWInvocationInfo invocationInfo = invocationInfoStack.peek();
			// Searches down from the top for the newest entry with neither output nor exception;
			// if all are closed, the call goes to the top entry.
			for (int i = invocationInfoStack.size()-1 ; i >= 0 ; i--){
				if (invocationInfoStack.get(i).output == null && invocationInfoStack.get(i).exception == null) {
					invocationInfo = invocationInfoStack.get(i);
					break;
				}
			}
			invocationInfo.addRPCInvocation(lineContent);
			lastLineNumber = lineNumber;
			lastLogContent = lineContent;
		}
	}

	
	public void addInput(int lineNumber, String lineContent){
		inputCount ++;
		
		DWInvocationInfo invocationInfo = new DWInvocationInfo(lineContent);
		invocationInfoStack.push(invocationInfo);
		lastLineNumber = lineNumber;
		lastLogContent = lineContent;
	}


	public void addOutput(int lineNumber, String lineContent) {
		// The count drops even when no entry takes the output, which keeps the balance that
		// noOutput reads.
		inputCount --;		
		if (invocationInfoStack.size()==0)
			System.out.println("!!!not mapping output -> " + lineContent);
		else {
			boolean found = false;
			// With stack [A open, B answered], B already has output, so the search finds A; if
			// every entry has output, the line is attached to none, but the last-line fields still
			// move.
			if (invocationInfoStack.peek().output == null)
				invocationInfoStack.peek().setOutput(lineContent);
			else {
				for (int i = invocationInfoStack.size()-1 ; !found && i >= 0 ; i--){
					if (invocationInfoStack.get(i).output == null) {//从栈顶往最上面找, 如果找到了未设置output的数据, 则将输出信息赋值给它.
						invocationInfoStack.get(i).setOutput(lineContent);
						found = true;
					}
				}
			}
			lastLineNumber = lineNumber;
			lastLogContent = lineContent;
		}
	}

	public boolean noOutput()
	{
		// True when nothing after the start was logged or an input is unanswered; e.g. two inputs
		// and one output leave inputCount 1, so the processor ignores a new start for this thread.
		return (lastLogContent == null || inputCount > 0);
	}


	public String addException(String lineContent) {
		inputCount --;		
		hasException = true;
		
		if (invocationInfoStack.size()==0)
			System.out.println("!!!not mapping exception -> " + lineContent);
		else {
			boolean found = false;
			if (invocationInfoStack.peek().exception == null)
				invocationInfoStack.peek().setException(lineContent);
			else {
				for (int i = invocationInfoStack.size()-1 ; !found && i >= 0 ; i--){
					if (invocationInfoStack.get(i).exception == null) {
						invocationInfoStack.get(i).setException(lineContent);
						found = true;
					}
				}
			}
			// For a stack-frame line only the text from the first ')' on is kept, and the returned
			// time is read from that kept text.
			if (lineContent.startsWith("\tat "))
				lineContent = lineContent.substring(lineContent.indexOf(")"));
			lastLogContent = lineContent;
		}
		return DWTimeUtil.getTimeString(lineContent);
	}
	
	public void setExceptionInfo(String exceptionTime, int lineNumber, String exceptionTypeAndMessage, String exceptionLocation)
	{
		this.exceptionTime = exceptionTime;
		this.exceptionLineNumber = lineNumber;
		this.exceptionLocation = exceptionLocation;
		// Splits at the first colon: 'java.io.IOException: closed' gives the type
		// 'java.io.IOException' and the message ' closed' with its leading space. A trailing colon
		// gives an empty message.
		if (exceptionTypeAndMessage.contains(":"))
		{
			int index = exceptionTypeAndMessage.indexOf(":");
			exceptionType = exceptionTypeAndMessage.substring(0, index);
			if (exceptionTypeAndMessage.length() > index )
				errorMessage = exceptionTypeAndMessage.substring(index+1);
			else
				errorMessage = "";
		}
		else 
		{
			exceptionType = exceptionTypeAndMessage;
			errorMessage = "";
		}
	}
	
	public String getExceptionTime()
	{
		return exceptionTime;
	}
	
	public int getExceptionLineNumber()
	{
		return exceptionLineNumber;
	}
	
	public String getExceptionType()
	{
		return exceptionType;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public String getExceptionLocation()
	{
		return exceptionLocation;
	}
	

	public void calculateExecutionTime()
	{
		try {
			// When nothing was logged after the start, the start line serves as the end, and
			// lastLineNumber is set to the start line as well.
			String endLog = lastLogContent==null?startLineContent:lastLogContent;
			lastLogTime = DWTimeUtil.getTimeString(endLog);
			if (lastLogContent == null)
				lastLineNumber = startLineNumber;
			int diffMillseconds = DWTimeUtil.caculateSpendingTime(time, lastLogTime);
			executionTime = DWTimeUtil.formatMillsecondsStyleStandard(diffMillseconds);
			spendingTime = diffMillseconds;
		} catch (Exception e)
		{
			spendingTime = -1;
			System.out.println("calculateExecutionTime failed!");
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean equals(Object target){
		if (target instanceof DWThreadInfo) 
		{
			// Only threadId is compared, so separate requests on the same thread, or records from
			// different logs, are equal.
			return Objects.equals(((DWThreadInfo)target).threadId, this.threadId);
		}
		else
			return false;
	}
	
	public int hashCode(){
		// threadId must be non-null here, unlike equals, which accepts null ids.
		return threadId.hashCode();
	}
	
	
	@Override
	public String toString(){
		String message = threadId + " > " ;
		message += "no response count = " + inputCount + ">";
		if (hasException)
			message +="ex=>" + hasException ; 
		// A nonzero balance appends the start line, so unfinished requests show where they began.
		if (inputCount != 0)
			message +=startLineContent;
		else
			message +=" done!";
		return message;
	}

	public int getStartLineNumber() {
		return startLineNumber;
	}

	public String getStartLineContent() {
		return startLineContent;
	}

	public String getLastLogTime() {
		return lastLogTime;
	}

	public String getLastLogContent() {
		return lastLogContent;
	}

	public int getLastLineNumber() {
		return lastLineNumber;
	}

	public String getExecutionTime() {
		return executionTime;
	}

	public String getTime() {
		return time;
	}


	public int getSpendingTime() {
		return spendingTime;
	}

	public boolean hasException(){
		return hasException;
	}
	
	/**
	 * Filled on the first getEntryServiceInfo call and reused on every later call.
	 */
	private DWInvocationServiceInfo entryServiceInfo = null;

	/**
	 * 将标准服务日志行转化为对象, 结果会被缓存
	 * @param context 提供线程开始关键字的解析上下文
	 * @return 入口服务信息
	 */
	public DWInvocationServiceInfo getEntryServiceInfo(DWAbstractAnalyzerContext<?> context)
	{
		if (entryServiceInfo == null)
		{
			String rawData = getStartLineContent();
			int lineNumber = getStartLineNumber();
			
			String serviceFullName = "<unknown>";
			String moduleName = "<unknown>";
			String serviceName = "<unknown>";
			String methodName = "<unknown>";
			String parameters = "<unknown>";
			
			// The first two space-separated tokens form the request time. Everything up to the
			// first '>' after the thread-start key is skipped, and the text after ' input:'
			// becomes the parameters. The text before it, e.g. 'mod.Svc.query', is split on dots
			// into module 'mod', service 'Svc' and method 'query'; fewer than three parts makes
			// the array access throw.
			String[] parts = rawData.split(" ");
			String requestTime = parts[0] + " " + parts[1];
			int keyIndex = rawData.indexOf(context.threadStartKey);
			
			rawData = rawData.substring(keyIndex + context.threadStartKey.length());//xxx@1.0>>>>>>>>>
			keyIndex = rawData.indexOf(">");
			rawData = rawData.substring(keyIndex + 1);//>>>>>>>>>
			keyIndex = rawData.indexOf(" input:");
			parameters = rawData.substring(keyIndex+" input:".length());
			rawData = rawData.substring(0, keyIndex);
			parts = rawData.split("\\.");
			//Here assume the first three parts are module, service and method
			serviceFullName = rawData;
			moduleName = parts[0];
			serviceName = parts[1];
			methodName = parts[2];
			
			
			DWInvocationServiceInfo serviceInfo = new DWInvocationServiceInfo();
			serviceInfo.logId = logId;
			serviceInfo.startLineNumber = lineNumber;
			serviceInfo.serviceFullName = serviceFullName;
			serviceInfo.moduleName = moduleName;
			serviceInfo.serviceName = serviceName;
			serviceInfo.methodSignature = methodName;
			serviceInfo.parameters = parameters;
			serviceInfo.setRequestTime(requestTime);//2017-05-18 10:10:19.933  INFO 2002 --- [pool-1-thread-171] dwRequester.comm.DWClientInvoker         : <Request Message><GET><http://localhost:8190/dwrequester/services/dwb.drarenor.product.service.ProductPartsService.getAllTenants>
			// Copied only on the first call, so calculateExecutionTime must run before it, or the
			// cached info keeps -1 and null.
			serviceInfo.spendingTime = spendingTime ;
			serviceInfo.lastLogTime = lastLogTime;
			
			
			entryServiceInfo = serviceInfo;
		}
		return entryServiceInfo;
		
	}

}
