/*
 * Reads Android system properties by running the getprop shell command and taking the first line
 * of its output.
 */
package com.bn.nook.gallery.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SystemProperties {

    public static String getSystemProperty(String key){
        String property = null;
        Process process = null;
        BufferedReader reader = null;
        try {
        	// Any failure to start or read the process yields null, and the process is destroyed
        	// either way.
        	process = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            property = reader.readLine();

        } catch (Exception e) {

        } finally {
            if (process != null) {
            	process.destroy();
    		}
        }
        return property;
     }
    
    public static int getSystemPropertyInt(String key, int defInt) {
    	String val = getSystemProperty(key);
    	int ret = defInt;
    	// An empty or non-numeric value fails parsing and falls back to defInt.
    	if (val != null) {
    		try {
    			ret = Integer.parseInt(val);
    		} catch (Exception e) {}
    	}
    	return ret;
    }

}
