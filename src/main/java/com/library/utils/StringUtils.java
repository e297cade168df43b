/*
 * Builds random strings of a given length from ASCII letters and digits.
 */
package com.library.utils;

import java.util.Random;

public class StringUtils {

    private static String CHAR = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String random(int len) {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();

        int cl = CHAR.length();

        for (int i = 0; i < len; i++) {
            // Each character is drawn uniformly from the 62 symbols; a len of zero or less gives
            // an empty string.
            randomStringBuilder.append(CHAR.charAt(generator.nextInt(cl)));
        }
        return randomStringBuilder.toString();
    }

}
