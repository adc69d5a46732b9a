// Stand-in for the outside DLNA SDK's LocalServerSettings: the option values of the embedded server.
package com.pv.twonky.localserver;

import java.util.EnumMap;

/**
 * Option values of the embedded media server.
 */
public class LocalServerSettings {

    private final EnumMap<LocalServerOption, String> mOptions =
            new EnumMap<LocalServerOption, String>(LocalServerOption.class);

    /**
     * @param appDataDirectory value of APP_DATA_DIRECTORY, or null
     * @param databaseDirectory value of DATABASE_DIRECTORY, or null
     * @param cacheDir value of CACHE_DIR, or null
     */
    public LocalServerSettings(String appDataDirectory, String databaseDirectory, String cacheDir) {
        setOption(LocalServerOption.APP_DATA_DIRECTORY, appDataDirectory);
        setOption(LocalServerOption.DATABASE_DIRECTORY, databaseDirectory);
        setOption(LocalServerOption.CACHE_DIR, cacheDir);
    }

    /** Sets an option; a null value removes it. */
    public void setOption(LocalServerOption option, String value) {
        if (value == null) {
            mOptions.remove(option);
        } else {
            mOptions.put(option, value);
        }
    }

    /** @return the option's value, or null */
    public String getOption(LocalServerOption option) {
        return mOptions.get(option);
    }
}
