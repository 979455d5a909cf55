/*
 * Unchecked error with a fixed message; tests expect it for an unknown code.
 */
package com.talvolio.resourcefulcosmetics.errors;

public class NotFoundException extends RuntimeException {

    public NotFoundException() {
        super("Not Found");
    }
}
