/*
 * Unchecked error naming the status, e.g. 500 gives "Unexpected status 500".
 */
package com.talvolio.resourcefulcosmetics.errors;

public class InternalServerException extends RuntimeException {

    public InternalServerException(int status) {
        super("Unexpected status " + status);
    }
}
