package com.lorsalix.uslink.core;

public class Asserts {

	public static boolean enabled = false;
	
	public static boolean printFailures = true;
	
	public static boolean verbose = true;
	
	public static boolean countFailures = true;
	
	public static boolean countChecks = true;
	
	public static int failureCount = 0;
	
	public static int checkCount = 0;
	
	public static boolean check( boolean assertion )
	{
	    return checkWithMessage( assertion , "" );
	}
	
	public static boolean checkWithMessage( boolean assertion , String message )
	{
	    // Asserts are off by default. While disabled, this returns false and counts nothing.
	    if (!enabled) return false;
	    if (!assertion)
	    {
	        // 取调用check的位置
	        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        // Index 3 skips getStackTrace, this method and check(), so the location is that of
	        // check()'s caller. A direct call to checkWithMessage reports one frame further up.
	        StackTraceElement trace = traces[3];
	        String sMessage = "ASSERT! " + message;
	        sMessage += "\n\t[FileName] " + trace.getFileName();
	        sMessage += "\n\t[ClassName] " + trace.getClassName();
	        sMessage += "\n\t[MethodName] " + trace.getMethodName();
	        sMessage += "\n\t[LineNumber] " + trace.getLineNumber();
	        if (printFailures) {
	            System.out.println( sMessage );
	        }
	        if (countFailures) {
	            failureCount++;
	        }
	    }
	    if (countChecks) {
	        checkCount++;
	    }
	    // Once enabled, this returns true whether or not the assertion held.
	    return true;
	}
	
}
