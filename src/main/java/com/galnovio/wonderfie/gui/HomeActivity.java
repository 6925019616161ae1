package com.galnovio.wonderfie.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.apn.gui.ApnListActivity;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;

/**
 * The photo suite's home (WFApp.getHomeActivityClass names it): one entry per top screen of the
 * suite. The camera screens' gallery buttons reach it through the manifest's VIEW image filter.
 */
public class HomeActivity extends MemberLoginBaseActivity implements View.OnClickListener {

	private ViewGroup entries;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_home);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_home_title);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.home;
	}

	@Override
	protected void onInitialized() {
		entries = (ViewGroup) findViewById(R.id.ll_home_entries);
		// the photo library
		addEntry(R.string.wf_home_photos, PhotoActivity.class);

		// the portrait hub
		addEntry(R.string.wf_home_portrait, PhotoCutActivity.class);

		// the bookshelf
		addEntry(R.string.wf_home_books, BookListMainActivity.class);

		// the message centre
		addEntry(R.string.wf_home_messages, ApnListActivity.class);

		// the member profile (sign-in when signed out)
		addEntry(R.string.wf_home_profile, MemberProfileActivity.class);

		// my lives
		addEntry(R.string.wf_home_lives, MyLiveActivity.class);

	}

	/** Lists a top screen under its label; a tap opens it. */
	private void addEntry(int labelRes, Class screen) {
		TextView entry = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, entries, false);
		entry.setText(labelRes);
		entry.setTag(screen);
		entry.setOnClickListener(this);
		entries.addView(entry);
	}

	@Override
	public void onClick(View v) {
		// A signed-out member is offered the sign-in before the profile.
		if (v.getTag() == MemberProfileActivity.class && !MemberSession.getInstance().isLogin()) {
			showLoginOptions();
			return;
		}
		startActivityByClass(null, (Class) v.getTag());
	}
}
