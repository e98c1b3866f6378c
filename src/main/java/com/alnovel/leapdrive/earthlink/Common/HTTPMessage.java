/*
 * Holds one HTTP request or response, built from parts by a constructor plus setHeader and
 * setBody, or parsed by feeding raw bytes to appendBytes, and turned back into bytes by
 * serializedMessage. appendBytes buffers bytes until the blank line that ends the header, then
 * parses the start line and fields into the shared fields and routes every later byte to the body.
 * createFromInputStreamWithBaseURL drives that parser from a stream, uses Content-Length to decide
 * when to stop, and reports progress to an optional listener. A message counts as a request
 * exactly while its response code is -1.
 */
package com.alnovel.leapdrive.earthlink.Common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class HTTPMessage {
	
	public static final String TAG = "HTTPMessage";
	
	/**
	 * Header bytes gathered by appendBytes until the end-of-header blank line arrives; created on
	 * the first call and never cleared.
	 */
	private ByteArrayOutputStream mRawHeader;
	
	protected String mRequestMethod;
	protected URL mRequestURL;
	//Relative request URLs are resolved against this base URL
	protected URL mBaseURL;
	
	protected String mHTTPVersion;
	
	protected int mResponseCode;
	protected String mResponseCodeDescription;
	
	/**
	 * Field values keyed by lower-cased name, so a repeated name replaces the earlier value.
	 */
	protected Hashtable<String, String> mHeaders;
	/**
	 * Maps each lower-cased field name to the spelling last given for it, so lookups ignore case
	 * while serializedMessage writes the name back as supplied.
	 */
	protected Hashtable<String, String> mHeaderKey;
	
	protected ByteArrayOutputStream mBody;
	
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_HEAD = "HEAD";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_M_SEARCH = "M-SEARCH";
	public static final String HTTP_METHOD_NOTIFY = "NOTIFY";

	public static final String HTTP_VERSION_1_0 = "HTTP/1.0";
	public static final String HTTP_VERSION_1_1 = "HTTP/1.1";

	/**
	 * Set once appendBytes has seen the blank line; from then on every appended byte goes straight
	 * to the body.
	 */
	private boolean mHeaderDone;
	
	public void setBaseURL(URL baseURL) {
		if ((baseURL != null) && (baseURL.getPort() == -1)) {
			try {
				/*
				 * URL is immutable, so a new one is built with the default port filled in.
				 */
				mBaseURL = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getDefaultPort(), baseURL.getFile());
			} catch (MalformedURLException murle) {
				Log.e(TAG, "Failed to create base url.", murle);
			}
		} else {
			mBaseURL = baseURL;
		}
	}
	
	/**
	 * Empty message for parsing: the response code of -1 marks it as a request until appendBytes
	 * reads a status line.
	 */
	public HTTPMessage() {
	    mRequestMethod = null;
	    mRequestURL = null;
	    mBaseURL = null;
	    
	    mHTTPVersion = null;
	    
	    mResponseCode = -1;
	    mResponseCodeDescription = null;
	    
	    mHeaders = new Hashtable<String, String>();
	    mHeaderKey = new Hashtable<String, String>();
	    
	    mBody = new ByteArrayOutputStream();
	    
	    mHeaderDone = false;
	}
	
	/**
	 * Request message; the response code stays -1 so isRequest returns true.
	 */
	public HTTPMessage(String method, URL url, String httpVersion) {
		mRequestMethod = method;
		mRequestURL = url;
		mBaseURL = null;
		
	    mHTTPVersion = httpVersion;
	    
	    mResponseCode = -1;
	    mResponseCodeDescription = null;
	    
	    mHeaders = new Hashtable<String, String>();
	    mHeaderKey = new Hashtable<String, String>();
	    
	    mBody = new ByteArrayOutputStream();
	    
	    mHeaderDone = false;
	}
	
	/**
	 * Response message; a null description is filled from getDefaultDescriptionForStateCode, which
	 * yields an empty string for codes it does not list.
	 */
	public HTTPMessage(int statusCode, String statusDescription, String httpVersion) {
	    mRequestMethod = null;
	    mRequestURL = null;
	    mBaseURL = null;
	    
	    mHTTPVersion = httpVersion;
	    
	    mResponseCode = statusCode;
	    if (statusDescription != null)
	    	mResponseCodeDescription = statusDescription;
	    else
	    	mResponseCodeDescription = this.getDefaultDescriptionForStateCode(statusCode);
	    
	    mHeaders = new Hashtable<String, String>();
	    mHeaderKey = new Hashtable<String, String>();
	    
	    mBody = new ByteArrayOutputStream();
	    
	    mHeaderDone = false;
		
	}
	
	/**
	 * Feeds the first length bytes of data into the message and returns true; parse problems
	 * surface as exceptions from substring, parseInt or new URL. Before the header is complete the
	 * whole buffered text is searched again on each call, so a separator split across two calls is
	 * still found.
	 */
	public boolean appendBytes(byte[] data, int length) throws Exception {
		if (!mHeaderDone) {
			if (mRawHeader == null)
				mRawHeader = new ByteArrayOutputStream();
			
			// Both parts are decoded as US-ASCII so each byte becomes one char, which lets
			// character indexes in completeString serve as byte offsets.
			String incomingString = new String(data, 0, length, "US-ASCII");
			String completeString = mRawHeader.toString("US-ASCII") + incomingString;
			int headerIndex = completeString.indexOf("\r\n\r\n");
			if (headerIndex == -1) {
				mRawHeader.write(data, 0, length);
			} else {
				mHeaderDone = true;
			
				// Converts the separator's index in the combined text to an offset in this chunk:
				// with 10 bytes buffered and the separator at index 12, overOffset is 2, bytes 0
				// to 5 finish the header and the body starts at index 6; if the buffer ended in CR
				// LF CR, overOffset is -3 and only one byte of this chunk is taken.
				int overOffset = headerIndex - mRawHeader.size();
				mRawHeader.write(data, 0, overOffset + 4);
				headerIndex = overOffset + 4;
				if (headerIndex < length) {
					mBody.write(data, headerIndex, length - headerIndex);
				}
				
				//Now we parse the header.
				String headerText = mRawHeader.toString("UTF-8");
				String searchString = " ";
				int myIndex = headerText.indexOf(searchString);
				String firstWord = headerText.substring(0, myIndex);
				String restOfMessage = headerText.substring(myIndex + 1, headerText.length());
				
				// A first word containing a slash, such as HTTP/1.1, is read as a status line; any
				// other first word is taken as a request method.
				if (firstWord.indexOf("/") != -1) {
					//The first part is not the request, so we will assume it is the response
					mHTTPVersion = firstWord;
					
					searchString = " ";
					myIndex = restOfMessage.indexOf(searchString);
					String statusCodeString = restOfMessage.substring(0, myIndex);
					restOfMessage = restOfMessage.substring(myIndex + 1, restOfMessage.length());
					// A non-numeric code makes parseInt throw NumberFormatException out of
					// appendBytes.
					mResponseCode = Integer.parseInt(statusCodeString);
					
					searchString = "\r\n";
					myIndex = restOfMessage.indexOf(searchString);
					String statusDescription = restOfMessage.substring(0, myIndex);
					restOfMessage = restOfMessage.substring(myIndex + 2, restOfMessage.length());
					mResponseCodeDescription = statusDescription;
				} else {
					mRequestMethod = firstWord;
					 
					searchString = " ";
					myIndex = restOfMessage.indexOf(searchString);
					String urlString = restOfMessage.substring(0, myIndex);
					// Targets starting with / or * are joined to the base URL's protocol, host and
					// port; any other target must be an absolute URL, and a relative one with no
					// base URL makes new URL throw MalformedURLException.
					if ((mBaseURL != null) && (urlString.startsWith("/") || urlString.startsWith("*"))) {
						mRequestURL = new URL(mBaseURL.getProtocol(), mBaseURL.getHost(), mBaseURL.getPort(), urlString);
					} else mRequestURL = new URL(urlString);
		
					//Now we want to get the HTTP version and put the pointer after it
					restOfMessage = restOfMessage.substring(myIndex + 1, restOfMessage.length());
					searchString = "\r\n";
					myIndex = restOfMessage.indexOf(searchString);
					mHTTPVersion = restOfMessage.substring(0, myIndex);
					restOfMessage = restOfMessage.substring(myIndex + 2, restOfMessage.length());
				}
				
				//Now we've removed the request or status line so we're at the header fields
				while (!restOfMessage.equalsIgnoreCase("\r\n")) {
					searchString = ":";
					myIndex = restOfMessage.indexOf(searchString);
					int colonIndex = myIndex;
					String fieldName = restOfMessage.substring(0, colonIndex);
					searchString = "\r\n";
					myIndex = restOfMessage.indexOf(searchString);
					// The value runs from the first colon to the line end and is trimmed, so a
					// value containing colons, such as host:port, stays whole.
					String fieldValue = restOfMessage.substring(colonIndex + 1, myIndex).trim();
					
					restOfMessage = restOfMessage.substring(myIndex + 2, restOfMessage.length());
					
					mHeaders.put(fieldName.toLowerCase(), fieldValue);
					mHeaderKey.put(fieldName.toLowerCase(), fieldName);
				}
			}
		} else {
			mBody.write(data, 0, length);
		}
		
		return true;
	}
	
	/**
	 * Replaces any existing body, including bytes added by appendBytes.
	 */
	public void setBody(byte[] data) {
		mBody.reset();
		mBody.write(data, 0, data.length);
	}
	
	/**
	 * Names are case-insensitive: setting Content-Type after content-type replaces both the value
	 * and the written spelling.
	 */
	public void setHeader(String fieldName, String fieldValue) {
		mHeaders.put(fieldName.toLowerCase(), fieldValue);
		mHeaderKey.put(fieldName.toLowerCase(), fieldName);
	}
	
	/**
	 * Builds a fresh stream on every call: start line, one line per field in Hashtable enumeration
	 * order (not insertion order), a blank line, then the body; the text is encoded as UTF-8.
	 */
	public ByteArrayOutputStream serializedMessage() throws Exception{
		ByteArrayOutputStream retVal = new ByteArrayOutputStream();
		
		StringBuilder string;
		
		if (isRequest())
			string = new StringBuilder(mRequestMethod + " " +  mRequestURL.getFile() + " " + mHTTPVersion + "\r\n");
		else {
			// A missing description is filled from the default table and stored in the field.
			if (mResponseCodeDescription == null)
				mResponseCodeDescription = getDefaultDescriptionForStateCode(mResponseCode);
			
			string = new StringBuilder(mHTTPVersion + " " + mResponseCode + " " + mResponseCodeDescription + "\r\n");
		}
		
		String key, field, value;
		for (Enumeration<String> e = mHeaders.keys();e.hasMoreElements();) {
			key = e.nextElement();
			field = mHeaderKey.get(key);
			value = mHeaders.get(key);
			
			string.append(field + ": " + value + "\r\n");
		}
		string.append("\r\n");
		
		byte[] headerBytes = string.toString().getBytes("UTF-8");
		retVal.write(headerBytes, 0, headerBytes.length);
		retVal.write(mBody.toByteArray(), 0, mBody.size());

		return retVal;
	}
	
	/**
	 * Compares two requests on method, URL, version, fields and body, or two responses on status
	 * line, fields and body; a request and a response are never equal. Field maps use lower-cased
	 * names, so name case is ignored but value case is not, and the first mismatch is printed and
	 * ends the check.
	 */
	public boolean isEqual(HTTPMessage message) {
		if ((this.isRequest() && message.isRequest())) {
			if (!this.getRequestMethod().equals(message.getRequestMethod())) {
				System.out.println("Method does not match");
				return false;
			}
			if (!this.getRequestURL().equals(message.getRequestURL())) {
				System.out.println("URL does not match");
				return false;
			}
			if (!this.getVersion().equals(message.getVersion())) {
				System.out.println("Version does not match");
				return false;
			}
			if (!this.getAllHeaderFields().equals(message.getAllHeaderFields())) {
				System.out.println("Headers do not match");
				return false;
			}
			// Bodies are compared as text in the platform default charset.
			if (!this.getBody().toString().equals(message.getBody().toString())) {
				System.out.println("body does not match");
				return false;
			}
			return true;
		} else if (!(this.isRequest() || message.isRequest())) {
			if (!this.getResponseStatusLine().equals(message.getResponseStatusLine())) {
				System.out.println("Status line does not match");
				return false;
			}
			if (!this.getAllHeaderFields().equals(message.getAllHeaderFields())) {
				System.out.println("Headers do not match");
				return false;
			}
			if (!this.getBody().toString().equals(message.getBody().toString())) {
				System.out.println("body does not match");
				return false;
			}
			return true;
		}
		System.out.println("Returning False");
		return false;
	}
	
	/**
	 * Only the status constructor and a parsed status line set a code other than -1.
	 */
	public boolean isRequest() {
		return (mResponseCode == -1);
	}
	
	public boolean isHeaderComplete() {
		return mHeaderDone;
	}
	
	public String getRequestMethod() {
		return mRequestMethod;
	}
	
	public URL getRequestURL() {
		return mRequestURL;
	}
	
	public String getVersion() {
		return mHTTPVersion;
	}
	
	public int getResponseStatusCode() {
		return mResponseCode;
	}
	
	public String getResponseStatusLine() {
		// Like serializedMessage, stores the default description when none was set.
		if (mResponseCodeDescription == null)
			mResponseCodeDescription = getDefaultDescriptionForStateCode(mResponseCode);
		return mHTTPVersion + " " + mResponseCode + " " + mResponseCodeDescription;
	}
	
	/**
	 * Returns the live table, so changes made through it change the message.
	 */
	public Hashtable<String, String> getAllHeaderFields() {
		return mHeaders;
	}
	
	public ByteArrayOutputStream getBody() {
		return mBody;
	}
	
	/**
	 * Lower-cases the argument to match the stored keys, so any spelling finds the value; null
	 * when the field is absent.
	 */
	public String getHeaderFieldValue(String field) {
		return mHeaders.get(field.toLowerCase());
	}
	
	public Map<String, String> getHeader(){
		return mHeaders;
	}
	
	public void print() {
		try {
			Log.d(TAG, this.serializedMessage().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static HTTPMessage createFromInputStreamWithBaseURL(InputStream istream, URL baseURL) throws Exception {
		return createFromInputStreamWithBaseURL(istream, baseURL, null);
	}
	
	/**
	 * Reads up to 2000 bytes at a time into a new message until the stream ends, the header
	 * completes with no Content-Length, the body reaches Content-Length, or the listener asks to
	 * stop. Each case ends the loop by setting amountReceived to -1, so without Content-Length
	 * only the body bytes that came with the header are kept.
	 */
	public static HTTPMessage createFromInputStreamWithBaseURL(InputStream istream, URL baseURL, IHTTPMessageDataReceivedListener listener) throws Exception {
		HTTPMessage message = new HTTPMessage();
		message.setBaseURL(baseURL);
		
		byte[] incomingData = new byte[ 2000 ];
		int contentLength = 0;
		String contentLengthString;
		int amountReceived = 0;
		
		while (amountReceived != -1) {
			amountReceived = istream.read(incomingData);
			if (amountReceived < 0)
				continue;
			if (!message.isHeaderComplete()) {
				message.appendBytes(incomingData, amountReceived);
				if (message.isHeaderComplete()) {
					contentLengthString = message.getHeaderFieldValue("Content-Length");
					// headerComplete receives the body bytes that arrived with the header: a
					// 2000-byte read with a 300-byte header passes 1700 bytes.
					if (listener != null && !listener.shouldTerminate())
						listener.headerComplete(message.getBody().toByteArray(), message.getHeader());
					
					if (contentLengthString != null) {
						// A Content-Length of 0 is met by the empty body at once, so reading
						// stops.
						contentLength = Integer.parseInt(contentLengthString);
						// The whole body may have come with the header.
						if (message.getBody().size() >= contentLength)
							amountReceived = -1;
					} else {
						amountReceived = -1;
					}
				}
			} else {
				// Each later chunk goes to the body, and the listener gets a copy of exactly the
				// bytes read because incomingData is reused by the next read.
				message.appendBytes(incomingData, amountReceived);
				if (listener != null && !listener.shouldTerminate()) {
					byte[] payload = new byte[amountReceived];
					System.arraycopy(incomingData, 0, payload, 0, amountReceived);
					listener.dataReceived(payload, message.getHeader());
				}
				// Stops once the body holds at least Content-Length bytes; surplus bytes from the
				// last read stay in the body.
				if (message.getBody().size() >= contentLength)
					amountReceived = -1;
			}
			// Checked after every chunk, so a stop request can end reading mid-body and return a
			// partial message.
			if (listener != null && listener.shouldTerminate()) {
				Log.d(TAG, "INFO Process of creating server response was terminated.");
				amountReceived = -1;
			}
		}
		
		return message;
	}
	
	/**
	 * Standard reason phrases for the listed codes; any other code gets an empty string, which
	 * then follows the code in the status line.
	 */
	private String getDefaultDescriptionForStateCode(int code) {
		String retVal;
		switch (code) {
		case 100:
			retVal = "Continue";
			break;
		case 101:
			retVal = "Switching Protocols";
			break;
		case 200:
			retVal = "OK";
			break;
		case 201:
			retVal = "Created";
			break;
		case 202:
			retVal = "Accepted";
			break;
		case 203:
			retVal = "Non-Authoritative Information";
			break;
		case 204:
			retVal = "No Content";
			break;
		case 205:
			retVal = "Reset Content";
			break;
		case 206:
			retVal = "Partial Content";
			break;
		case 300:
			retVal = "Multiple Choices";
			break;
		case 301:
			retVal = "Moved Permanently";
			break;
		case 302:
			retVal = "Found";
			break;
		case 303:
			retVal = "See Other";
			break;
		case 304:
			retVal = "Not Modified";
			break;
		case 305:
			retVal = "Use Proxy";
			break;
		case 306:
			retVal = "(Unused)";
			break;
		case 307:
			retVal = "Temporary Redirect";
			break;
		case 400:
			retVal = "Bad Request";
			break;
		case 401:
			retVal = "Unauthorized";
			break;
		case 402:
			retVal = "Payment Required";
			break;
		case 403:
			retVal = "Forbidden";
			break;
		case 404:
			retVal = "Not Found";
			break;
		case 405:
			retVal = "Method Not Allowed";
			break;
		case 406:
			retVal = "Not Acceptable";
			break;
		case 407:
			retVal = "Proxy Authentication Required";
			break;
		case 408:
			retVal = "Request Timeout";
			break;
		case 409:
			retVal = "Conflict";
			break;
		case 410:
			retVal = "Gone";
			break;
		case 411:
			retVal = "Length Required";
			break;
		case 412:
			retVal = "Precondition Failed";
			break;
		case 413:
			retVal = "Request Entity Too Large";
			break;
		case 414:
			retVal = "Request-URI Too Long";
			break;
		case 415:
			retVal = "Unsupported Media Type";
			break;
		case 416:
			retVal = "Requested Range Not Satisfiable";
			break;
		case 417:
			retVal = "Expectation Failed";
			break;
		case 500:
			retVal = "Internal Server Error";
			break;
		case 501:
			retVal = "Not Implemented";
			break;
		case 502:
			retVal = "Bad Gateway";
			break;
		case 503:
			retVal = "Service Unavailable";
			break;
		case 504:
			retVal = "Gateway Timeout";
			break;
		case 505:
			retVal = "HTTP Version Not Supported";
			break;
		default:
			retVal = "";
		}
		
		return retVal;
	}
}
