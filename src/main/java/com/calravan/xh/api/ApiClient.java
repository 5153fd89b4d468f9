/*
 * Builds the parameter map for one API call and passes it to ApiRequest, which posts it asking for
 * a progress dialog and reports results over EventBus.
 */
package com.calravan.xh.api;

import com.calravan.xh.bean.BaseModel;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {


    public static void CommunityEventsActual(String eventId, String name, String tel) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "CommunityEventsActual");
        map.put("eventId", eventId);
        map.put("name", name);
        map.put("tel", tel);
        ApiRequest.getInstance().postData(map, BaseModel.class, ApiCode.CommunityEventsActual, true);
    }

}
