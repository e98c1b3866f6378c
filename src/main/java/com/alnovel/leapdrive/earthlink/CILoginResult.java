/*
 * Integer result codes for a login attempt, from success to no internet.
 */
package com.alnovel.leapdrive.earthlink;

public class CILoginResult {
	public static final int LoginResultOk = 0;
	public static final int LoginResultFailure = 1;
	public static final int LoginResultInvalidCredentials = 2;
	public static final int LoginResultNoInternet = 3;
}
