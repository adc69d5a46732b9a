/*
 * Wraps one DlnaContentInfo and derives from it the values the player screens show. These are the
 * title and station (null becomes an empty string), start and end times, duration in seconds or
 * milliseconds, size, and whether a screenshot is allowed. Each getter except canScreenshot logs
 * its value through Logger.getter before returning it.
 */
package jp.co.gartalin.fsdlna.ui.player;

import java.io.Serializable;
import java.util.Date;

import jp.co.gartalin.fsdlna.logic.DlnaContentInfo;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.utils.ToStringBuilder;

/**
 * <p>
 * 再生情報。
 * {@link DlnaContentInfo}の情報をまとめて提供する。
 * </p>
 */
class PlayData {

    /** リンク元のコンテンツ情報 */
    private DlnaContentInfo raw;

    /** 先頭から再生するフラグ。 */
    private boolean playFromStart;

    /**
     * The content is taken only when the given object is a DlnaContentInfo; playFromStart starts
     * false either way.
     */
    public PlayData(Serializable target) {
        if (target instanceof DlnaContentInfo) {
            update((DlnaContentInfo) target);
            playFromStart = false;

        }
    }

    public void update(DlnaContentInfo raw) {
        this.raw = raw;
    }

    @Override
    public String toString() {
        return new ToStringBuilder().header("PlayData@" + hashCode() + "[").addItem("raw", raw).toString();
    }

    public DlnaContentInfo getRaw() {
        Logger.getter(raw);
        return raw;
    }

    /** タイトルを取得します。 */
    public String getTitle() {
        String value = raw.getDisplayName();
        Logger.getter(value);
        return value != null ? value : "";
    }

    /**
     * 放送局名を取得します。
     */
    public String getStation() {
        String value = raw.getChannelName();
        Logger.getter(value);
        return value != null ? value : "";
    }

    /** 開始日を取得します。 */
    public Date getStartDatetime() {
        Date date = raw.getDate();
        Logger.getter(date);
        return date;
    }

    /** 終了日を取得します。 */
    public Date getEndDatetime() {
        Date date;
        // Without a start date there is no end date either, and callers get null.
        if (raw.getDate() == null) {
            date = null;

        } else {
            // The end is the start plus the duration in milliseconds, so a duration of 1,800,000
            // ms ends thirty minutes after the start.
            date = new Date(raw.getDate().getTime() + raw.getDuration());
        }
        Logger.getter(date);
        return date;
    }

    /** 再生時間[秒]を取得します。 */
    public int getDurationInSeconds() {
        long value = raw.getDuration();
        Logger.getter(value);
        // Integer division drops the remainder: 90,999 ms gives 90 seconds.
        return (int) (value / 1000);
    }

    /** 再生時間[ミリ秒]を取得します。 */
    public long getDurationInMillis() {
        long value = raw.getDuration();
        Logger.getter(value);
        return value;
    }

    public long getSize() {
        long value = raw.getContentSize();
        Logger.getter(value);
        return value;
    }

    public boolean isPlayFromStart() {
        Logger.getter(playFromStart);
        return playFromStart;
    }

    public void setPlayFromStart(boolean playFromStart) {
        this.playFromStart = playFromStart;
    }

    /**
     * プレイデータからスクリーンショットを取得出来るかどうかを返す。
     * 
     * @return 取得出来るならtrue、出来ないならfalse
     */
    public boolean canScreenshot() {
        // Screenshots are allowed for any content not flagged as DTCP-IP.
        return !raw.isDtcpIp();
    }

}
