/*
 * Billing stand-in for the WeChat SDK's IWXAPI (old package com.tencent.mm.sdk.openapi), which is not rebuilt:
 * WeChat is never installed here. b() is the SDK's name for the installed WeChat's supported API level.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    int b();

    boolean sendReq(PayReq req);
}
