package com.galnovio.wonderfie.cache;

/**
 * 缓存类型
 */
enum CacheType {
    /**
     * 列表缓存
     */
    listCache,
    /**
     * 详情项缓存
     */
    detailCache
}
