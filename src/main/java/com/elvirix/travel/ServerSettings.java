/*
 * Holds two static strings, app_name and php_directory, for process-wide use.
 */
package com.elvirix.travel;

public class ServerSettings{
	public static String app_name;
	public static String php_directory;
}
