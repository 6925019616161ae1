// Stands in for the QQ open SDK (com.tencent.tauth), which no registry here serves. Called members only.
package com.tencent.tauth;

/** Receives the outcome of a QQ login, share or API call. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
