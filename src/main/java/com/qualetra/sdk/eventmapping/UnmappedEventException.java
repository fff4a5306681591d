/*
 * A checked exception thrown when an event has no usable mapping.
 */
package com.qualetra.sdk.eventmapping;

public class UnmappedEventException extends Exception {
    public UnmappedEventException(String message) {
        super(message);
    }
}
