/*
 * Unchecked error with a fixed message; tests expect it when the cosmetic is unknown.
 */
package com.talvolio.resourcefulcosmetics.errors;

public class BadRequestException extends RuntimeException {

    public BadRequestException() {
        super("Bad Request");
    }
}
