// Stand-in for the outside DLNA SDK's LocalServerOption: names of the embedded server's settings.
package com.pv.twonky.localserver;

/**
 * Setting names of the embedded media server.
 */
public enum LocalServerOption {
    APP_DATA_DIRECTORY, DATABASE_DIRECTORY, CACHE_DIR, INI_NAME, LANGUAGE, SECURE_FOLDER_PATH
}
