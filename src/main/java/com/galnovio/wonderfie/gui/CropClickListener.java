/*
 * Dialog button handler that sends the history items selected in the fragment to an album load
 * request, with forced refresh and a loading indicator. When the load completes, it notifies that
 * photos changed and deletes each item's cut session directory. It then clears the selection,
 * reloads the history and leaves edit mode. If the history is now empty, it also collapses the
 * panel.
 */
package com.galnovio.wonderfie.gui;

import android.view.View;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.graphlibray.view.CutSessionFiles;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.bridge.AlbumHandler;

import java.io.File;
import java.util.List;

class CropClickListener implements CommonDialog.ButtonClickListener {
	final PhotoCutFragment fragment;
	
	CropClickListener(PhotoCutFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		// Held as final so the callback can use it later; the deletion loop reads it before
		// clearSelection runs.
		final List<String> selected = fragment.historyAdapter.getSelectedItems();
		
        LoadOptions options = new LoadOptions(selected); 
        options.setForceRefresh(true);
        options.setShowLoading(true);
        
        (new AlbumHandler(fragment.getActivity())).load(2014121501, options, new LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                PhotoMediaUtils.notifyPhotoChanged();
                
                // delete the cut session files of the selected photos
                for (String path : selected) {
                    // Each session directory sits in grubcut under the app files dir and is named
                    // by CutSessionFiles.getBaseName of the photo path.
                    String dirPath = fragment.getActivity().getFilesDir() + "/grubcut/" + CutSessionFiles.getBaseName(path);
                    PermissionUtils.deleteFiles(new File(dirPath), false); 
                }
                
                fragment.historyAdapter.clearSelection();
                fragment.reloadHistory();
                fragment.exitEditMode();
                
                // Checked after reloadHistory and exitEditMode; a count of zero collapses the
                // panel.
                if (fragment.historyAdapter.getCount() == 0) {
                	fragment.collapsePanel();
                }
            }
        });
	}
}
