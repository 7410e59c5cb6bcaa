package com.dratavel.edu;

/**
 * State of a content model: not used by this app, to be fetched, or in the cache.
 */
public enum ModelStatus {
    notUsed, load, loaded
}
