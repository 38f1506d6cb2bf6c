package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request that WeChat sends to an app: nothing here sends one.
 */
public class BaseReq {
}
