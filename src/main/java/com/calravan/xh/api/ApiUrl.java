/*
 * Picks HOST and APIURL once, in the static block, from type. With type 1 the second pair is used;
 * any other value leaves both strings empty.
 */
package com.calravan.xh.api;

public class ApiUrl {

    public static String HOST = "";
    public static String APIURL = "";
    public static int type = 1;

    static {
        switch (type) {
            case 0:
                HOST = "http://192.168.0.45:9006/MobileHandler.ashx";
                APIURL = "http://192.168.0.45";
                break;
            case 1:
                HOST = "http://203.0.113.10:9006/MobileHandler.ashx";
                APIURL = "http://203.0.113.10";
                break;

        }

    }

}
