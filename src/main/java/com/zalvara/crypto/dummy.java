/*
 * Declares a class holding one mutable public static String field, initialized to "dummy".
 */
package com.zalvara.crypto;

public class dummy {
    static public String name = "dummy";
}
