/*
 * Request body for the settoken and maininfo calls, holding the push token.
 */
package com.calvivan.dolfood;

public class SendMainParam {
    public String token;
}
