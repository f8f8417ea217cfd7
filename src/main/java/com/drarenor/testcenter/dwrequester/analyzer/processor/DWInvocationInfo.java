/*
 * Collects one service call: its invoke text, its output or exception, and any RPC calls it made.
 * toString renders them as an indented multi-line block.
 */
package com.drarenor.testcenter.dwrequester.analyzer.processor;

import java.util.ArrayList;
import java.util.List;

//呼叫的資訊
public class DWInvocationInfo
{
    String invoke;
    String output;
    String exception;
    List<String> rpcInvocationList = new ArrayList<String>();
	
    public DWInvocationInfo(String invokeInfo)
    {
    	invoke = invokeInfo;
    }
	
    public String getInvoke()
    {
    	return invoke;
    }
	
    public int getRpcInvocationCount()
    {
    	return rpcInvocationList.size();
    }
	
    public void setOutput(String outputInfo)
    {
    	output = outputInfo;
    }
	
    public void setException(String exceptionInfo)
    {
    	exception = exceptionInfo;
    }
	
    public void addRPCInvocation(String content)
    {
    	rpcInvocationList.add(content);
    }
	
    public List<String> getRpcInvocationList()
    {
    	// Returns the internal list itself, so changes made by callers also change this record.
    	return rpcInvocationList;
    }
	
    @Override
    public String toString()
    {	
    	// Prints the invoke line first, then an RPC block only if RPC calls exist, then one status
    	// line.
    	String indent = "     ";
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(invoke);
    	sb.append(System.lineSeparator());
		
    	if( rpcInvocationList.size() > 0 )
    	{
    		sb.append(indent);
    		sb.append(">>rpc call srv list...");
			
    		for(String rpc : rpcInvocationList)
    		{
    			sb.append(System.getProperty("line.separator"));
    			sb.append(indent);
    			sb.append(rpc);
    		}

    		sb.append(System.getProperty("line.separator"));
    	}
		
    	// With no output, the status is ">no response!" when there is no exception and ">has
    	// exception!" when there is one. With output present, the output is shown after ">return
    	// info>".
    	if( output == null )
    		sb.append(indent + (exception==null ? ">no response!":">has exception!") );
    	else
    		sb.append(indent + ">return info>" + output);
		
    	// The exception text is appended directly after the status text, with no line break
    	// between them.
    	if( exception != null)
    	{
    		sb.append(indent);
    		sb.append(">>" + exception);
    	}
		
    	sb.append(System.lineSeparator());
		
    	return sb.toString();
    }
}
