// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** A web page shared by its address. */
public class WXWebpageObject implements IMediaObject {
    public String webpageUrl;
}
