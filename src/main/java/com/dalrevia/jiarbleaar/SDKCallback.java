package com.dalrevia.jiarbleaar;

/**
 * 回调接口: the app hands it in to receive the SDK's results.
 */
public interface SDKCallback {

    /**
     * @param json the result as a JSON object string
     */
    void onSuccess(String json);

    /**
     * @param code the error code
     */
    void onFailed(String code);
}
