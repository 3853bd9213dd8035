/*
 * Holds one fixed name and value pair for code that takes Apache's NameValuePair, returning both
 * strings as given.
 */
package com.valvorix.nativeapplib.utils;

import org.apache.http.NameValuePair;

public class SimpleNameValuePair implements NameValuePair {
    String name;
    String val;

    /**
     * Neither argument is checked, so a null passed here comes back unchanged from the matching
     * getter.
     */
    public SimpleNameValuePair(String name, String value) {
        this.name = name;
        this.val = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return val;
    }
}
