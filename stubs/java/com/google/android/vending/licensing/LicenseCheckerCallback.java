// Stand-in for the licensing library's LicenseCheckerCallback (the library is served nowhere): interface only.
package com.google.android.vending.licensing;

/**
 * Callback of a licence check.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
