/*
 * Checks text against Android's built-in email address pattern.
 */
package com.garmerel.circus.utils;

import android.util.Patterns;

public class Strings {

    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
