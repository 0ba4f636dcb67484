/*
 * Splits the raw string on ';' and keeps the value of each known key with its surrounding braces
 * removed. Unknown parts are ignored, and a null or empty string leaves all three values as "".
 */
package com.zalsaro.pay.alipay;

import android.text.TextUtils;

/** Alipay's result string, resultStatus={..};memo={..};result={..}, taken apart. */
public class PayResult {
    private String resultStatus = "";
    private String result = "";
    private String memo = "";

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus has to be tested before result, because "resultStatus" also starts with
            // "result" and would otherwise be stored as the result.
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            } else if (part.startsWith("memo")) {
                memo = valueOf(part, "memo");
            }
        }
    }

    private static String valueOf(String part, String key) {
        // Skips the key and the '=' after it. Example: "memo={ok}" gives "ok", while "result=x"
        // without braces gives "x".
        String value = part.substring(key.length() + 1);
        return value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : value;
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
