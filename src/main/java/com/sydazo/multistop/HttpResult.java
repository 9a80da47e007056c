/*
 * Carries one HTTP request's outcome; isError defaults to false, other fields to null or zero.
 */
package com.sydazo.multistop;

public class HttpResult {
    public boolean  isError = false;
    public String   errorDescription;
    public int      statusCode;
    public long     contentLength;
    public String   contentType;
    public String   body;
}
