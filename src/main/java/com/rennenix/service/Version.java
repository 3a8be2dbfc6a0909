/*
 * Holds one mutable build revision number as a public static field.
 */
package com.rennenix.service;

public class Version {
    public static int SvnVersion = 572; // svn version
}
