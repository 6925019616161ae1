/*
 * Opens SettingDetail with Type 7, the face mode list. It brings an existing instance forward
 * instead of stacking a new one and turns off the transition animation.
 */
package com.torrodor.stick;

import android.content.Intent;
import android.view.View;

class SettingDetailLauncher implements View.OnClickListener {
	final Setting setting;

	SettingDetailLauncher(Setting setting) {
		this.setting = setting;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(setting, SettingDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("Type", 7);
		setting.startActivity(intent);
		setting.overridePendingTransition(0, 0);
	}
}
