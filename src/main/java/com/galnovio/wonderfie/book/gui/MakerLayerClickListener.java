/*
 * Handles taps on an article text label in the maker. A first tap clears the other article and
 * text selections, selects this label and opens the inline article editor. A tap on the label that
 * is already selected opens the full text edit screen with the article's text. Before that launch
 * the layer and label are stored on the fragment as currentLayer and currentLabel.
 */
package com.galnovio.wonderfie.book.gui;

import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;

class MakerLayerClickListener implements View.OnClickListener {

    final MakerFragment fragment;
    final MagDetailLayer layer;
    final TextView view;
    final float scale;

    MakerLayerClickListener(final MakerFragment fragment,
                            final MagDetailLayer layer,
                            final TextView view,
                            final float scale) {
        this.fragment = fragment;
        this.layer = layer;
        this.view = view;
        this.scale = scale;
    }

    @Override
    public void onClick(View clickedView) {
        // The article is parsed from the layer's extra JSON on every click, so it reflects the
        // extra as it is at that moment.
        LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
        // The selection state picks between the two actions: a selected label means this is a
        // second tap.
        if (clickedView.isSelected()) {
            ActivityLaunch launch = new ActivityLaunch();
            launch.setExtras(BookTextEditActivity.createArguments(article.getText()));
            // 16322 is the request code set for the text edit launch.
            launch.setRequestCode(16322);
            fragment.currentLayer = layer;
            fragment.currentLabel = view;
            ((BaseActivity) fragment.getActivity()).startActivityByClass(launch, BookTextEditActivity.class);
        } else {
            Log.logDebug(this.getClass(), "def article select");
            fragment.clearArticleSelection();
            fragment.clearTextSelection();
            clickedView.setSelected(true);

            MakerFragment.showArticleEditor(fragment, scale, view, layer, article);
        }
    }

}
