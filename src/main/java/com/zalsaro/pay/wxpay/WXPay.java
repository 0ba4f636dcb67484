/*
 * Holds a WeChat API object and the app id from init. pay checks that WeChat can pay, copies the
 * server's fields into a PayReq and sends it. Each failure reports one of the three error codes to
 * the callback and stops.
 */
package com.zalsaro.pay.wxpay;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/** WeChat payment: hands the server's pay fields to WeChat. */
public class WXPay {
    /** WeChat is missing or too old to pay. */
    public static final int NO_OR_LOW_WX = 1;
    /** The pay fields are not usable. */
    public static final int ERROR_PAY_PARAM = 2;
    /** WeChat did not take the request. */
    public static final int ERROR_PAY = 3;
    /**
     * pay compares wxApi.b() against this value.
     */
    public static final int PAY_SUPPORTED_SDK_INT = 570425345;
    private static final WXPay INSTANCE = new WXPay();

    private IWXAPI wxApi;
    private String appId;

    public interface WXPayResultCallBack {
        void onSuccess();

        void onError(int errorCode);

        void onCancel();
    }

    public static WXPay getInstance() {
        return INSTANCE;
    }

    public WXPay init(Context context, String appId) {
        this.appId = appId;
        // init has to run before pay, which uses the api object and appId stored here.
        wxApi = WXAPIFactory.createWXAPI(context, appId);
        return this;
    }

    /** payParam: JSON with partnerid, prepayid, package, noncestr, timestamp and sign. */
    public void pay(String payParam, WXPayResultCallBack callback) {
        // Both checks report NO_OR_LOW_WX before any field is parsed.
        if (!wxApi.isWXAppInstalled() || wxApi.b() < PAY_SUPPORTED_SDK_INT) {
            callback.onError(NO_OR_LOW_WX);
            return;
        }
        PayReq req = new PayReq();
        try {
            JSONObject param = new JSONObject(payParam);
            // The app id comes from init, not from payParam.
            req.appId = appId;
            // getString throws for a missing key, so any one absent field, or text that is not
            // JSON, ends in ERROR_PAY_PARAM and nothing is sent.
            req.partnerId = param.getString("partnerid");
            req.prepayId = param.getString("prepayid");
            req.packageValue = param.getString("package");
            req.nonceStr = param.getString("noncestr");
            req.timeStamp = param.getString("timestamp");
            req.sign = param.getString("sign");
        } catch (JSONException e) {
            callback.onError(ERROR_PAY_PARAM);
            return;
        }
        // When sendReq returns true nothing is reported here; onSuccess and onCancel are never
        // called in this class.
        if (!wxApi.sendReq(req)) {
            callback.onError(ERROR_PAY);
        }
    }
}
