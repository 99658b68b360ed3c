package ru.brilevel.diamanto.core.exceptions;

/**
 * Thrown when a key pair that holds only a public key is asked to do what needs the private key.
 */
public class NoPrivateKeyException extends RuntimeException {

    public NoPrivateKeyException() {
        super();
    }
}
