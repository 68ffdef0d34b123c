/*
 * Mutable holder that bundles a code, name, value and an arbitrary data object.
 */
package com.kwai.opensdk.allin.internal.manager;

public class ResultHolder {
    public int code;
    public String name;
    public String value;
    public Object data;
}
