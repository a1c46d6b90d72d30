/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalvara.crypto;

public class CryptoPlaceholder {
}
