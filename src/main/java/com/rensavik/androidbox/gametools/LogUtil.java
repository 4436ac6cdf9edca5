/*
 * Static logging wrapper on the tag "phoneassist" with a fixed minimum level of DEBUG, so verbose
 * calls print nothing and the other levels pass. debug and error add the caller's code location,
 * taken from a new RuntimeException's stack. error(Exception) prints a full trace with its cause
 * chain and collapses the frames a cause shares with the trace above it.
 */
package com.rensavik.androidbox.gametools;

import android.util.Log;

public class LogUtil {
	private static final String LOG_TAG = "phoneassist";
	
	/**
	 * Android defines VERBOSE as 2 and DEBUG as 3. With a value of 3, the check logLevel <=
	 * Log.VERBOSE is false, so verbose never logs.
	 */
	private static final int logLevel = Log.DEBUG;
	
	public static void verbose(String msg) {
		if(logLevel <= Log.VERBOSE)
			Log.v(LOG_TAG, msg);
	}
	
	public static void debug(String msg) {
		if (logLevel <= Log.DEBUG) {
		   RuntimeException e = new RuntimeException();
			// Frame [0] is this method and frame [1] is its caller. The message is left-aligned
			// and padded to 50 characters so the locations line up.
			Log.d(LOG_TAG, String.format("%-50s",msg)+"\t\t\t@"+e.getStackTrace()[1]);
		}
	}
	public static void debug(String msg, boolean br) {
		if (logLevel <= Log.DEBUG) {
		   RuntimeException e = new RuntimeException();
			// Puts the message on its own line and the caller location on the next line, after 50
			// spaces.
			Log.d(LOG_TAG, msg+"\n"+String.format("%-50s","")+"\t\t\t@"+e.getStackTrace()[1]);
		}
	}
	
	public static void info(String msg) {
		if (logLevel <= Log.INFO)
			Log.i(LOG_TAG, msg);
	}
	
	public static void warn(String msg) {
		if (logLevel <= Log.WARN)
			Log.w(LOG_TAG, msg);
	}
	
	public static void error(String msg) {
		if (logLevel <= Log.ERROR) {
			RuntimeException e = new RuntimeException();
			Log.e(LOG_TAG, String.format("%-50s",msg)+"\t\t\t@"+e.getStackTrace()[1]);
		}
	}
	
	public static void error(String msg, boolean br) {
		if (logLevel <= Log.ERROR) {
			RuntimeException e = new RuntimeException();
			Log.e(LOG_TAG, msg+"\n"+String.format("%-50s","")+"\t\t\t@"+e.getStackTrace()[1]);
		}
	}
	
	public static void error(Exception e) {
		if (logLevel <= Log.ERROR)
			Log.e(LOG_TAG, getStackTracePrintText(e));
	}
	
	public static String getStackTracePrintText(Exception e){
		StringBuilder ePrintText = new StringBuilder();
		ePrintText.append(e.toString()+"\n");
		
		StackTraceElement[] stack = e.getStackTrace();

		for (StackTraceElement stackTraceElement : stack) {
			ePrintText.append("\tat "+stackTraceElement+"\n");
		}
		
		Throwable eCause = e.getCause();
		StackTraceElement[] parentStack = stack;
		
	    while (eCause != null) {
	    	ePrintText.append("Caused by: ");
	    	ePrintText.append(eCause+"\n");
	        StackTraceElement[] sentStack = eCause.getStackTrace();
	        // Example: a cause with 8 frames whose last 5 match the enclosing trace prints 3
	        // frames and then "... 5 more".
	        int duplicates = countDuplicates(sentStack, parentStack);
	        for (int i=0; i<(sentStack.length-duplicates); i++) {
	        	ePrintText.append("\tat " + sentStack[i]+"\n");
	        }  
	        if (duplicates>0) ePrintText.append("\t... " + duplicates + " more\n");

	        eCause = eCause.getCause();
	        parentStack = sentStack;
	    }
	    
	    return ePrintText.toString();
	}
	
	private static int countDuplicates(StackTraceElement[] currentStack,
			StackTraceElement[] parentStack) {
		int duplicates = 0;
	    int parentIndex = parentStack.length;
	    // Compares both stacks from their ends backwards. It stops at the first frame that differs
	    // or when either array runs out.
	    for (int i = currentStack.length; --i >= 0 && --parentIndex >= 0;) {
	        StackTraceElement parentFrame = parentStack[parentIndex];
	        if (parentFrame.equals(currentStack[i])) {
	            duplicates++;
	        } else {
	            break;
	        }
	    }
	    return duplicates;
	}
	
}
