/*
 * Error result posted over EventBus, carrying an error code, the request code and a message.
 */
package com.calravan.xh.bean;

public class MyError extends BaseModel{


    public MyError(String code, int requestCode, String errorMsg){

        this.code = code;
        this.requestCode = requestCode;
        this.message = errorMsg;
    }
    public MyError(){

    }

}
