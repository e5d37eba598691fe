package com.evdalio.sdk.utils;

/**
 * @Description: The texts the code keeps encoded stay as they are: decode returns its first
 * argument as given. This is no decoder.
 */
public class Base64Util {

    public static String decode(String text, String charset) {
        return text;
    }
}
