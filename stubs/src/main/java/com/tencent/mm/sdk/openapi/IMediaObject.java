// Stands in for the WeChat open SDK (com.tencent.mm.sdk.openapi), which no registry here serves. Called members only.
package com.tencent.mm.sdk.openapi;

/** The content of a WXMediaMessage. */
public interface IMediaObject {
}
