/*
 * Shows a horizontal list of selectable fonts and reports which one the user picks. Each row is
 * either a built-in font, drawn as a sample string in its own asset typeface and selected on tap,
 * or a remote font, shown as an icon with a download button that handles fetching and then using
 * it. Both paths end the same way: they store the row index in selectedPosition, ask the list to
 * redraw so the arrow moves, and call the optional FontSelectListener. setSelectedFile lets a
 * caller restore the highlight from a stored font path.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;

import java.util.ArrayList;
import java.util.List;

public class FontAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Font> fonts;
    /**
     * Index of the highlighted row. It starts at 0, so the first font shows the arrow until a
     * click or setSelectedFile changes it.
     */
    private int selectedPosition = 0;

    private ImageLoader imageLoader;
    /**
     * One DownloadDao is shared by every download button built in getView, and it also saves fonts
     * once their download completes.
     */
    private DownloadDao editor;
    /**
     * Pixel width used for every row, computed once from 60 through JsonUtils.dpToPx.
     */
    private int itemWidth;
    /**
     * Optional listener. While it is null, a click only moves the highlight.
     */
    private FontSelectListener selectListener;

    public FontAdapter(Context context, List<Font> fonts) {
        this.fonts = fonts;
        this.inflater = LayoutInflater.from(context);
        this.itemWidth = JsonUtils.dpToPx(context, 60.0F);

        this.imageLoader = new ImageLoader(true);
        editor = new DownloadDao();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectListener(FontSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Maps a stored path back to a row index, and an empty or null path resets the selection to
     * row 0. An entry whose file is a valid URL is compared by its cache path under
     * FileStorage.fontDir(), so a caller can pass the local path of a downloaded font. The first
     * match wins, and if nothing matches the previous selection stays. The list is not redrawn
     * here, so a caller that needs the arrow moved must notify the adapter.
     */
    public void setSelectedFile(String fontFile) {
        if (TextUtils.isEmpty(fontFile)) {
            selectedPosition = 0;
            return;
        }

        int count = fonts.size();
        for (int i = 0; i < count; i++) {
            String file = fonts.get(i).getFile();
            if(URLUtil.isValidUrl(file)) {
                file = FileStorage.getUrlCachePath(FileStorage.fontDir(), file);
            }
            if (fontFile.equals(file)) {
                selectedPosition = i;
                break;
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getView and setSelectedFile read fonts directly.
        if (fonts != null) {
            return fonts.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if (fonts != null) {
            return fonts.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // Rows are recycled. A new row is inflated once, its child views are cached in a
        // ViewHolder tag, and its size is set to itemWidth by full height for the horizontal list.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.template_font_item, null);
            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
            viewHolder.downloadButton = (Button) convertView.findViewById(R.id.tv_dl);
            convertView.setTag(viewHolder);

            ((LinearLayout) convertView).setLayoutParams(new AbsHListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Each branch below sets all visibilities and the click listener again, because a recycled
        // row may still carry state from a font of the other type.
        if (selectedPosition == i) {
            viewHolder.arrowView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.arrowView.setVisibility(View.INVISIBLE);
        }

        final Font font = fonts.get(i);
        // A built-in font shows a sample string in its asset typeface, loaded by font name. The
        // download button is made INVISIBLE rather than GONE, so it still takes layout space.
        if (font.getType() == TemplateObject.TYPE_LOCAL) {
            viewHolder.nameView.setText(WFApp.getInstance().getString(com.galnovio.wonderfiesource.R.string.font_display));
            viewHolder.nameView.setTypeface(FontHelper.loadAssetTypeface(font.getName()));

            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.downloadButton.setVisibility(View.INVISIBLE);

            // A local font is selected at once, since there is nothing to download. i and font are
            // the values captured for this particular bind.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = i;
                    FontAdapter.this.notifyDataSetChanged();

                    if (selectListener != null) {
                        selectListener.onFontSelected(font);
                    }
                }
            });
        } else {
            viewHolder.nameView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.VISIBLE);
            viewHolder.downloadButton.setVisibility(View.VISIBLE);

            imageLoader.displayImage(font.getIcon(), viewHolder.imageView, null);
            // A fresh TemplateDownloadButton wraps the recycled Button on every bind, so its state
            // comes only from bind(font, ...) below. All three states use the same blue
            // background.
            final TemplateDownloadButton downloadButton = new TemplateDownloadButton(editor, viewHolder.downloadButton, null);
            int blueBackground = com.galnovio.wonderfiesource.R.drawable.basic_btn_blue_bg;
            downloadButton.setBackgrounds(blueBackground, blueBackground, blueBackground);
            downloadButton.bind(font, new TemplateDownloadButton.TemplateDownloadListener() {
                @Override
                public void onTemplateDownload(TemplateObject templateObject) {
                    // Persists the downloaded object through the shared DownloadDao.
                    editor.save(templateObject);
                }

                @Override
                public void onTemplateUse(TemplateObject template) {
                    // Using a downloaded font selects its row the same way a local click does. The
                    // object handed back is cast to Font.
                    selectedPosition = i;
                    FontAdapter.this.notifyDataSetChanged();

                    if (selectListener != null) {
                        selectListener.onFontSelected((Font) template);
                    }
                }

                @Override
                public DownloadManager.DownloadInfo getDownloadManager() {
                    // Describes the download as the font's single file, with getFsize() as the
                    // total size.
                    DownloadManager.DownloadInfo downloadInfo = new DownloadManager.DownloadInfo();
                    downloadInfo.totalSize = font.getFsize();
                    ArrayList<String> files = new ArrayList<>();
                    files.add(font.getFile());
                    downloadInfo.fileNames = files;
                    return downloadInfo;
                }

                @Override
                public boolean isTemplateReady() {
                    return true;
                }
            });

            // A tap anywhere on the row acts like a tap on the download button.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadButton.onButtonClick();
                }
            });
        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row, looked up once and kept in the row's tag.
     */
    class ViewHolder {
        ImageView arrowView;
        TextView nameView;
        ImageView imageView;
        Button downloadButton;
    }

    /**
     * Called with the chosen font after the highlight has moved and a redraw has been requested.
     */
    public interface FontSelectListener {
        void onFontSelected(Font font);
    }
}
