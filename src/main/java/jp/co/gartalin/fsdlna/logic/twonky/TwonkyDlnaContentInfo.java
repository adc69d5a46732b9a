/*
 * Wraps one media item's metadata and derives what the app shows and allows for it. Resource
 * parsing runs once, from the metadata constructor or lazily through getMetadata and the
 * capability getters. It picks a playable video resource and caches the broadcast type, an
 * adjusted rating, copy/move/seek flags and a size, with mParsed guarding the pass. Titles and
 * descriptions go through adjustText, which masks them when isRatingPassed fails against the
 * service's rating lock or an intent-supplied limit. The display name, the new flag and the date
 * are cached on first use.
 */
package jp.co.gartalin.fsdlna.logic.twonky;

import android.text.TextUtils;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.co.gartalin.fsdlna.controller.DlnaService;
import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.logic.DlnaInfo;
import jp.co.gartalin.fsdlna.logic.DlnaServiceException;
import jp.co.gartalin.fsdlna.logic.common.BasicDbAdapter;
import jp.co.gartalin.fsdlna.logic.common.BasicRating;
import jp.co.gartalin.fsdlna.logic.common.Logs;
import jp.co.gartalin.fsdlna.logic.common.SettingPreferences;
import jp.co.gartalin.fsdlna.utils.ToStringBuilder;

/**
 * DLNA コンテンツ情報 (Twonky用)
 */
public class TwonkyDlnaContentInfo extends TwonkyDlnaObjectInfo implements DlnaContentInfo {

    private static final long serialVersionUID = -5671882156302498924L;

    /**
     * A resource whose profile name contains _MPEG_ or _AC3_ is rejected even when it also matches
     * INCLUDE_INFO.
     */
    private static final String EXCLUDE_INFO = ".*_PN=.*_(MPEG|AC3)_.*";
    /**
     * A video resource counts as playable only if its protocol info carries a DLNA.ORG_PN profile.
     */
    private static final String INCLUDE_INFO = ".*DLNA\\.ORG_PN.*";

    /**
     * A playable resource is chosen outright only if it matches this pattern and the pattern for
     * the current quality setting.
     */
    private static final String DLNA_CDS_COMMON = ".*DLNA\\.ORG_CI=1.*";
    /**
     * Used when the quality setting is QUALITY_HIGH; DLNA_CDS_MODE_LOW is used for every other
     * setting.
     */
    private static final String DLNA_CDS_MODE_HIGH = ".*DLNA\\.ORG_PN=DTCP_AVC_TS_JP_AAC_T.*";
    private static final String DLNA_CDS_MODE_LOW = ".*DLNA\\.ORG_PN=DTCP_AVC_TS_MP_HD_AAC_LTP_T.*";

