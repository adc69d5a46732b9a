package jp.co.gartalin.fsdlna.ui;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * LogCatを出力します。<br />
 * <pre>
 *   // Debugログを出力する場合
 *   Logger.enableDebugLogging(Log.DEBUG);
 * 
 *   // Accessorログを出力する場合
 *   Logger.enableAccessorDebugLogging(true); // trueで有効化
 * 
 *   // 任意のログ出力箇所で以下のように記述すれば現在のstackが取れる。
 *   Logger.v();
 *   Logger.d("OK");
 *   Logger.i("NG", new Exception("エラー"));
 * </pre>
 *
 */
public final class Logger {

    /**
     * Every method here first checks isEnable, which always returns false. Calls therefore write
     * nothing, but callers still build their arguments, such as string concatenation.
     */
    private static final String TAG = "DLNAPlayer";
    private static final int DETAIL_LOG = Log.VERBOSE;
    private static final String MSG_ENTER = "ENTER";
    private static final String MSG_RETURN = "RETURN";
    private static final String SPLIT = " : ";

    private static boolean DEBUG_LOG = false;
    /**
     * With DEBUG_LOG false, the starting level is ERROR.
     */
    private static int DEBUG_LEVEL = DEBUG_LOG ? DETAIL_LOG : Log.ERROR;
    private static boolean DEBUG_ACCESSOR = false;
    
    /**
     * Package prefixes in messages are shortened. Example: "jp.co.gartalin.fsdlna.ui.Foo" becomes
     * ".../ui.Foo".
     */
    private static final Pattern IGNORE_REGEXP = Pattern.compile("jp.co.gartalin.fsdlna.");

    private Logger() {
    }

    /**
     * Debugログの制御を変更します。<br />
     * <br />
     * 
     * @param logLevel VERBOSE <= logLevel <= ASSERT と判断した場合のみDebugログ出力
     */
    public static void enableDebugLogging(final int logLevel) {

        // Only levels from VERBOSE (2) to ASSERT (7) are accepted. Anything else sets the level to
        // ERROR + 2, which is 8, above ASSERT.
        DEBUG_LOG = Log.ASSERT >= logLevel && logLevel >= DETAIL_LOG;
        DEBUG_LEVEL = DEBUG_LOG ? logLevel : Log.ERROR + 2;
    }
    
    /**
     * アクセサをログ出力するか<br />
     * trueの場合はアクセサをログ出力します。
     * @param enable
     */
    public static void enableAccessorDebugLogging(boolean enable) {
        DEBUG_ACCESSOR = enable;
    }
    
    /**
     * ログレベル判定
     * @param level
     * @return
     */
    public final static boolean isEnable(int level) {
        // ログ出力は常に無効
        return false;
    }

    /**
     * 任意の深いスタックとともに、書式つきログ出力。<br />
     *
     * @param level
     * @param msg
     */
    private final static void printlnWithDetail(int level, Object msg) {
        if (isEnable(level)) {
            // Frame 0 is this method, 1 is the public Logger method, and 2 is its caller. This
            // must only be called directly from those one-level wrappers, or a Logger frame is
            // reported instead.
            final StackTraceElement element = (new Throwable()).getStackTrace()[2];
            // Keeps only the simple class name. Nested classes keep their "$" part.
            final String clsName = element.getClassName().substring(element.getClassName().lastIndexOf(".") + 1);
            final String methodName = element.getMethodName();
            String text = msg == null ? "null" : msg.toString();
            text = IGNORE_REGEXP.matcher(text).replaceAll(".../");
            
            // The output looks like "Foo#42 bar() text".
            Log.println(level, TAG, clsName + "#" + element.getLineNumber() + " " + methodName + "() " + text);
        }
    }

    /**
     * 書式つきログ出力。<br />
     * 
     * @param level
     * @param fmt
     * @param args
     */
    private final static void println(int level, String fmt, Object... args) {
        if (isEnable(level)) {
            String msg = String.format(fmt, args);
            // Only VERBOSE, and anything lower, gets the caller location. Other levels print the
            // bare message.
            if (DETAIL_LOG >= level) {
                StackTraceElement[] stackTraces = (new Throwable()).getStackTrace();
                // Index 2 has the same meaning as in printlnWithDetail: it is the caller of the
                // public wrapper.
                StackTraceElement element = stackTraces[2];
                String clsName = element.getClassName().substring(element.getClassName().lastIndexOf(".") + 1);
                String methodName = element.getMethodName();
                String text = msg == null ? "null" : msg.toString();
                text = IGNORE_REGEXP.matcher(text).replaceAll(".../");
                
                Log.println(level, TAG, clsName + "#" + element.getLineNumber() + " " + methodName + "() " + text);

            } else {
                Log.println(level, TAG, msg);
            }
        }
    }

