// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** An image shared by its local path. */
public class WXImageObject implements IMediaObject {
    public String imagePath;
}
