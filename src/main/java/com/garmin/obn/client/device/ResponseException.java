/*
 * Checked exception carrying an HTTP response code and, optionally, the response headers, with a
 * message that lists both.
 */
package com.garmin.obn.client.device;

import java.util.Hashtable;

final public class ResponseException extends Exception
{
    public ResponseException(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public ResponseException(int responseCode, Hashtable headers)
    {
        this.responseCode = responseCode;
        this.headers = headers;
    }

    public final int getResponseCode() { return responseCode; }
    /**
     * With the one-argument constructor headers stays null, so the message ends with "Headers:
     * null".
     */
    public final String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Response Code: ").append(responseCode).append("\n");
        buffer.append("Headers: ").append(headers);
        return buffer.toString();
    }

    private int responseCode;
    private Hashtable headers;
}
