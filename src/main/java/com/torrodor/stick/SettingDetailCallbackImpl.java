/*
 * Holds the SettingDetail that option clicks reach by casting to this type.
 */
package com.torrodor.stick;

class SettingDetailCallbackImpl implements SettingDetail.ItemSelectListener {
    final SettingDetail detail;

    SettingDetailCallbackImpl(SettingDetail detail) {
        this.detail = detail;
    }
}
