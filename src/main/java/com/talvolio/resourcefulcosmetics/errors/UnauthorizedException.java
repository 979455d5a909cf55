/*
 * Unchecked error; tests expect it for a refused login or a call made before login.
 */
package com.talvolio.resourcefulcosmetics.errors;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException() {
        super("Unauthorized");
    }
}
