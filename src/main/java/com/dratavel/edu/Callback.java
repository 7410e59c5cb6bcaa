package com.dratavel.edu;

/**
 * Progress of a file fetch or a view event: step 0..99 while running, 100 (or more) done, below 0 failed.
 */
public interface Callback {
    void eventReceived(int step, String reference, String name);
}
