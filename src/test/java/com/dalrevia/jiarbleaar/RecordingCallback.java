package com.dalrevia.jiarbleaar;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the SDK reports, in order: each json, or "failed " and the code.
 */
class RecordingCallback implements SDKCallback {

    final List<String> results = new ArrayList<>();

    @Override
    public void onSuccess(String json) {
        results.add(json);
    }

    @Override
    public void onFailed(String code) {
        results.add("failed " + code);
    }
}
