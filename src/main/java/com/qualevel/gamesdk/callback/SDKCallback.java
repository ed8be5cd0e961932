package com.qualevel.gamesdk.callback;

import java.util.Map;

/** Answers an SDK call: code 1 is success, any other code a failure whose map carries "msg". */
public interface SDKCallback {
    void onResult(int code, Map<String, String> map);
}
