/*
 * Checked exception that carries an integer code alongside its message. The code is fixed at
 * construction and read back through getCode.
 */
package com.elnenia.mcs;

/**
 * An error whose code Server sends as the reply status, with the message as the error body.
 */
public class StatusCodeException extends Exception {
    private final int code;

    public StatusCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
