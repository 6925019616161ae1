/*
 * Debounces taps on ScanList's dock list: a tap connects the tapped dock only if more than one
 * second passed since the previous tap.
 */
package com.torrodor.device;

import android.view.View;
import android.widget.AdapterView;

class DockItemClickListener implements AdapterView.OnItemClickListener
{
	final ScanList scanList;

	DockItemClickListener(ScanList scanList)
	{
		this.scanList = scanList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		long itemClickTime = System.currentTimeMillis();
		// 1秒内的重复点击忽略
		if (itemClickTime - scanList.lastDockClickTime > 1000L)
			ScanList.connectDock(scanList, index);
		
		// The time updates on every tap, ignored ones included. For example, taps at 0, 800 and
		// 1700 ms connect only on the first, because each gap stays under 1000 ms.
		scanList.lastDockClickTime = System.currentTimeMillis();
	}
}
