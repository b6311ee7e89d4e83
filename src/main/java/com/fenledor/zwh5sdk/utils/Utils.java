/*
 * Builds a URL query string from a map. Entries are joined in the map's iteration order as
 * key=value with '&'; values are form-encoded in the given charset and keys are left as they are.
 */
package com.fenledor.zwh5sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Utils {

    /**
     * 拼接URL参数：k=v&k=v，值按charset编码
     */
    public static String urlParamsFormat(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder form encoding turns a space into '+' and '&' into "%26"; a charset name
            // it does not know throws UnsupportedEncodingException out of this method.
            sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), charset));
        }
        return sb.toString();
    }
}
