/*
 * Generic envelope for server JSON replies: a success flag, a message and a typed payload, which
 * Gson fills by reflection since there are no setters.
 */
package com.za.data;

/**
 * 服务端返回数据，Json 的外面一层，包含了is_success,msg,data
 */
public class ResultData <T> {

    private boolean is_success;

    private String msg;

    private T data;

    public boolean is_success() {
        return is_success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
