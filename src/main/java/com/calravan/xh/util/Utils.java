/*
 * Two stateless helpers: the great-circle distance between coordinates and an MD5 hex digest of a
 * string.
 */
package com.calravan.xh.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * The Earth's equatorial radius in metres, as in WGS-84; the sphere model ignores flattening.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    // Distance in metres between two points given in degrees
    public static double gps2m(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula. From 30.2741,120.1551 to 30.2742,120.1552, both differences are about
        // 1.745e-6 rad, which gives s ≈ 2.306e-6 and about 14.7 m.
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * Returns 32 lower-case hex characters; %02x prints a negative byte as its unsigned value, so
     * -1 becomes ff.
     */
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
