package id.co.cj.hr.util.sender;

import id.co.cj.hr.util.HRUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class URLBuilder {

    /**
     * key=value pairs joined with '&', both sides encoded in the given charset; a null value
     * gives an empty one. For {a=1, b=x y}: "a=1&b=x+y".
     */
    public static String httpBuildQuery(Map<String, Object> params, String charset) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(encode(param.getKey(), charset)).append('=').append(encode(HRUtil.toString(param.getValue()), charset));
        }
        return query.toString();
    }

    private static String encode(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
