/*
 * Holds one compile-time boolean constant, ENC_ENABLED, set to true.
 */
package com.minevo.aaplus.constants;

public final class BuildFlags {
    public static final boolean ENC_ENABLED = true;
}
