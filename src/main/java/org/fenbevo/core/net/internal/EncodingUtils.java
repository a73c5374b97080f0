package org.fenbevo.core.net.internal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EncodingUtils {

    /**
     * Encodes a query part as UTF-8 in application/x-www-form-urlencoded form.
     */
    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

}
