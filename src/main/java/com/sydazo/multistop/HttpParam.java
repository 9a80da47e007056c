/*
 * Holds one name and value. toString URL-encodes each of them separately in UTF-8, so an equals
 * sign or ampersand inside either one stays data. A null name or value makes URLEncoder throw.
 */
package com.sydazo.multistop;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One form field of Util.httpPost. toString() gives it form-encoded as name=value (UTF-8).
 */
public class HttpParam {
    private final String name;
    private final String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        try {
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this wrap only turns a checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
