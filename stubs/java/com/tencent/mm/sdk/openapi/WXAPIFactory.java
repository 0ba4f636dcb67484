/*
 * Billing stand-in for the WeChat SDK's WXAPIFactory: its IWXAPI reports that WeChat is not installed (API level
 * 0) and sends nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public int b() {
                return 0;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
