/*
 * Static helpers that pass each element of a list, or each key and value of a Hashtable, to a
 * callback, copy a Collection-backed Iterable into a new ArrayList, and join a phone number and
 * server into a SIP address.
 */
package com.galbera.yqsipcallkit;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Expand {

    private static final String TAG = "Expand";

    /**
     * Callback that receives one list element per call.
     */
    public interface Back<T> {

        void back(T t);
    }

    /**
     * Callback that receives one key and its value per call.
     */
    public interface Back2<K, V> {

        void back(K k, V v);
    }

    public static <T> void cycle(@NonNull List<T> data,
                                 @NonNull Back<T> invoke) {
        Iterator<T> it = data.iterator();
        while (it.hasNext()) {
            T n = it.next();
            invoke.back(n);
        }
    }

    /**
     * The order follows the Hashtable's entry iterator, which is not insertion order.
     */
    public static <K, V> void cycle(@NonNull Hashtable<K, V> data,
                                    @NonNull Back2<K, V> invoke) {
        Iterator<Map.Entry<K, V>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, V> m = it.next();
            invoke.back(m.getKey(), m.getValue());
        }
    }

    /**
     * Only Collection inputs are copied; any other Iterable, and null, gives a new empty list.
     */
    public static <T> List<T> toList(Iterable<T> iterable) {
        Log.i(TAG, "toList ");
        if (iterable instanceof Collection) {
            int size = ((Collection<?>) iterable).size();
            if (size == 0) {
                Log.i(TAG, "toList size = 0");
                return new ArrayList<>();
            } else {
                Log.i(TAG, "toList size = " + size);
                return new ArrayList<>((Collection<? extends T>) iterable);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Phone "1001" and server "host" give "sip:1001@host"; both parts are joined exactly as given.
     */
    public static String getSipUri(String phone, String server) {
        return "sip:" + phone + "@" + server;
    }
}
