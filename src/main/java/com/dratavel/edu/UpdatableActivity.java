package com.dratavel.edu;

/**
 * A screen that shows download progress (step 0..100, below 0 failed).
 */
public interface UpdatableActivity {
    void updateActivity(int step, String msg);
}
