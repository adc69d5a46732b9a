// Stand-in for the outside DLNA SDK's ThumbnailType: which thumbnail getBestThumbnailUri looks for.
package com.pv.twonky.mediacontrol;

/**
 * Kind of thumbnail asked for.
 */
public enum ThumbnailType {
    /** The thumbnail the server offers for the item. */
    ITEM_ON_SERVER
}
