/*
 * Static helpers for views and toasts: formatting resource strings, logging exceptions and showing
 * them as toasts, inflating or reusing views, finding views with a hard failure, null-tolerant
 * visibility and click-listener setters, and a process-wide set of key codes to ignore. The
 * setters return whether their target root or view was present.
 */
package jp.co.gartalin.fsdlna.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import java.util.HashSet;

/**
 * Uiユーティリティクラス
 */
public class UiUtils {
    
    /**
     * Shared listener that takes the click and does nothing beyond the verbose log call; setting
     * it also makes the view clickable, so clicks end there instead of reaching a parent.
     */
    private static final View.OnClickListener NONE_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 無効
            Logger.v(v);
        }
    };
    
    /**
     * Static, so keys added from any screen stay ignored until removed; adding twice keeps one
     * entry and removing an absent code does nothing.
     */
    private static HashSet<Integer> ignoreKeys = new HashSet<Integer>();
    
    private UiUtils() {}

    /**
     * フォーマットされたテキスト取得
     * @param resources Resources
     * @param formatId フォーマットID
     * @param args テキスト変換用引数
     * @return フォーマットされたテキスト
     */
    public static String getFormattedText(Resources resources, int formatId, Object... args) {
        String format = resources.getString(formatId);
        // Formats with the default locale; the resource string's placeholders must match args.
        return String.format(format, args);
    }
    
    public static void handleException(Throwable errorCaught, String className) {
        Logger.e(className, errorCaught);
    }
    
    public static void handleException(Throwable errorCaught, String className, Context context, int messageId) {
        Logger.e(className, errorCaught);
        // Uses the long duration, unlike showToast.
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
    
    public static void handleException(Throwable errorCaught, String className, Context context, String message) {
        Logger.e(className, errorCaught);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
    
    public static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }
    
    public static void showLongToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }
    
    public static View getConvertView(Context context, View convertView, int resid) {
        if (convertView == null) {
            // Inflated without a parent, so layout params from the layout's root tag are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(resid, null);
        }
        return convertView;
    }

    public static <T extends View> T findView(View root, int resid) {
        if(root == null) {
            // Fails fast with NullPointerException rather than returning null; the unchecked cast
            // means a wrong T surfaces as ClassCastException at the caller's assignment.
            throw new NullPointerException("root == null");
        }
        @SuppressWarnings("unchecked")
        T result = (T) root.findViewById(resid);
        if(result == null) {
            throw new NullPointerException("view == null");
        }
        return result;
    }
    
    public static boolean setVisible(View view) {
        return setVisibility(View.VISIBLE, view);
    }
    
    public static boolean setInvisible(View view) {
        return setVisibility(View.INVISIBLE, view);
    }
    
    public static boolean setGone(View view) {
        return setVisibility(View.GONE, view);
    }
    
    public static boolean setVisibility(int visibility, View view) {
        boolean result = false;
        // Returns false only for a null view.
        if(view != null) {
            view.setVisibility(visibility);
            result = true;
        }
        
        return result;
    }

    public static boolean setVisibility(int visibility, View... views) {
        boolean result = false;
        // True whenever the array exists, even if some elements are null and skipped.
        if(views != null) {
            for (View view : views) {
                setVisibility(visibility, view);
            }
            result = true;
        }
        return result;
    }

    public static boolean setVisibility(int visibility, View viewRoot, int... resids) {
        boolean result = false;
        if(viewRoot != null) {
            View view;
            // Ids not found under the root give null and are skipped; the result is true whenever
            // the root exists.
            for (int id : resids) {
                view = viewRoot.findViewById(id);
                setVisibility(visibility, view);
            }
            result = true;
        }
        
        return result;
    }
    
    public static boolean setOnClickListener(View view, View.OnClickListener l) {
        boolean result = false;
        if(view != null) {
            view.setOnClickListener(l);
            result = true;
        }
        return result;
    }
    
    public static boolean setOnClickListener(View rootView, View.OnClickListener l, int ...resids) {
        boolean result = false;
        if(rootView != null) {
            View view;
            // Same rule as the id-based visibility variant: unknown ids are skipped, and the
            // result depends only on the root.
            for (int id : resids) {
                view = rootView.findViewById(id);
                setOnClickListener(view, l);
            }
            result = true;
        }
        return result;
    }
    
    public static boolean setNoneClickListener(View v) {
        return setOnClickListener(v, NONE_CLICK);
    }
    
    public static void addIgnoreKey(int keyCode) {
        ignoreKeys.add(keyCode);
    }
    
    public static void removeIgnoreKey(int keyCode) {
        ignoreKeys.remove(keyCode);
    }
    
    public static boolean isIgnoreKey(int keyCode) {
        return ignoreKeys.contains(keyCode);
    }

}
