/*
 * Keeps three counters per method name in concurrent maps: calls in progress, calls finished and
 * summed elapsed time.
 */
package com.product.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per method: the calls running now, and the count and total milliseconds of finished calls.
 */
public class StatisticUtils {

    private static final Map<String, AtomicLong> running = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> finished = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> elapsedTotal = new ConcurrentHashMap<>();

    /**
     * String.valueOf turns a null name into the key "null", since ConcurrentHashMap rejects null
     * keys; computeIfAbsent creates each counter once per key.
     */
    private static AtomicLong counter(Map<String, AtomicLong> map, String method) {
        return map.computeIfAbsent(String.valueOf(method), key -> new AtomicLong());
    }

    public static void onIncrementMethod(String method) {
        counter(running, method).incrementAndGet();
    }

    /**
     * Meant to pair with an earlier onIncrementMethod for the same name; the elapsed value is
     * added unchanged.
     */
    public static void onDecrementMethod(String method, long elapsed) {
        counter(running, method).decrementAndGet();
        counter(finished, method).incrementAndGet();
        counter(elapsedTotal, method).addAndGet(elapsed);
    }
}