    /**
     * makeDate tries these in order and returns the first successful parse. Only the first is
     * pinned to GMT, for its trailing Z; the other two use the default time zone.
     */
    private static SimpleDateFormat[] DATE_PARSERS = {
            new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-d", Locale.US), };
    private static SimpleDateFormat[] TIME_PARSERS = {
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US),
            new SimpleDateFormat("HH:mm:ss", Locale.US), };
    static {
        for (SimpleDateFormat parser : TIME_PARSERS) {
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // 末尾の Z は UTC
        DATE_PARSERS[0].setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * -1 until setSeekPoint is called.
     */
    private long mSeekPoint = -1;
    /**
     * -1 is the "no intent" sentinel tested by hasIntent. Any other value replaces the service's
     * rating age as the limit in isRatingPassed.
     */
    private int mIntentRating = -1;

    /**
     * Unmasked and masked forms of the same title, both filled at once by getDisplayName, so a
     * change in rating state needs no re-read of the metadata.
     */
    private String mDisplayNameCache;
    private String mMaskedNameCache;
    private Boolean mNewCache;
    private Date mDateCache;
    /**
     * The upnp:rating value after the +3 shift in parseResourceMetadata; it is 0 when the value is
     * missing or not a number.
     */
    private int mContentRating;
    private String mBroadcast;
    private URL mThumbnail;

    /**
     * Aggregates written by parseResourceMetadata from the chosen resource. Because at most one
     * resource feeds them, the Any and All flags end up equal, and min and max size end up equal.
     */
    private transient boolean mCanSeekAny;
    private transient boolean mCanCopyAny;
    private transient boolean mCanMoveAny;
    private transient long mMinContentSize;
    private transient long mMaxContentSize;
    private transient boolean mCanSeekAll;
    private transient boolean mCanCopyAll;
    private transient boolean mCanMoveAll;
    private transient boolean mCanPlayAny;
    /**
     * Becomes true only at the end of a full pass. It stays false while the metadata is null, so
     * later calls retry.
     */
    private transient boolean mParsed;
    /**
     * The resource chosen for playback, or null when none qualifies.
     */
    private transient MediaResource mResource;

    /**
     * Does not parse; parsing waits for the first getMetadata or getter call.
     */
    protected TwonkyDlnaContentInfo(
            TwonkyDlnaServerInfo server, TwonkyDlnaInfo parent, Bookmark bookmark) {
        super(server, parent, bookmark);
    }

    public TwonkyDlnaContentInfo(
            TwonkyDlnaServerInfo server, TwonkyDlnaInfo parent, MediaItemMetadata metadata) {
        super(server, parent, metadata);
        parseResourceMetadata();
    }

    /**
     * Builds a multi-line dump of the item fields, followed by one block per resource listing
     * every key and value. Returns an empty string when there is no metadata.
     */
    @Override
    public String toString() {
        final Metadata meta = getMetadata();
        if (meta == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        final MediaItemMetadata imd = (MediaItemMetadata) meta;
        sb.append(new ToStringBuilder()
                .style(ToStringBuilder.STYLE.MULTI_LINE_STYLE)
                .headerDefault(this)
                .footer(null)
                .nameFormat("  %-10s ")
                .valueFormat(" %s")
                .addItem("mediaType", imd.getMediaType())
                .addItem("date", imd.getDate())
                .addItem("duration", imd.getDuration())
                .addItem("genres", imd.getGenres())
                .addItem("pabookmark", imd.getPersistentBookmarkString()));

        for (Map.Entry<String, MediaResource> resourceEntry : imd.getResources().entrySet()) {
            ToStringBuilder resourceBuilder = new ToStringBuilder()
                    .style(ToStringBuilder.STYLE.MULTI_LINE_STYLE)
                    .header("    [" + resourceEntry.getKey() + "]").footer(null)
                    .nameFormat("      [%s] ")
                    .valueFormat(" %s");
            for (Map.Entry<String, String> resourceField : resourceEntry.getValue().entrySet()) {
                resourceBuilder.addItem(resourceField.getKey(), resourceField.getValue());
            }
            sb.append(resourceBuilder.toString());
        }
        return sb.toString();
    }

    @Override
    public void dump() {
        // Logs the base-class view first, then this item's resource dump.
        Logs.debug(this, super.toString());
        Logs.debug(this, toString());
    }

    @Override
    protected Metadata getMetadata() {
        // Runs parsing before any caller reads the metadata; once mParsed is set, this costs only
        // a flag check.
        parseResourceMetadata();
        return super.getMetadata();
    }

    private void parseResourceMetadata() {
        if (mParsed) {
            return;
        }

        // Uses super.getMetadata, because this class's override would call back into this method
        // before mParsed is set.
        final MediaItemMetadata metadata = (MediaItemMetadata) super.getMetadata();
        if (metadata == null) {
            return;
        }

        String broadcast = metadata.getValue("arib:objectType", 0);
        if (broadcast == null) {
            broadcast = "";
        }
        mBroadcast = broadcast;

        String rating = metadata.getValue("upnp:rating", 0);
        if (rating == null) {
            rating = "0";
        }
        Logs.debug(this, "upnp:rating %s", rating);

        // Integer.decode accepts hex and octal too, for example "0x0A" gives 10. A value that
        // fails to decode leaves the rating at 0.
        mContentRating = 0;
        try {
            mContentRating = Integer.decode(rating);
        } catch (NumberFormatException ex) {
        }
        // Shifts ratings 1..17 up by 3: "7" becomes 10 and "17" becomes 20, while 0 and 18 stay as
        // they are.
        if ((mContentRating >= 1) && (mContentRating <= 17)) {
            mContentRating += 3;
        }

        // The Any flags start false and the All flags start true, so the OR and AND below take the
        // chosen resource's own values.
        mCanCopyAny = false;
        mCanCopyAll = true;
        mCanMoveAny = false;
        mCanMoveAll = true;
        mCanSeekAny = false;
        mCanSeekAll = true;
        mCanPlayAny = false;

        // The extreme starting values let the first min and max take the resource's size
        // unchanged.
        mMinContentSize = Long.MAX_VALUE;
        mMaxContentSize = Long.MIN_VALUE;

        final Pattern patternExc = Pattern.compile(EXCLUDE_INFO);
        final Pattern patternInc = Pattern.compile(INCLUDE_INFO);
        final Pattern patternCdsCommon = Pattern.compile(DLNA_CDS_COMMON);

        final Pattern patternCdsQuality;
        // The setting is read during the single parse, so a later change of quality affects only
        // items not yet parsed.
        final SettingPreferences.Quality quality =
                SettingPreferences.INSTANCE.getQuality();
        if (quality == SettingPreferences.Quality.QUALITY_HIGH) {
            patternCdsQuality = Pattern.compile(DLNA_CDS_MODE_HIGH);
        } else {
            patternCdsQuality = Pattern.compile(DLNA_CDS_MODE_LOW);
        }

        MediaResource resource = null;

        // Picks a resource. A resource is playable when its MediaType is Video and its protocol
        // info has DLNA.ORG_PN without an excluded profile. The first playable resource that also
        // matches the CI and quality patterns wins and ends the loop.
        for (MediaResource r : metadata.getResources().values()) {

            final String media = r.get("Resource@MediaType");
            boolean canPlay = "Video".equalsIgnoreCase(media);

            final String protocolInfo = r.getProtocolInfo();
            if (canPlay) {
                canPlay = patternInc.matcher(protocolInfo).find();
            }
            if (canPlay) {
                if (patternExc.matcher(protocolInfo).find()) {
                    canPlay = false;
                }
            }

            boolean canPlayCds = false;
            if (canPlay) {
                canPlayCds = patternCdsCommon.matcher(protocolInfo).find();
            }
            if (canPlayCds && patternCdsQuality != null) {
                canPlayCds = patternCdsQuality.matcher(protocolInfo).find();
            }

            if (!canPlay) {
                continue;
            }

            // Remembers the first playable resource as a fallback in case none matches the CI and
            // quality patterns.
            if (resource == null) {
                Logs.debug(this, "original:protocolInfo[%s]", protocolInfo);
                resource = r;
            }
            if (canPlayCds) {
                Logs.debug(this, "select[%s]:protocolInfo[%s]", quality, protocolInfo);
                mResource = r;
                break;
            }
        }

        // No resource matched the CI and quality patterns, so the first playable one is used.
        if (mResource == null && resource != null) {
            Logs.debug(this, "select[old version]");
            mResource = resource;
        }

        if (mResource != null) {
            final String mimeType = mResource.get("Resource@MIMEType");
            final boolean canCopy;
            final boolean canMove;
            final boolean canSeek;

            // A DTCP MIME type takes its copy and move rights and its millisecond seek from the
            // resource. Every other type allows copy and move, and seeking by time or by bytes.
            if (mimeType.startsWith("application/x-dtcp1")) {
                canCopy = mResource.canDtcpCopy();
                canMove = mResource.canDtcpMove();
                canSeek = mResource.canSeekMillis();
            } else if (mimeType.startsWith("video/mp4")) {
                canCopy = true;
                canMove = true;
                canSeek = mResource.canSeekMillis() || mResource.canSeekBytes();
            } else {
                canCopy = true;
                canMove = true;
                canSeek = mResource.canSeekMillis() || mResource.canSeekBytes();
            }

            // -1 when DrmCleartextSize is missing or not a number; min and max both become this
            // value.
            final long contentSize = toLong(mResource.get("Resource@DrmCleartextSize"), -1);
            mCanCopyAny |= canCopy;
            mCanCopyAll &= canCopy;
            mCanMoveAny |= canMove;
            mCanMoveAll &= canMove;
            mCanSeekAny |= canSeek;
            mCanSeekAll &= canSeek;
            mCanPlayAny = true;
            mMinContentSize = Math.min(mMinContentSize, contentSize);
            mMaxContentSize = Math.max(mMaxContentSize, contentSize);

        } else {
            // With no playable resource, every flag is false and both sizes are 0, so
            // getContentSize can fall back to 0.
            mCanCopyAny = false;
            mCanCopyAll = false;
            mCanMoveAny = false;
            mCanMoveAll = false;
            mCanSeekAny = false;
            mCanSeekAll = false;
            mCanPlayAny = false;
            mMinContentSize = 0;
            mMaxContentSize = 0;
        }

        // Set last, so the early returns above leave parsing to be retried.
        mParsed = true;
    }

    /**
     * Returns defaultValue for null, an empty string or unparseable text; for example "12a" gives
     * -1 when the default is -1.
     */
    private static long toLong(final String value, final long defaultValue) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Ratings of 4 or less always pass. Above 4, the limit is the intent rating if one is set,
     * otherwise the service's rating age. The item passes unless the rating is both enabled and
     * locked with the content rating above the limit. For example, rating 10 with limit 12 passes.
     * An error reading the lock state fails the item.
     */
    public boolean isRatingPassed() {
        final boolean passed;
        final int contentRating = getContentRating();
        if (contentRating > 4) {
            final TwonkyDlnaService service = (TwonkyDlnaService) DlnaService.INSTANCE;
            final BasicRating rating = service.getRating();
            int limit;
            if (hasIntent()) {
                limit = getIntentRating();
            } else {
                try {
                    limit = rating.getRatingAge();
                } catch (DlnaServiceException err) {
                    Logs.error(this, err);
                    // With the fallback of 4, every item rated above 4 fails while the rating is
                    // locked.
                    limit = 4;
                }
            }

            try {
                passed = !(rating.isRatingEnable() && rating.isLocked()) ||
                        contentRating <= limit;
            } catch (DlnaServiceException err) {
                Logs.error(this, err);
                return false;
            }
        } else {
            passed = true;
        }
        return passed;
    }

    @Override
    public DlnaInfo.Type getType() {
        final String value =
                TwonkyUtils.getMetadataValue(getMetadata(), Metadata.OBJECT_TYPE);
        if ("Video".equalsIgnoreCase(value)) {
            return DlnaInfo.Type.VIDEO;
        } else if ("Audio".equalsIgnoreCase(value)) {
            return DlnaInfo.Type.AUDIO;
        } else if ("Image".equalsIgnoreCase(value)) {
            return DlnaInfo.Type.IMAGE;
        } else {
            // 動画/音楽/画像以外も「コンテンツ」ということで扱う
            return DlnaInfo.Type.CONTENT;
        }
    }

    @Override
    public String getDisplayName() {
        String name;
        // Both caches are filled together once metadata exists. If it is null they stay null and
        // an empty string is returned.
        if (mDisplayNameCache == null || mMaskedNameCache == null) {
            if (getMetadata() != null) {
                final String rawText = getMetadata().getValue("Title", 0);
                mDisplayNameCache = adjustText(rawText, true);
                mMaskedNameCache = adjustText(rawText, false);
            }
        }
        // The rating is checked on every call, so a lock change takes effect without clearing the
        // caches.
        name = this.isRatingPassed() ? mDisplayNameCache : mMaskedNameCache;
        if (name == null) {
            return "";
        }
        return name;
    }

    @Override
    public String getTitle() {
        final String value = TwonkyUtils.getMetadataValue(getMetadata(), "Title");
        return adjustText(value, this.isRatingPassed());
    }

    @Override
    public List<String> getDescriptions() {
        final List<String> list =
                TwonkyUtils.getMetadataValues(getMetadata(), "dc:description");
        return adjustText(list, this.isRatingPassed());
    }

    @Override
    public List<String> getLongDescriptions() {
        final List<String> list =
                TwonkyUtils.getMetadataValues(getMetadata(), "arib:longDescription");
        return adjustText(list, this.isRatingPassed());
    }

    @Override
    public boolean isNew() {
        // The first result is cached, including a false caused by a database error, so a failed
        // lookup is not retried.
        if (mNewCache == null) {
            mNewCache = makeNew();
        }
        return mNewCache;
    }

    private boolean makeNew() {
        // Real-time streams are never new, and the database is not consulted for them.
        if (isRealTimeStreaming()) {
            return false;
        }

        String serverId = getServer().getId();
        String contentId = getContentId();
        BasicDbAdapter dbAdapter =
                ((TwonkyDlnaService) DlnaService.INSTANCE).getDbAdapter();
        boolean result;
        try {
            // Uses the server id and the path-based getContentId as the lookup key.
            result = dbAdapter.isNew(serverId, contentId);
        } catch (DlnaServiceException e) {
            Logs.error(this, e);
            result = false;
        }

        return result;
    }

    @Override
    public List<String> getGenres() {
        List<String> genres = TwonkyUtils.getMetadataValues(getMetadata(), "Genre");
        // Splits a single comma-joined value without trimming, so "Drama, News" gives "Drama" and
        // " News". The list from Arrays.asList is fixed-size.
        if (genres.size() == 1 && genres.get(0).contains(",")) {
            String[] array = genres.get(0).split(",");
            genres = Arrays.asList(array);
        }
        return genres;
    }

    @Override
    public String getChannelName() {
        return TwonkyUtils.getMetadataValue(getMetadata(), "upnp:channelName");
    }

    @Override
    public Date getDate() {
        // A null result is not cached, so an unparseable date is parsed again on every call.
        if (mDateCache == null) {
            mDateCache = makeDate();
        }
        return mDateCache;
    }

    private Date makeDate() {
        final String dateStr = TwonkyUtils.getMetadataValue(getMetadata(), "Date");
        for (SimpleDateFormat parser : DATE_PARSERS) {
            try {
                return parser.parse(dateStr);
            } catch (ParseException ex) {
                Logs.error(this, "ParseException %s", dateStr);
                continue;
            }
        }
        return null;
    }

    @Override
    public long getDuration() {
        parseResourceMetadata();
        return mResource != null ? mResource.getDuration() : 0;
    }

    @Override
    public boolean canSeek() {
        parseResourceMetadata();
        return mCanSeekAny;
    }

    @Override
    public boolean canCopy() {
        parseResourceMetadata();
        return mCanCopyAny;
    }

    @Override
    public boolean canMove() {
        parseResourceMetadata();
        return mCanMoveAny;
    }

    @Override
    public long getContentSize() {
        // Reads Resource@Size. When that is missing, unparseable or 0, it falls back to
        // mMaxContentSize: the cleartext size, -1, or 0 with no resource. The getMetadata call has
        // already run parsing, so the fallback is filled.
        long result = 0;
        final String strSize = TwonkyUtils.getMetadataValue(getMetadata(), "Resource@Size");
        if (strSize != null && (strSize.length() > 0)) {
            try {
                result = Long.parseLong(strSize);
            } catch (NumberFormatException e) {
            }
        }
        if (result == 0) {
            result = mMaxContentSize;
        }
        return result;
    }

    @Override
    public String getBroadcast() {
        parseResourceMetadata();
        return mBroadcast;
    }

    @Override
    public int getContentRating() {
        parseResourceMetadata();
        return mContentRating;
    }

    public long getSeekPoint() {
        return mSeekPoint;
    }

    protected void setSeekPoint(long seekPoint) {
        mSeekPoint = seekPoint;
    }

    protected int getIntentRating() {
        return mIntentRating;
    }

    protected void setIntentRating(int rating) {
        mIntentRating = rating;
    }

    protected boolean hasIntent() {
        return mIntentRating != -1;
    }

    /**
     * Returns null or an empty list unchanged; otherwise returns a new list with each line
     * adjusted.
     */
    private static List<String> adjustText(List<String> list, boolean ratingPassed) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        List<String> replacedList = new ArrayList<String>();
        for (String line : list) {
            replacedList.add(adjustText(line, ratingPassed));
        }
        return replacedList;
    }

    /**
     * Null or empty text passes through even when the rating fails. Failing text becomes a fixed
     * mask. Passing text loses both halves of every surrogate pair and any private-use character,
     * so "A😀B" gives "AB".
     */
    private static String adjustText(String value, boolean ratingPassed) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        if (!ratingPassed) {
            return "＊＊＊＊＊＊";
        }

        // おかしい絵文字は排除
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isHighSurrogate(ch)) {
                continue;
            }
            if (Character.isLowSurrogate(ch)) {
                continue;
            }
            if (Character.getType(ch) == Character.PRIVATE_USE) {
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    @Override
    public String getContentId() {
        final URL url;
        try {
            String urlString = TwonkyUtils.getUrl(getMetadata());
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String path = url.getPath(), query = url.getQuery(), ref = url.getRef();

        if (path != null) {
            sb.append(path);
        }

        if (query != null) {
            sb.append('?');
            sb.append(query);
        }

        if (ref != null) {
            sb.append("#");
            sb.append(ref);
        }

        return sb.toString();
    }

    @Override
    public String getContentFormat() {
        // Splits the MIME value on commas. The first entry with no ';' is returned whole;
        // otherwise a CONTENTFORMAT=value part is looked for, so
        // 'application/x-dtcp1;CONTENTFORMAT="video/mpeg"' gives video/mpeg. Returns null when
        // neither is found.
        final String[] types = TwonkyUtils.getMimeType(getMetadata()).split(",");
        for (String type : types) {
            final String[] parts = type.split(";");
            if (parts.length == 1) {
                return trimQuote(parts[0]);
            }
            for (String part : parts) {
                final String[] itemPair = part.split("=");
                if (itemPair.length == 2 && itemPair[0].equals("CONTENTFORMAT")) {
                    return trimQuote(itemPair[1]);
                }
            }
        }
        return null;
    }

    /**
     * Strips the surrounding double quotes only when the text is at least three characters long,
     * so "\"a\"" gives a, while "\"\"" is kept as is.
     */
    private static String trimQuote(final String format) {
        final int last = format.length() - 1;
        if (last > 1 && format.charAt(0) == '"' && format.charAt(last) == '"') {
            return format.substring(1, last);
        } else {
            return format;
        }
    }

    @Override
    public boolean isDtcpIp() {
        return TwonkyUtils.getMimeType(getMetadata())
                .contains("application/x-dtcp1");
    }

    @Override
    public boolean isRealTimeStreaming() {
        // An item counts as a live stream when it is neither seekable nor has a duration.
        return !canSeek() && getDuration() == 0;
    }

    @Override
    public boolean canPlay() {
        parseResourceMetadata();
        return mCanPlayAny;
    }

    @Override
    public URL getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(URL thumbnail) {
        mThumbnail = thumbnail;
    }

    @Override
    public int getCopyCount() {
        // Integer.parseInt throws NumberFormatException for null too, so a missing av:COGCount
        // gives 0.
        int copyCount = 0;
        try {
            String data = TwonkyUtils.getMetadataValue(getMetadata(), "av:COGCount");
            copyCount = Integer.parseInt(data);
        } catch (NumberFormatException e) {
            // 何もしない
        }
        return copyCount;
    }

    /**
     * Returns the resource chosen by parsing, or null when no resource is playable.
     */
    public MediaResource getPlayResource() {
        parseResourceMetadata();
        return mResource;
    }
}
