package com.example;

import org.json.JSONObject;

/**
 * Implemented by a caller of the library; gets the "msg" body of each message on its topic.
 */
public interface CallbackRos {
    void handleMessage(JSONObject msg);
}
