package com.dratavel.edu;

/**
 * Where MoCache looks for a file: the cache only, the cache then the assets, or the assets only.
 */
public enum SearchOrder {
    LOADCACHEONLY, CHECKCACHEFIRST, LOADFROMASSETS
}
