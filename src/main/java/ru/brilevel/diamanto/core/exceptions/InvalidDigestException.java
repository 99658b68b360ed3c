package ru.brilevel.diamanto.core.exceptions;

/**
 * Thrown when a digest provider or digest id is not one of those registered in Digests, or when a
 * fingerprint does not fit its digest.
 */
public class InvalidDigestException extends RuntimeException {

    public InvalidDigestException(String message) {
        super(message);
    }
}
