/*
 * Fills the background editor's color list view with fonts once they load; on error it only shows
 * a network error toast. On success it installs a FontAdapter and updates the text widget. It also
 * makes picking a font set that font's final path on the focused text widget and redraw the touch
 * view.
 */
package com.galnovio.wonderfie.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontAdapter;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfiegraph.R;

import java.util.ArrayList;
import java.util.List;

class FontListCallback implements LoadCallback {
	final ChangeBackgroundActiviy activity;

	FontListCallback(ChangeBackgroundActiviy activity) {
		this.activity = activity;
	}

	@Override
	public void onLoaded(LoadResult result) {
		if (result.hasError()) {
			Toast.makeText(activity, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
		} else {
			List fontList = (List) result.getData();
			
			// keep only the fonts of type 1 when downloading is disabled
			String disableDownload = ConfigManager.getInstance().getString("WonderfieSource", "disableDownload");
			// Only the exact string "true" filters; a list of three fonts with one local font then
			// shrinks to that one.
			if ("true".equals(disableDownload)) {
				List<Font> tempList = new ArrayList<Font>();
				for (Object item : fontList) {
					Font font = (Font) item;
					if (font.getType() == TemplateObject.TYPE_LOCAL) {
						tempList.add(font);
					}
				}
				fontList = tempList;
			}
			
			// A new adapter replaces any earlier one on each successful load, so the select
			// listener is attached again each time.
			activity.colorAdapter = new FontAdapter(activity, fontList);
			activity.colorListView.setAdapter(activity.colorAdapter);
			
			ChangeBackgroundActiviy.updateTextWidget(activity);
            
        	activity.colorAdapter.setSelectListener(new FontAdapter.FontSelectListener() {
    			@Override
    			public void onFontSelected(Font font) {
    				if (activity.textTouchView != null) {
            			PinchTextWidget selectedText = (PinchTextWidget) activity.textTouchView.getFocusedWidget();
            			if (selectedText != null) {
            				// A null font sets the font path to an empty string; with no focused
            				// widget a selection changes nothing.
            				if (font == null) {
            					selectedText.setFontPath("");
            				} else {
            					selectedText.setFontPath(font.getFinalPath());
            				}
            				activity.textTouchView.invalidate();
            			}
            		}
    			}
    		});
		}
	}
}
