/*
 * Splits slash-separated path strings into directory, file name and base name. The cut falls at
 * the last "/", and for the base name also at the last "." after it.
 */
package com.elvirix.runaway.util;

import android.util.Log;

public class Utils {

	private static final String TAG = "BitMapUtils";

	/**
	 * Keeps the trailing slash: "/a/b/c.jpg" gives "/a/b/". With no slash, lastIndex is -1 and the
	 * result is empty. Unlike its neighbours this is an instance method.
	 */
	public String getPathName(String pathFile){
		
		Log.d(TAG, "getPathName[pathFile: "+pathFile+"]");
		
		int lastIndex = pathFile.lastIndexOf("/");
		Log.d(TAG, "  lastIndex: "+lastIndex);
		
		String pathName = pathFile.substring(0, lastIndex+1);
		
		Log.d(TAG, "  pathName: "+pathName);
		
		return pathName;
	}
	
	/**
	 * "/a/b/c.jpg" gives "c.jpg"; with no slash the whole string is returned.
	 */
	public static String getFileName(String pathFile){
		
		Log.d(TAG, "getFileName[pathFile: "+pathFile+"]");
		
		int lastIndex = pathFile.lastIndexOf("/");
		Log.d(TAG, "  lastIndex: "+lastIndex);
		
		String fileName = pathFile.substring(lastIndex+1);
		
		Log.d(TAG, "  fileName: "+fileName);
		
		return fileName;
	}
	
	public static String getFileName_Ext(String pathFile){
		
		Log.d(TAG, "getFileName[pathFile: "+pathFile+"]");
		
		int lastIndex_start = pathFile.lastIndexOf("/");
		Log.d(TAG, "  lastIndex: "+lastIndex_start);
		
		// "/a/b/c.tar.gz" gives "c.tar", since only the last dot counts. In "/a.b/c" the dot lies
		// before the slash, so "c" is kept whole.
		int lastindex_end = pathFile.lastIndexOf(".");
		// no dot in the file name: no extension to drop
		if (lastindex_end <= lastIndex_start)
			lastindex_end = pathFile.length();
		
		// file name without its extension
		String fileName = pathFile.substring((lastIndex_start+1), lastindex_end);
		
		Log.d(TAG, "  fileName: "+fileName);
		
		return fileName;
	}
	
}
