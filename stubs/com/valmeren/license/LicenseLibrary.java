package com.valmeren.license;

/**
 * Stand-in for the licence library "wcplic" (the two native methods of license/Monitor).
 * It holds no key material and can verify no licence key, so it refuses every key: a key is
 * never valid and has no licence type.
 */
final class LicenseLibrary
{
    /** No licence type: neither operational nor demo. */
    static final int LICTYPE_NONE = 0;

    private LicenseLibrary()
    {
    }

    /**
     * Days the key is still valid for the keybase, or a negative licence status.
     * No key can be verified here, so the answer is always Monitor.LICSTATUS_INVALID_LICENSE.
     */
    static int getIsValid(String licensekey, int keybase)
    {
        return Monitor.LICSTATUS_INVALID_LICENSE;
    }

    /**
     * The type of licence that the key carries; a key that can not be verified has none.
     */
    static int getLicenseType(String licensekey, int keybase)
    {
        return LICTYPE_NONE;
    }
}
