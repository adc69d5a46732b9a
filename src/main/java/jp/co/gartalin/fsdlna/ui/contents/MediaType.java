/*
 * Picks the list icon category for a DLNA object: image, audio, video and generic content all use
 * the video icon, folders the playlist icon, servers the server icon, and null or any other type
 * maps to UNKNOWN.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;

public enum MediaType {
    VIDEO(R.drawable.ic_content_video),
    PLAYLIST(R.drawable.ic_content_folder),
    SERVER(R.drawable.ic_content_server),
    UNKNOWN(0);

    /**
     * UNKNOWN holds 0, which is never a valid Android resource id, so it names no drawable.
     */
    int iconResId;

    public static MediaType of(DlnaInfo object) {
        MediaType type;

        if (object == null) {
            type = UNKNOWN;
        } else {
            switch (object.getType()) {
            case IMAGE:
                type = VIDEO;
                break;
            case AUDIO:
                type = VIDEO;
                break;
            case VIDEO:
                type = VIDEO;
                break;
            case CONTENT:
                type = VIDEO;
                break;
            case FOLDER:
                type = PLAYLIST;
                break;
            case SERVER:
                type = SERVER;
                break;
            default:
                type = UNKNOWN;
                break;
            }
        }
        return type;
    }

    private MediaType(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResourceId() {
        return iconResId;
    }
}
