/*
 * Null-safe equality and ordering helpers plus a boolean-to-int conversion.
 */
package jp.co.gartalin.fsdlna.utils;

public class Utils {

    private Utils(){
    }

    public static boolean equals(Object lhs, Object rhs){
        // Two nulls are equal, and a single null equals nothing.
        if(lhs == null && rhs == null) return true;
        if(lhs == null || rhs == null) return false;
        return lhs.equals(rhs);
    }
    
    /**
     * Null sorts before any non-null value and two nulls compare equal; otherwise lhs.compareTo
     * decides.
     */
    public static <T> int compare(Comparable<? super T> lhs, T rhs){
        if(lhs == null && rhs == null) return 0;
        if(lhs == null) return -1;
        if(rhs == null) return 1;
        return lhs.compareTo(rhs);
    }
    
    /**
     * ブール値を int に変換する。
     * true = 1(0x01), false = 0(0x00)
     * 
     * @param b
     */
    public static int btoi(boolean b){
        return b ? 1 : 0;
    }
    
}
