/*
 * Builds load paths for native libraries from JVM system properties; the two static path fields
 * are computed once, when the class is first initialised.
 */
package com.lorsalix.uslink.core;

import java.util.Properties;

public class NativeLibrary {
	
	public static final String abstractNetworkLib = getLibraryPath("AbstractNetwork");
	public static final String cryptLib = getLibraryPath("crypt");
	/**
	 * Uses sun.arch.data.model when it is present and falls back to a "64-Bit" mark in the VM
	 * name; any other value counts as 32.
	 */
	public static int getArchBits(){
		Properties props = System.getProperties();
		String archString = props.getProperty("sun.arch.data.model");
		String vmNameString = props.getProperty("java.vm.name");
		if (archString != null) {
		  if (archString.equals("32")) return 32;
		  if (archString.equals("64")) return 64;
		  return 32; // dunno, most likely 32 bits.
		}
		if (vmNameString.contains("64-Bit")) return 64;
		return 32; // dunno, most likely 32 bits.
	}
	
	/**
	 * Matches on a substring of os.name, so any name containing Win counts as windows; names that
	 * contain neither Win nor Linux give null.
	 */
	public static String getPlatform(){
		Properties props = System.getProperties();
	    String osNameString = props.getProperty("os.name");
		if (osNameString.contains("Win")) return "windows";
		if (osNameString.contains("Linux")) return "linux";
		return null;
	}
	
    // Dalvik上直接返回库名，否则返回 lib/clib/<平台>/<位数>/<库名>
    public static String getLibraryPath(String libName){
		Properties props = System.getProperties();
	    String vmNameString = props.getProperty("java.vm.name");
	    if(vmNameString.contains("Dalvik"))  return libName;
    	int archBits=getArchBits();
    	String platform=getPlatform();
    	// For example, a 64-bit JVM on Linux gives lib/clib/linux/64/crypt.
    	return new StringBuffer().append("lib/clib/").append(platform).append("/").append(archBits).append("/").append(libName).toString();
	} 

}
