package com.vallalix.android.pgcommon;

import android.content.Context;

import java.math.BigInteger;

/**
 * Handles the work of determining the best UDID. Caches the value for
 * performance. Usage:
 * 
 * UDID id = new UDID(); String udid = id.getID();
 * 
 * If you prefer the static method: String udid = UDID.getUDID();
 */
public class UDID {
    /**
     * The protected constructor lets a subclass supply its own Identifiers.
     */
    private final Identifiers identifiers;

    public UDID() {
        this(new Identifiers(ContextHolder.getContext()));
    }

    protected UDID(Identifiers identifiers) {
        this.identifiers = identifiers;
    }

    /**
     * Return the best method of obtaining an ID in the following order:
     * <ul>
     * <li>- SHARED PREFERENCES: The UDID we saved last time
     * <li>- Android Id
     * <li>- IMEI phone identifier
     * <li>- If all else fails, use a generated UDID
     * </ul>
     */
    public String getID() {
        String id;

        id = identifiers.getSavedUDID();
        if (isGoodUDID(id)) {
            return id;
        }

        id = identifiers.getAndroidID();
        if (isGoodUDID(id)) {
            return id;
        }

        id = identifiers.getIMEI();
        if (isGoodUDID(id)) {
            return id;
        }

        // The generated value is returned without the isGoodUDID check.
        return identifiers.getGeneratedUDID();
    }

    /**
     * Return the best hardware ID in the following order:
     * <ul>
     * <li>- IMEI phone identifier
     * <li>- Hardware Serial code
     * </ul>
     * If neither works, return null.
     */
    public String getHardwareID() {
        String id = identifiers.getIMEI();
        if (isGoodUDID(id)) {
            return id;
        }

        id = identifiers.getAndroidSerial();
        if (isGoodUDID(id)) {
            return id;
        }
        return null;
    }

    /**
     * Rejects null, "unknown" and all-zero strings such as "0000".
     */
    protected boolean isGoodUDID(String id) {
        return id != null
                && !id.equals("9774d56d682e549c") // AndroidID defective
                                                  // devices
                && !id.equals("unknown") && !id.matches("0+");
    }

    /**
     * Set by the first getUDID call and cleared only by setContext; there is no locking.
     */
    static private String cachedUdid = null;

    public static String getUDID() {
        if (cachedUdid == null) {
            cachedUdid = new UDID().getID();
        }
        return cachedUdid;
    }

    /**
     * Not cached; each call queries the identifiers again.
     */
    public static String getHardwareUDID() {
        return new UDID().getHardwareID();
    }

    /*
     * Parses getID() without dashes as a hexadecimal number.
     */
    public BigInteger getUDIDAsBigInteger() {
        // After removing dashes the ID must be hexadecimal, otherwise NumberFormatException is
        // thrown; "ab-12" gives 0xab12 = 43794.
        return new BigInteger(getID().replace("-", ""), 16);
    }

    /**
     * Set the Context for the UDID class and clear the cached UDID.
     */
    public static void setContext(Context context) {
        ContextHolder.setContext(context);
        cachedUdid = null;
    }

    public static Context getContext() {
        return ContextHolder.getContext();
    }
}
