/*
 * Debounces taps on ScanList's remote list: a tap connects the tapped remote only if more than one
 * second passed since the previous tap.
 */
package com.torrodor.device;

import android.view.View;
import android.widget.AdapterView;

class RemoteItemClickListener implements AdapterView.OnItemClickListener
{
	final ScanList scanList;

	RemoteItemClickListener(ScanList scanList)
	{
		this.scanList = scanList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		long itemClickTime = System.currentTimeMillis();
		if (itemClickTime - scanList.lastRemoteClickTime > 1000L)
			ScanList.connectRemote(scanList, index);
		
		// The time updates on every tap, including ignored ones, so a burst of taps less than a
		// second apart connects at most once.
		scanList.lastRemoteClickTime = System.currentTimeMillis();
	}
}
