/*
 * Shows a list of users as rows with a rounded avatar, a name and a follow button, and lets the
 * logged-in user follow or unfollow each one. The ids the user already follows are loaded from
 * FollowDb into followedIds, and that set alone decides how each button looks. A click on a follow
 * button shows a blocking progress dialog and starts a FollowTask on a new thread. That task flips
 * the follow state in FollowDb, updates followedIds and posts a UiUpdater, which restyles the
 * button and closes the dialog on the UI thread. Users who are not logged in see the activity's
 * login options instead.
 */
package com.galnovio.wonderfie.member.follow;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.FollowDb;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.view.MyImageView;

import java.lang.ref.SoftReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FollowListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The activity is held only softly. updateFollowButton and getView call get() without a null
	 * check, while onClick checks for null.
	 */
	private SoftReference<MemberLoginBaseActivity> activityRef;
	/**
	 * Package-private so FollowTask can add and remove ids from its worker thread; the UI thread
	 * reads the same set when styling buttons.
	 */
	Set<String> followedIds;
	private List<User> users;
	private Drawable defaultPhoto;
	private ImageLoader imageLoader;

	public FollowListAdapter(MemberLoginBaseActivity activity, List<User> users) {
		this.activityRef = new SoftReference<MemberLoginBaseActivity>(activity);
		this.users = users;
		this.defaultPhoto = activity.getResources().getDrawable(com.galnovio.wonderfiemember.R.drawable.basic_ic_user_default_photo);
		imageLoader = new ImageLoader(FileStorage.userDir(), defaultPhoto, true);
		// Copies the followed numbers into a new set, so adding or removing ids later leaves the
		// list returned by FollowDb untouched.
		followedIds = new LinkedHashSet<String>(new FollowDb().getFollowNumbers());
	}

	/**
	 * Reads the User from the button's tag, which getView sets. A followed user gets the
	 * "following" text, color and background, and any other user gets the "add" style. Afterwards
	 * the button is hidden on the logged-in user's own row.
	 */
	final void updateFollowButton(TextView followBtn) {
		User user = (User) followBtn.getTag();
		if (user != null) {
			if (followedIds.contains(user.getUserId())) {
				followBtn.setText(com.galnovio.wonderfiemember.R.string.wf_follow_ing);
				followBtn.setTextColor(activityRef.get().getResources().getColor(R.color.user_follow_text_following));
				followBtn.setBackgroundResource(com.galnovio.wonderfiemember.R.drawable.user_list_btn_follow);
			} else {
				followBtn.setText(com.galnovio.wonderfiemember.R.string.wf_follow_add);
				followBtn.setTextColor(activityRef.get().getResources().getColor(R.color.user_follow_text_not_follow));
				followBtn.setBackgroundResource(com.galnovio.wonderfiemember.R.drawable.user_list_btn_not_follow);
			}
		}
		// The logged-in user cannot follow themselves
		if (MemberSession.getInstance().isLogin() && MemberSession.getInstance().getUserNbr().equals(user.getUserId()))
			followBtn.setVisibility(View.GONE);
		else
			followBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the whole set with a fresh read from FollowDb. It does not notify the list, so
	 * buttons already on screen keep their old style until they are bound again.
	 */
	public void refreshFollowed() {
		followedIds = new LinkedHashSet<String>(new FollowDb().getFollowNumbers());
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return users != null ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		User user = users.get(position);
		ViewHolder holder;
		// Inflates a new row only when there is no recycled view, and caches its child views in a
		// ViewHolder stored as the row's tag. The adapter is the single click listener for every
		// row, because onClick finds the user through the button's tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(activityRef.get()).inflate(R.layout.user_item, container, false);
			holder.avatar = (MyImageView) view.findViewById(R.id.iv_pic);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			// A 24dp radius is applied to all four corners of the avatar.
			float radius = JsonUtils.dpToPx(activityRef.get(), 24.0F);
			holder.avatar.setCornerRadii(radius, radius, radius, radius);
			holder.followButton = (TextView) view.findViewById(R.id.tv_follow);
			holder.followButton.setOnClickListener(this);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.nameView.setText(user.getUserName());
		String userNbr = MemberSession.getInstance().getUserNbr();
		// The logged-in user's own row loads the avatar through NetworkClient. For other users, a
		// non-empty getEmail value is handed to the image loader as the photo URL. Without it,
		// test accounts get the system photo and everyone else gets the default photo.
		if (user.getUserId().equals(userNbr)) {
			NetworkClient.loadUserAvatar(holder.avatar);
		} else {
			String photoUrl = user.getEmail();
			if (imageLoader != null && !TextUtils.isEmpty(photoUrl)) {
				imageLoader.displayImageWithListeners(photoUrl, holder.avatar, null, null);
			} else if (user.isTestAccount()) {
				holder.avatar.setImageResource(com.galnovio.wonderfiemember.R.drawable.basic_ic_user_system_photo);
			} else {
				holder.avatar.setImageDrawable(defaultPhoto);
			}
		}
		// The tag must be set before updateFollowButton runs, which reads it. On a recycled row
		// the tag would otherwise still hold the previous user.
		holder.followButton.setTag(user);
		updateFollowButton(holder.followButton);
		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_follow) {
			final User user = (User) v.getTag();
			if (user == null) {
				return;
			}
			final MemberLoginBaseActivity activity = activityRef.get();
			final TextView followBtn = (TextView) v;
			if (activity != null) {
				if (MemberSession.getInstance().isLogin()) {
					// The dialog stays up until UiUpdater dismisses it once FollowTask has
					// finished.
					WFApp.getInstance().showBlockingProgress(activity, "",
							activity.getString(com.galnovio.wonderfiemember.R.string.wf_basic_loading), false);
					new Thread(new FollowTask(this, user, activity, followBtn)).start();
				} else {
					// Only reached when no one is logged in, so no task starts.
					activity.showLoginOptions();
				}
			}
		}
	}

	private static class ViewHolder {
		MyImageView avatar;
		TextView nameView;
		TextView followButton;
	}
}
