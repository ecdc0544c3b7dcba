/*
 * Declares only a log tag constant and has no behavior.
 */
package com.calvivan.dolfood;

public class FcmInstanceIDService {

    private static final String TAG = "FcmInstanceIDService";
}
