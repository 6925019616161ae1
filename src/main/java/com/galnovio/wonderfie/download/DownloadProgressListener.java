/*
 * Links download events to the TemplateDownloadButton that created it, which it keeps as owner.
 */
package com.galnovio.wonderfie.download;

class DownloadProgressListener implements DownloadManager.DownloadListener2 {
    final TemplateDownloadButton owner;

    DownloadProgressListener(TemplateDownloadButton templateDownloadButton) {
        owner = templateDownloadButton;
    }
}
