package golog.util;

import com.google.common.collect.ImmutableMap;

import golog.core.Model;

import java.util.Collections;

/**
 * Cache operations seen as changes of one model.
 */
public class CacheToSql {

    /**
     * The built-in model of cache operations, keyed by the cache key.
     */
    public static final Model CACHE_OPS_MODEL = Model.of("CacheOps",
            ImmutableMap.of("cacheKey", "refid", "cacheValue", "缓存值"), Collections.emptyList(), Collections.emptyMap());
}
