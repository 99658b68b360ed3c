package ru.brilevel.diamanto.core.exceptions;

/**
 * Thrown when a private key does not match the public key of the pair it is offered to.
 */
public class VerifyException extends RuntimeException {

    public VerifyException() {
        super();
    }

    public VerifyException(String message) {
        super(message);
    }
}
