/*
 * Billing stand-in for Alipay's PayTask (com.alipay.sdk.app), which is not rebuilt: no payment is made. pay()
 * answers as if the user cancelled (resultStatus 6001); only a test's own call to setTestResultStatus makes it
 * answer another status, such as 9000 (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status that pay() answers from now on; null restores "cancelled". */
    public static void setTestResultStatus(String resultStatus) {
        testResultStatus = resultStatus;
    }

    /** Answers in Alipay's result format: resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo, boolean showLoading) {
        if (testResultStatus == null) {
            return "resultStatus={6001};memo={操作已经取消。};result={}";
        }
        return "resultStatus={" + testResultStatus + "};memo={};result={" + orderInfo + "}";
    }
}