    /*
     * メソッドのIN,OUTを表示するためのメソッド群<br /> VERBOSE以上専用
     */
    /**
     * メソッド開始時処理<br />
     */
    public static final void stv() {
        // Writes an "ENTER" marker with the caller location. The edv methods write "RETURN".
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, MSG_ENTER);
        }
    }

    /**
     * メソッド開始時処理<br />
     * @param msg 機能ログ
     */
    public static final void stv(Object msg) {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, MSG_ENTER + SPLIT + msg);
        }
    }

    /**
     * 開始時処理<br />
     * @param fmt  機能ログ
     * @param args 機能ログへのパラメーター
     */
    public static final void stv(String fmt, Object... args) {
        if (isEnable(DETAIL_LOG)) {
            println(DETAIL_LOG, MSG_ENTER + SPLIT + fmt, args);
        }
    }

    /**
     * 終了時処理<br />
     */
    public static final void edv() {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, MSG_RETURN);
        }
    }

    /**
     * 終了時処理<br />
     * @param msg 機能ログ
     */
    public static final void edv(Object msg) {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, MSG_RETURN + SPLIT + msg);
        }
    }

    /**
     * 終了時処理<br />
     * @param fmt  機能ログ
     * @param args 機能ログへのパラメーター
     */
    public static final void edv(String fmt, Object... args) {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, MSG_RETURN + SPLIT + String.format(fmt, args));
        }
    }

    /**
     * アクセサVerboseログ出力<br />
     * 
     * @param prop 取得値
     */
    public static final void getter(Object prop) {
        // Accessor logs need both the accessor switch and an enabled VERBOSE level.
        if (DEBUG_ACCESSOR && isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, prop);
        }
    }

    /**
     * アクセサVerboseログ出力<br />
     * 
     * @param before 設定前
     * @param after  設定値
     */
    public static final <T> void setter(T before, T after) {
        if (DEBUG_ACCESSOR && isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, before + " => " + after);
        }
    }

    /**
     * アクセサVerboseログ出力<br />
     * 
     * @param fmt  機能ログ
     * @param args
     */
    public static final void accessor(String fmt, Object... args) {
        if (DEBUG_ACCESSOR && isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, String.format(fmt, args));
        }
    }

    /**
     * 固定でスタックトレースログ出力
     * @param e  java.lang.Throwable 例外
     */
    public static final void trace(Throwable e) {
        if (isEnable(DETAIL_LOG)) {
            // A null throwable logs the current stack instead.
            Log.v(TAG, Log.getStackTraceString(e == null ? new Throwable() : e));
        }
    }

    /*
     * ほかのログレベル用 メソッド
     */
    /**
     * Verboseログ出力<br />
     */
    public static final void v() {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, "");
        }
    }

    /**
     * Verboseログ出力
     * @param msg 機能ログ
     */
    public static final void v(Object msg) {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, msg);
        }
    }

    /**
     * Verboseログ出力
     * @param fmt  機能ログ
     * @param args 機能ログへのパラメーター
     */
    public static final void v(String fmt, Object... args) {
        if (isEnable(DETAIL_LOG)) {
            printlnWithDetail(DETAIL_LOG, String.format(fmt, args));
        }
    }

    /**
     * 
     * Unsupportedログ出力<br />
     */
    public final static void unsupported() {
        if (isEnable(Log.DEBUG)) {
            printlnWithDetail(Log.DEBUG, "This method is unsupported.");
        }
    }

    /**
     * 
     * Debugログ出力<br />
     */
    public final static void d() {
        if (isEnable(Log.DEBUG)) {
            printlnWithDetail(Log.DEBUG, "");
        }
    }

    public static final void d(Object msg) {
        if (isEnable(Log.DEBUG)) {
            printlnWithDetail(Log.DEBUG, msg);
        }
    }

    /**
     * Debugログ出力
     * @param fmt  機能ログ
     * @param args 機能ログへのパラメーター
     */
    public final static void d(String fmt, Object... args) {
        if (isEnable(Log.DEBUG)) {
            println(Log.DEBUG, String.format(fmt, args));
        }
    }

    /**
     * Informationログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     */
    public static final void i(String tag, String msg) {
        if (isEnable(Log.INFO)) {
            // Output looks like "[tag] msg", with a space. The Throwable overloads below write
            // "[tag]msg" with no space.
            println(Log.INFO, "[%s] %s", tag, msg);
        }
    }

    /**
     * Informationログ出力
     * @param tag 機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void i(String tag, Throwable e) {
        if (isEnable(Log.INFO)) {
            Log.i(TAG, "[" + tag + "]", e);
        }
    }

    /**
     * Informationログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void i(String tag, String msg, Throwable e) {
        if (isEnable(Log.INFO)) {
            Log.i(TAG, "[" + tag + "]" + msg, e);
        }
    }

    /**
     * Warningログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     */
    public static final void w(String tag, String msg) {
        if (isEnable(Log.WARN)) {
            println(Log.WARN, "[%s] %s", tag, msg);
        }
    }

    /**
     * Warningログ出力
     * @param tag 機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void w(String tag, Throwable e) {
        if (isEnable(Log.WARN)) {
            Log.w(TAG, "[" + tag + "]", e);
        }
    }

    /**
     * Warningログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void w(String tag, String msg, Throwable e) {
        if (isEnable(Log.WARN)) {
            Log.w(TAG, "[" + tag + "]" + msg, e);
        }
    }

    /**
     * Errorログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     */
    public static final void e(String tag, String msg) {
        if (isEnable(Log.ERROR)) {
            println(Log.ERROR, "[%s] %s", tag, msg);
        }
    }

    /**
     * Errorログ出力
     * @param tag 機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void e(String tag, Throwable e) {
        if (isEnable(Log.ERROR)) {
            Log.e(TAG, "[" + tag + "]", e);
        }
    }

    /**
     * Errorログ出力
     * @param tag 機能ログ
     * @param msg  機能ログ
     * @param e  java.lang.Throwable 例外
     */
    public static final void e(String tag, String msg, Throwable e) {
        if (isEnable(Log.ERROR)) {
            Log.e(TAG, "[" + tag + "]" + msg, e);
        }
    }
    
}
