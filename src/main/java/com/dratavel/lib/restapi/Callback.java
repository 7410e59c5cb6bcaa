package com.dratavel.lib.restapi;

import org.json.JSONObject;

/**
 * Receives the outcome of a Restapi request: result 1 is success, 0 failure; json is what
 * NetworkRequest made of the reply (may be null).
 */
public interface Callback {
    void onRestapiResult(int requestCode, int result, JSONObject json);
}
