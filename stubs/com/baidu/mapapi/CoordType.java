// Stand-in for the Baidu map SDK's coordinate types (not served by any registry here).
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
