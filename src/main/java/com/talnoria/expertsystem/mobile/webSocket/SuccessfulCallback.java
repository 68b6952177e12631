/*
 * Contract for connection callbacks carrying status text, an exception or a JSON payload.
 */
package com.talnoria.expertsystem.mobile.webSocket;

import com.alibaba.fastjson.JSONObject;

public interface SuccessfulCallback {

    void updateStatus(String status);

    void onError(Exception e);


    void success(JSONObject json);

}
