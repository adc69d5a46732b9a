/*
 * Helpers for joining texts and for picking the first or last element of collections and lists.
 */
package jp.co.gartalin.fsdlna.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    private CollectionUtils(){}

    /**
     * Puts a newline only between items, so ["a", "b"] gives "a\nb"; a null or empty collection
     * gives an empty string.
     */
    public static String toMultiLineText(Collection<? extends CharSequence> texts){
        if(texts != null){
            StringBuilder sbuf = new StringBuilder();
            for(CharSequence text : texts){
                if(sbuf.length() > 0) sbuf.append('\n');
                sbuf.append(text);
            }
            return sbuf.toString();
        }
        return "";
    }

    public static <E> E headOf(Collection<? extends E> collection) {
        Iterator<? extends E> iter = collection.iterator();
        return iter.hasNext() ? iter.next() : null;
    }

    public static <E> E tailOf(Collection<E> collection) {
        // Copies to an array to reach the last element, so the collection must be non-empty: an
        // empty one gives index -1 and throws.
        final Object[] cs = collection.toArray();
        return (E) cs[cs.length - 1];
    }

    public static <E> E headOf(List<E> list){
        // Unlike the Collection overloads, these List versions return null for a null or empty
        // list.
        return !isEmpty(list) ? list.get(0) : null;
    }

    public static <E> E tailOf(List<E> list){
        return !isEmpty(list) ? list.get(list.size() - 1) : null;
    }

    public static <E> boolean isEmpty(List<E> list){
        return list == null || list.size() == 0;
    }

}
