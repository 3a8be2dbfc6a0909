/*
 * Holds one public static, non-final int that any code can read or change.
 */
package com.rennenix.munitbluelibs;

public class VersionLibs
{

    public static int SvnVersion = 572;
}
