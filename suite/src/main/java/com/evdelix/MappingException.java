/*
 * Checked exception carrying a message and its cause.
 */
package com.evdelix;

@SuppressWarnings("serial")
public final class MappingException extends Exception {

    public MappingException(String message, Throwable cause) {
        super(message, cause);
    }
}
