/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.obterel.vk6000.NetworkModule.common;

public class TokenErrorException extends Exception {
    public TokenErrorException(String s) {
        super(s);
    }
}
