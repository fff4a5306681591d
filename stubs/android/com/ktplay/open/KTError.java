/*
 * Stand-in for the KTPlay SDK's error (com.ktplay.open), which no registry serves here.
 */
package com.ktplay.open;

public class KTError {
    public String failureReason;
    public String description;
    public String recoverySuggestion;
}
