// Stand-in for the outside DLNA SDK's ServerStatusListener: media server discovery events.
package com.pv.twonky.mediacontrol;

import java.util.Set;

/**
 * Receives discovery events for media servers, on a thread of the SDK.
 */
public interface ServerStatusListener {

    void onServerOfflineLoaded(ServerContext sc, Bookmark bookmark);

    void onServerDetected(ServerContext sc, Bookmark bookmark);

    void onServerLost(ServerContext sc, Bookmark bookmark);

    void onServerUpdated(ServerContext sc, Bookmark bookmark, Set<Bookmark> containers);
}
