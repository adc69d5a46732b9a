// Stand-in for the outside DLNA SDK's tm_nmc_common_j: the SDK-wide query of its version. The
// original asks the SDK's native (DTCP) library, which cannot be had; this plain Java stand-in
// loads no native code and answers with the version of the stand-in itself.
package com.pv.nmc;

import com.pv.types.tm_string_class_j;

/**
 * SDK-wide queries.
 */
public class tm_nmc_common_j {

    /** Version of this stand-in of the SDK. */
    private static final String STAND_IN_VERSION = "1.0-standin";

    private tm_nmc_common_j() {
    }

    /**
     * Fills out.Value with the version of the SDK stand-in.
     *
     * @return 0 on success, -1 when out is null
     */
    public static int tm_nmc_getversion_jni(tm_string_class_j out) {
        if (out == null) {
            return -1;
        }
        out.Value = STAND_IN_VERSION;
        return 0;
    }
}
