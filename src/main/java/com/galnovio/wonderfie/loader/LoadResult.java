/*
 * Outcome of a load: data, message, numeric code and an error flag. Code 999 marks a special
 * error, for which LoadTask delivers nothing to the callback.
 */
package com.galnovio.wonderfie.loader;

/**
 * 加载结果
 */
public class LoadResult {

    private Object data;

    private String message;

    private int code;

    /**
     * False until setError is called.
     */
    private boolean error;

    public LoadResult() {
        // empty constructor
    }

    /**
     * constructor with data
     *
     * @param data Object
     */
    public LoadResult(Object data) {
        this.data = data;
    }

    /**
     * 获取加载结果数据
     *
     * @return Object
     */
    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Only code 999 counts; the default code 0 does not.
     */
    public boolean isSpecialError() {
        return code == 999;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
