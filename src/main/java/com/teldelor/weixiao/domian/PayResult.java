/*
 * Splits the raw result into three fields by calling value once per key. A missing key, or null
 * input, gives "".
 */
package com.teldelor.weixiao.domian;

/**
 * Alipay client result: "resultStatus={9000};result={...};memo={...}" (any order).
 */
public class PayResult {
    private static final String[] KEYS = {"resultStatus", "result", "memo"};
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        resultStatus = value(rawResult, "resultStatus");
        result = value(rawResult, "result");
        memo = value(rawResult, "memo");
    }

    //取 key={...} 中的内容, 内容里可以含有 "}" 和 ";"
    private static String value(String raw, String key) {
        if (raw == null) return "";
        String prefix = key + "={";
        // The key is matched only at the very start or right after ';', so the same text inside
        // another value is not taken for the key.
        int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
        if (start < 0) return "";
        // start moves past the prefix. For "resultStatus={9000};memo={}" and the key resultStatus,
        // start is 14.
        start = raw.indexOf(prefix, start) + prefix.length();
        int end = -1;
        for (String k : KEYS) {
            // The value ends at the earliest "};" followed by a known key. In the example,
            // "};memo={" is found at 18, so the value is "9000".
            int i = raw.indexOf("};" + k + "={", start);
            if (i >= 0 && (end < 0 || i < end)) end = i;
        }
        // With no later key, the value runs to the last '}'. If there is no '}' after start, e.g.
        // the raw text ends in "memo={", end is less than start and the result is "".
        if (end < 0) end = raw.lastIndexOf('}');
        return end < start ? "" : raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
