/*
 * Holds mutable static string resource IDs; RemoteServerConfig reads both server URL IDs.
 */
package com.syvovan.share;

public abstract class StringIds {
    public static int appNameId = 0x7f10001c;

    public static int customUrlSchemeId = 0x7f100041;

    public static int prodServerUrlId = 0x7f1000c3;

    public static int testServerUrlId = 0x7f1000c4;
}
