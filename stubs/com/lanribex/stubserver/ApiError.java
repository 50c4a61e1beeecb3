/*
 * Stub (part of the stand-in server, see StubServer): an error reply with the code and message
 * the app reads; each API wraps it in its own envelope.
 */
package com.lanribex.stubserver;

final class ApiError extends RuntimeException {
    final int code;

    ApiError(int code, String message) {
        super(message);
        this.code = code;
    }
}
