/*
 * Records runtime assertions controlled by global static switches: checkWithMessage does nothing
 * unless enabled is set, and on a failed assertion builds a report from the stack frame of the
 * first caller outside this class, prints it and counts it. The public counters are plain static
 * ints shared by all threads.
 */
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
	
	/**
	 * Returns true whenever checking is enabled, whatever the assertion was, and false when it is
	 * disabled, so the result does not tell whether the assertion held.
	 */
	public static boolean checkWithMessage( boolean assertion , String message )
	{
	    if (!enabled) return false;
	    if (!assertion)
	    {
	        // 取调用check的位置
	        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
	        // Index 2 skips getStackTrace and this method; check() is skipped too, so the location is
	        // that of the caller of check() or of this method.
	        int at = 2;
	        while (traces[at].getClassName().equals(Asserts.class.getName()))
	            at++;
	        StackTraceElement trace = traces[at];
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
	    return true;
	}
	
}
