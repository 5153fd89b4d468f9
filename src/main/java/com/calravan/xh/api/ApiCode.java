/*
 * Numeric request codes tag each call; CommunityEventsActual is BASE + 18 = 100018.
 */
package com.calravan.xh.api;

public class ApiCode {

    public static int BASE = 100000;

    public static final int CommunityEventsActual = BASE + 18;

}
