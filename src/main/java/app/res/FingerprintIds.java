/*
 * Holds three integer identifiers numbered upward from 0x7f030000; the third is a blank final that
 * the static initializer assigns.
 */
package app.res;

/**
 * Array resource IDs.
 */
public final class FingerprintIds {

    public static final int crypto_fingerprint_fallback_prefixes = 0x7f030000;

    public static final int crypto_fingerprint_fallback_vendors = 0x7f030001;

    public static final int hide_fingerprint_instantly_prefixes;

    static {
        hide_fingerprint_instantly_prefixes = 0x7f030002;
    }
}
