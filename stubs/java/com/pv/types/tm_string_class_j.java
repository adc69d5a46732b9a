// Stand-in for the outside DLNA SDK's tm_string_class_j: a string holder the SDK fills in.
package com.pv.types;

/**
 * Holder of a string value, filled in by SDK calls.
 */
public class tm_string_class_j {

    /** The value (public, as the SDK's callers read it directly). */
    public String Value;

    /** @param value the initial value, may be null */
    public tm_string_class_j(String value) {
        Value = value;
    }
}
