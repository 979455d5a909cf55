/*
 * Unchecked error thrown by updateCosmetics when a payload fails verification, names no valid
 * user, or has expired.
 */
package com.talvolio.resourcefulcosmetics.errors;

public class InvalidSignatureException extends RuntimeException {

    public InvalidSignatureException(String message) {
        super(message);
    }

    public InvalidSignatureException() {
        super("Invalid Signature");
    }
}
