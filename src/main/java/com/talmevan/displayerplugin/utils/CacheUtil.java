package com.talmevan.displayerplugin.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caché compartida del plugin; Main la vacía al deshabilitarse.
 */
public final class CacheUtil {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private CacheUtil() {
    }

    public static void shutdown() {
        CACHE.clear();
    }
}
