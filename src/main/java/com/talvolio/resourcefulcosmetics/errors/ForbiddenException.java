/*
 * Unchecked error; tests expect it for a repeat claim or an unowned cosmetic.
 */
package com.talvolio.resourcefulcosmetics.errors;

public class ForbiddenException extends RuntimeException {

    public ForbiddenException() {
        super("Forbidden");
    }
}
