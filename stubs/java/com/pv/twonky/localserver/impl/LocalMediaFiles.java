// Part of the stand-in for the outside DLNA SDK's embedded media server: media kinds, MIME types,
// object ids and MP4 durations of the shared files.
package com.pv.twonky.localserver.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File helpers of the embedded media server.
 */
final class LocalMediaFiles {

    /** Kind of a shared media file. */
    enum Kind {
        VIDEO("Video", "object.item.videoItem"),
        MUSIC("Audio", "object.item.audioItem.musicTrack"),
        PICTURE("Image", "object.item.imageItem.photo");

        final String mObjectType;
        final String mUpnpClass;

        Kind(String objectType, String upnpClass) {
            mObjectType = objectType;
            mUpnpClass = upnpClass;
        }
    }

    /** MIME type by lower-case file extension. */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    /** DLNA profile (DLNA.ORG_PN) by MIME type, for the containers whose profile is implied. */
    private static final Map<String, String> PROFILES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("ts", "video/vnd.dlna.mpeg-tts");
        MIME_TYPES.put("m2ts", "video/vnd.dlna.mpeg-tts");
        MIME_TYPES.put("mts", "video/vnd.dlna.mpeg-tts");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        PROFILES.put("video/mp4", "AVC_MP4_HP_HD_AAC");
        PROFILES.put("video/mpeg", "MPEG_PS_NTSC");
        PROFILES.put("video/vnd.dlna.mpeg-tts", "AVC_TS_JP_AAC_T");
        PROFILES.put("audio/mpeg", "MP3");
        PROFILES.put("image/jpeg", "JPEG_LRG");
        PROFILES.put("image/png", "PNG_LRG");
    }

    private LocalMediaFiles() {
    }

    /** @return the lower-case extension of a file name, or "" */
    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** @return the file name without its extension */
    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /** @return the MIME type of a file name, or null when it is no media file */
    static String mimeType(String name) {
        return MIME_TYPES.get(extension(name));
    }

    /** @return the kind of a file name, or null when it is no media file */
    static Kind kindOf(String name) {
        String mime = mimeType(name);
        if (mime == null) {
            return null;
        } else if (mime.startsWith("video/")) {
            return Kind.VIDEO;
        } else if (mime.startsWith("audio/")) {
            return Kind.MUSIC;
        }
        return Kind.PICTURE;
    }

    /**
     * @param mime MIME type of the file
     * @return the DLNA protocolInfo of a file served from this device (byte seek allowed)
     */
    static String protocolInfo(String mime) {
        StringBuilder sb = new StringBuilder("internal:*:").append(mime).append(':');
        String profile = PROFILES.get(mime);
        if (profile != null) {
            sb.append("DLNA.ORG_PN=").append(profile).append(';');
        }
        sb.append("DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        return sb.toString();
    }

    /**
     * Escapes one path segment for an object id: '%', blanks and control characters become %XX,
     * so ids hold no TAB and keep their blanks at either end.
     */
    static String encodeSegment(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' || c <= ' ' || c == 0x7f) {
                sb.append('%').append(Character.forDigit(c >> 4, 16))
                        .append(Character.forDigit(c & 0xf, 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @return the segment that {@link #encodeSegment(String)} made, or null when malformed */
    static String decodeSegment(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '%') {
                sb.append(c);
                continue;
            }
            if (i + 2 >= s.length()) {
                return null;
            }
            int hi = Character.digit(s.charAt(i + 1), 16);
            int lo = Character.digit(s.charAt(i + 2), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            sb.append((char) ((hi << 4) | lo));
            i += 2;
        }
        return sb.toString();
    }

    /**
     * Reads the duration from the 'mvhd' box inside the top-level 'moov' box of an MP4 file.
     *
     * @return the duration in ms, or 0 when the file has none
     */
    static long mp4DurationMillis(File file) {
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            long[] moov = findBox(in, 0, in.length(), "moov");
            if (moov == null) {
                return 0;
            }
            long[] mvhd = findBox(in, moov[0], moov[1], "mvhd");
            if (mvhd == null || mvhd[1] - mvhd[0] < 20) {
                return 0;
            }
            in.seek(mvhd[0]);
            int version = in.readUnsignedByte();
            if (version == 1 && mvhd[1] - mvhd[0] < 32) {
                return 0;
            }
            in.skipBytes(3);
            long timescale;
            long duration;
            if (version == 1) {
                in.skipBytes(16);
                timescale = in.readInt() & 0xffffffffL;
                duration = in.readLong();
            } else {
                in.skipBytes(8);
                timescale = in.readInt() & 0xffffffffL;
                duration = in.readInt() & 0xffffffffL;
                if (duration == 0xffffffffL) {
                    return 0;
                }
            }
            if (timescale == 0 || duration <= 0) {
                return 0;
            }
            return duration * 1000 / timescale;
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** @return {payload start, box end} of the first box of that type in [from, to), or null */
    private static long[] findBox(RandomAccessFile in, long from, long to, String type)
            throws IOException {
        long pos = from;
        byte[] name = new byte[4];
        while (pos + 8 <= to) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            in.readFully(name);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header || pos + size > to) {
                return null;
            }
            if (type.equals(new String(name, "ISO-8859-1"))) {
                return new long[] { pos + header, pos + size };
            }
            pos += size;
        }
        return null;
    }
}
