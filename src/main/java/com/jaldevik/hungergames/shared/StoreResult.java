package com.jaldevik.hungergames.shared;

/** Outcome of a single guarded purchase. */
public enum StoreResult {
    /** Bought and saved; the cache was updated. */
    SAVED,
    /** The player could not afford it. */
    NO_POINTS,
    /** The guarded write changed no row: someone else bought first. The cache is read again. */
    CONFLICT,
    /** A database error: nothing was saved. */
    FAILED
}
