/*
 * Stand-in for the MSA OAID SDK's com.bun.miitmdid.core.JLibrary. The real one loads the native
 * OAID library; here there is none, so no OAID is ever available.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
