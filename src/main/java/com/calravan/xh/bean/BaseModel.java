/*
 * Serializable base for server replies: a code and a message that only subclasses or reflection
 * can set, plus a request code that the caller may attach.
 */
package com.calravan.xh.bean;

import java.io.Serializable;

public class BaseModel implements Serializable {

    protected String code;
    protected int requestCode;
    protected String message;

    public String getCode() {
        return code;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getMessage() {
        return message;
    }
}
