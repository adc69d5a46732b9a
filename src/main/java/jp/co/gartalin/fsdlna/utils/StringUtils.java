/*
 * Formats dates and elapsed milliseconds as fixed-pattern time strings, returning dash
 * placeholders for null or negative input. All formatters and the StringBuffer are shared statics,
 * so each method is synchronized on the class to keep calls from interleaving.
 */
package jp.co.gartalin.fsdlna.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 文字に関するユーティリティーメソッドを提供する。
 * 
 */
public class StringUtils {

    /**
     * These use the device's default locale and time zone, so the same Date can print differently
     * on another device.
     */
    private static final SimpleDateFormat mFormatYyyyMMddHHmm = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
    private static final SimpleDateFormat mFormatHHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
    private static DateFormat mFormatGMTHHmmss = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static DateFormat mFormatGMTHHmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static StringBuffer sbuf = new StringBuffer();
    private static FieldPosition fieldPosition = new FieldPosition(DateFormat.MILLISECOND_FIELD);

    static{
        mFormatGMTHHmmss.setTimeZone(TimeZone.getTimeZone("GMT"));
        mFormatGMTHHmm.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    private StringUtils(){}
    
    /**
     * 暦と時刻をアジア地域の形式でフォーマットする。<br>
     * e.g. "2010/10/20 11:00", "----/--/-- --:--"
     * 
     * @param date 暦時刻
     */
    public static synchronized String formatYyyyMMddHHmm(Date date){
        return (date != null) ? mFormatYyyyMMddHHmm.format(date) : "----/--/-- --:--";
    }

    /**
     * 時刻をアジア地域の形式でフォーマットする。<br>
     * e.g. "11:00", "--:--"
     * 
     * @param date 暦時刻
     */
    public static synchronized String formatHHmm(Date date) {
        return (date != null) ? mFormatHHmm.format(date) : "--:--";
    }

    /**
     * ミリ秒からの時刻を「時：分：秒」のフォーマットに変換する。
     * @param milliSecond ミリ秒
     * @return 0時起点の時刻。（GMTタイムゾーン）
     */
    public static synchronized String formatHHmmss(long milliSecond){
        String s;
        if(milliSecond < 0L){
            s = "--:--:--";
        }else{
            sbuf.setLength(0);
            // The shared buffer is reset and reused; 3723000 ms prints "01:02:03", and since HH
            // wraps at 24 hours, 90000000 ms (25 hours) prints "01:00:00".
            mFormatGMTHHmmss.format(Long.valueOf(milliSecond), sbuf, fieldPosition);
            s = sbuf.toString();
        }
        return s;
    }

    /**
     * ミリ秒からの時刻を「時：分」のフォーマットに変換する。
     * @param milliSecond ミリ秒
     * @return 0時起点の時刻。（GMTタイムゾーン）
     */
    public static synchronized String formatHHmm(long milliSecond){
        String s;
        if(milliSecond < 0L){
            s = "--:--";
        }else{
            sbuf.setLength(0);
            mFormatGMTHHmm.format(Long.valueOf(milliSecond), sbuf, fieldPosition);
            s = sbuf.toString();
        }
        return s;
    }
}
