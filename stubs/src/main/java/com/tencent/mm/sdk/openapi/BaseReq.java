// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** A request handed to the WeChat app. */
public abstract class BaseReq {
    public String transaction;
}
