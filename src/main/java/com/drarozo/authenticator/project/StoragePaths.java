/*
 * Static storage paths; authDir is fixed from rootDir once, when the class loads.
 */
package com.drarozo.authenticator.project;

public class StoragePaths {
    public static String rootDir = "";
    public static String authDir = rootDir + "/Auth";
}
