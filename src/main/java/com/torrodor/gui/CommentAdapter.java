/*
 * Supplies rows for a list of comments. setComments replaces the backing list and tells the list
 * view to rebind. getView then inflates or reuses a row and fills in the user name, message and
 * avatar of the comment at that position. Each row keeps a view holder in its tag, so its child
 * views are looked up only once per inflated row.
 */
package com.torrodor.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.torrodor.live.FbComment;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for comment list.
 */
public class CommentAdapter extends BaseAdapter {

    private Context context;
    private List<FbComment> comments = new ArrayList<>();
    private ImageLoader imageLoader;
    /**
     * Avatar corner radius: 100dp converted to pixels once at construction and applied to all four
     * corners.
     */
    private int avatarSize;

    public CommentAdapter(Context context) {
        this.context = context;
        imageLoader = new ImageLoader();
        avatarSize = JsonUtils.dpToPx(context, 100);
    }

    /**
     * Set comments to be displayed.
     */
    public void setComments(List<FbComment> comments) {
        // The caller's elements are copied into the adapter's own list, so later changes to the
        // caller's list don't reach the adapter; a null argument just empties it.
        synchronized (this.comments) {
            this.comments.clear();
            if (comments != null) {
                this.comments.addAll(comments);
            }
        }

        // The list view is told to rebind only after the new contents are in place.
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data, because getView reads the comments list directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder viewHolder;
        // position must lie in 0 to getCount() - 1, or comments.get throws.
        FbComment item = comments.get(position);
        // A null convertView means there is no row to reuse, so one is inflated using parent for
        // its layout params but not attached. Otherwise the holder saved in the row's tag is
        // reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.broadcast_live_comment_item, parent, false);
            viewHolder = new CommentViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommentViewHolder) convertView.getTag();
        }

        // A null or empty user name shows the anonymous label resource instead.
        if (TextUtils.isEmpty(item.getUserName())) {
            viewHolder.userNameText.setText(com.torrodor.ui.R.string.gw_live_user_anonymous);
        } else {
            viewHolder.userNameText.setText(item.getUserName());
        }

        viewHolder.commentText.setText(item.getMessage());

        // Without an avatar URL the default photo is set, which also replaces any image left over
        // from a recycled row.
        if (TextUtils.isEmpty(item.getAvatarUrl())) {
            viewHolder.avatarView.setImageResource(com.torrodor.ui.R.drawable.basic_ic_user_default_photo);
        } else {
            imageLoader.displayImage(item.getAvatarUrl(), viewHolder.avatarView, null);
        }

        return convertView;
    }

    private class CommentViewHolder {

        MyImageView avatarView;
        TextView userNameText;
        TextView commentText;

        /**
         * Looks up the three child views once per inflated row and rounds the avatar corners with
         * avatarSize.
         */
        public CommentViewHolder(View convertView) {
            commentText = (TextView) convertView.findViewById(R.id.tvComment);
            userNameText = (TextView) convertView.findViewById(R.id.tvUserName);
            avatarView = (MyImageView) convertView.findViewById(R.id.ivUserAvatar);
            avatarView.setCornerRadii(avatarSize, avatarSize, avatarSize, avatarSize);
        }
    }
}
