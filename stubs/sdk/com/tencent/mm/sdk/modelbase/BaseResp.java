package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's answer to an app's request: 0 done, -1 error, -2 left by the user.
 */
public class BaseResp {
    public int errCode;
}
