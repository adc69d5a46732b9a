/*
 * Builds a readable string of named values for logging, either from items the caller adds or from
 * an object's own fields found by reflection. Setter calls fill a ToStringState with header,
 * footer, style, formats and an insertion-ordered item map; toString hands that state to create,
 * which writes each item through a PrintBuilder. In single-line style items are joined by commas
 * on one line; in multi-line style the header, each item and the footer end with a line break and
 * no commas are added.
 */
package jp.co.gartalin.fsdlna.utils;

import android.text.format.DateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ToStringBuilder {

    /**
     * Holds every setting and item; each setter returns this so calls can be chained before
     * toString.
     */
    private ToStringState mState;

    /**
     * 
     * インスタンスのフィールドを文字列にする。<br>
     * 
     * @param inst
     */
    public static String reflectionToString(Object inst){
        return reflectionToString(inst, STYLE.SINGLE_LINE_STYLE);
    }

    /**
     * 
     * インスタンスのフィールドを文字列にする。<br>
     * static または final のフィールドは出力しない。
     * 
     * @param inst
     * @param style toString スタイル
     */
    public static String reflectionToString(Object inst, STYLE style){
        if(inst != null){
            ToStringBuilder builder = new ToStringBuilder();
            builder.style(style);
            builder.headerDefault(inst);

            // Only fields declared by the runtime class are listed, not inherited ones, in
            // whatever order getDeclaredFields returns them.
            Field[] fields = inst.getClass().getDeclaredFields();

            AccessibleObject.setAccessible(fields, true);
            for(int i=0; i<fields.length; i++){
                Field field = fields[i];
                // Skips any field that is static or final; a field that still cannot be read is
                // shown as <AccessError>.
                if((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) <= 0){
                    Object o = "<AccessError>";
                    try {
                        o = field.get(inst);
                    } catch (IllegalAccessException e) {
                    }
                    builder.addItem(field.getName(), o);
                }
            }

            return builder.toString();
        }
        // A null instance gets a fixed placeholder instead of a header built from its class.
        return "<null>@<null>[]";
    }
    
    /**
     * コンストラクタ
     */
    public ToStringBuilder(){
        mState = new ToStringState();
    }

    /**
     * toString スタイルを指定する。
     * 
     * @param style toString スタイル
     */
    public ToStringBuilder style(STYLE style){
        mState.style = style;
        return this;
    }

    /**
     * フィールドリストの開始を示すヘッダーを指定する。
     * 
     * @param header フィールドリストの開始を示すヘッダー
     */
    public ToStringBuilder header(String header){
        mState.header = header;
        return this;
    }

    /**
     * フィールドリストの開始を示すヘッダーをデフォルトに指定する。<br>
     * header == "(クラス名)@(ハッシュコード)["<br>
     * 
     * @param inst ヘッダーの元になるインスタンス
     */
    public ToStringBuilder headerDefault(Object inst){
        // For example, an object of class Foo whose hashCode is 255 gets the header "Foo@ff[".
        Class<? extends Object> clazz = inst.getClass();
        mState.header = new StringBuilder()
                                .append(clazz.getSimpleName())
                                .append("@")
                                .append(Integer.toHexString(inst.hashCode()))
                                .append("[")
                                .toString();
        return this;
    }

    /**
     * フィールドリストの終了を示すフッターを指定する。
     * 
     * @param footer フィールドリストの終了を示すフッター
     */
    public ToStringBuilder footer(String footer){
        mState.footer = footer;
        return this;
    }

    /**
     * ログに出力する日時の表記方法を指定する。
     * 
     * @param style 日時の表記スタイル
     */
    public ToStringBuilder dateStyle(String style){
        mState.datePattern = style;
        return this;
    }

    /**
     * フィールド名の最小文字数を指定する。<br>
     * この値が５の場合、フィールド名は "%5s" で出力される。<br>
     * 
     * @param length フィールド名の最小文字数
     */
    public ToStringBuilder nameMinLength(int length){
        // A length of 5 right-aligns names, so "ab" becomes "   ab"; a negative length such as -5
        // gives "%-5s" and left-aligns.
        mState.nameFormat = "%" + length + "s";
        return this;
    }

    /**
     * フィールド名の文字列フォーマットを指定する。（第一引数以降が実際のフィールド:%s,%s,・・・）<br>
     * すべてのフィールド名は指定されたフォーマットに従う。<br>
     * フィールド名 ＋ "=" ＋ フィールド値 の順で出力される。
     * 
     * @param format フィールド名のフォーマット
     */
    public ToStringBuilder nameFormat(String format){
        mState.nameFormat = format;
        return this;
    }

    /**
     * フィールド値の文字列フォーマットを指定する。（第一引数以降が実際のフィールド:%s,%s,・・・）<br>
     * すべてのフィールド値は指定されたフォーマットに従う。<br>
     * フィールド名 ＋ "=" ＋ フィールド値 の順で出力される。
     * 
     * @param format フィールド値のフォーマット
     */
    public ToStringBuilder valueFormat(String format){
        mState.valueFormat = format;
        return this;
    }

    /**
     * 出力するフィールドを追加する。
     * 
     * @param name
     * @param data
     */
    public <T> ToStringBuilder addItem(String name, T[] data){
        // The array is turned into text now, so later changes to it are not shown; items are keyed
        // by name, so reusing a name replaces the earlier value but keeps its original position.
        mState.items.put(name, Arrays.toString(data));
        return this;
    }

    /**
     * 出力するフィールドを追加する。
     * 
     * @param name
     * @param data
     */
    public ToStringBuilder addItem(String name, Object data){
        mState.items.put(name, data);
        return this;
    }

    /**
     * 値を持たない名前だけの項目を追加する。
     * 
     * @param name
     */
    public ToStringBuilder addItem(String name){
        // The empty string marks a name-only item, which create prints without "="; adding an
        // empty string through the Object overload has the same effect.
        mState.items.put(name, "");
        return this;
    }

    /**
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString(){
         return (mState == null) ? super.toString() : mState.toString();
    }
    
    /**
     * 保持している状態から文字列を生成する。
     */
    private static final String create(final ToStringState state){
        PrintBuilder sb = new PrintBuilder(state);
        // Commas separate items only in single-line style, and the last item never gets one.
        final String suffix = state.style.singleLine() ? "," : "";
        // With no custom formats this is "%s=%s%s": name, value, then the separator.
        final String format = ((state.nameFormat == null) ? "%s" : state.nameFormat)
            + "="
            + ((state.valueFormat == null) ? "%s" : state.valueFormat)
            + "%s";
        
        if(state.header != null)
            sb.formatln(state.header);
        
        Iterator<Map.Entry<String, Object>> it = state.items.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Object> item = it.next();
            String name = item.getKey();
            Object value = item.getValue();
            
            if("".equals(value)){
                sb.formatln(((state.nameFormat == null) ? "%s" : state.nameFormat) + "%s", name,
                        it.hasNext() ? suffix : "");
                continue;
            }
            
            // Null becomes <null>, and Date and Calendar values are printed with datePattern;
            // every other value goes through %s, which uses its toString.
            if(value == null)
                value = "<null>";
            else
            if(value instanceof Date)
                value = DateFormat.format(state.datePattern, (Date)value);
            else
            if(value instanceof Calendar)
                value = DateFormat.format(state.datePattern, (Calendar)value);
            
            // Example in single-line style with header "[" and footer "]": items a=1 and b=null
            // give "[a=1,b=<null>]".
            if(it.hasNext())
                sb.formatln(format, name, value, suffix);
            else
                sb.formatln(format, name, value, "");
        }
        
        if(state.footer != null)
            sb.formatln(state.footer);
        
        return sb.toString();
    }
    
    /**
     * toString の動作を保持するためクラス
     */
    private static final class ToStringState {
        
        /**
         * Defaults used until a setter changes them: single-line style, square brackets around the
         * items, and a fixed date pattern.
         */
        STYLE style = STYLE.SINGLE_LINE_STYLE;
        
        String header = "[";
        String footer = "]";
        
        /**
         * LinkedHashMap keeps items in the order they were first added, which is the order they
         * are printed.
         */
        LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>(0);
        
        String datePattern = "yyyy/MM/dd hh:mm:ss";
        String nameFormat = null;
        String valueFormat = null;
        
        /**
         * コンストラクタ
         */
        ToStringState(){
        }
        
        /**
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString(){
            return ToStringBuilder.create(this);
        }
    }
    
    public enum STYLE {
        SINGLE_LINE_STYLE,
        MULTI_LINE_STYLE;
        
        public boolean singleLine(){
            return this == SINGLE_LINE_STYLE;
        }
    }
    
    /**
     * ToString用バッファクラス
     */
    private static final class PrintBuilder {
        
        boolean br;
        StringWriter mBuffer;
        PrintWriter mWriter;

        /**
         * コンストラクタ
         */
        public PrintBuilder(ToStringState state){
            // Multi-line style makes formatln end every write with a line break.
            br = !state.style.singleLine();
            mBuffer = new StringWriter();
            mWriter = new PrintWriter(mBuffer);
        }
        
        /**
         * 書式に従って出力し、複数行スタイルなら改行する。
         * 
         * @param fmt
         * @param args
         */
        public PrintBuilder formatln(String fmt, Object... args){
            // Writes are serialized on the writer, so each formatted piece and its line break stay
            // together.
            synchronized (mWriter) {
                mWriter.format(fmt, args);
                if(br) mWriter.println();
                return this;
            }
        }
        
        /**
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return mBuffer.toString();
        }
    }
}
