/*
 * Adapter for a grid of books with four modes: normal, delete, multi-select and single-select. It
 * can append one add row after the books. The selection lives in selectedBooks, which the setters
 * and select methods fill. In single-select mode it also lives in selectedPosition and
 * selectedCheckBox, which getView and the row click handler keep pointing at the one checked row.
 * Each change of selection is reported to the listener through dispatchSelection.
 */
package com.galnovio.wonderfie.book.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter {

	/**
	 * The mode constants are private, so setMode callers pass the raw values 0 to 3 with these
	 * meanings.
	 */
	private static final int MODE_NORMAL = 0;//普通状态
	private static final int MODE_DELETE = 1;//删除模式
	private static final int MODE_SELECT = 2;//多选模式
	private static final int MODE_SELECT_ONE = 3;//单选模式

	private int mode = MODE_NORMAL;
	private Context context;
	private List<MyBook> books;
	private LayoutInflater mInflater;
	private ImageLoader coverLoader;
	private ImageLoader specialCoverLoader;
	private int itemWidth;
	private int itemHeight;
	private MessagePairCallback listener;
	private List<MyBook> selectedBooks;
	/**
	 * Lets a new pick uncheck the old row directly; it is null when no row is checked or when that
	 * row's view was recycled.
	 */
	private CheckBox selectedCheckBox;//用于判断单选模式
	/**
	 * -1 means no row is checked.
	 */
	private int selectedPosition = -1;//用于判断单选模式
	/**
	 * Becomes true once any position other than 0 is bound, and is never reset; see the check in
	 * getView.
	 */
	private boolean rowRendered = false;
	private boolean showAddItem = false;

	/**
	 * The context must be an Activity because it is cast for the screen width. Covers are 267 by
	 * 400 px on a 1080px-wide screen when dpToPx gives 45 and 3.
	 */
	public BookListAdapter(Context context, List<MyBook> books) {
		this.context = context;
		this.books = books;
		this.mInflater = LayoutInflater.from(context);
		int padding = JsonUtils.dpToPx(context, 5 * 3f);
		itemWidth = (ScreenUtils.getScreenWidth((Activity) this.context) - padding * 6 - JsonUtils.dpToPx(context, 1f) * 3) / 3;
		itemHeight = (int) ((float) itemWidth * 960 / 640);
		ColorDrawable placeholder = new ColorDrawable(Color.parseColor("#e7e7e7"));
		coverLoader = new ImageLoader(BookDatabase.getDefaultStoragePath(), placeholder, true);
		specialCoverLoader = new ImageLoader(BookDatabase.getStoragePath(1), placeholder, true);
	}

	public void setListener(MessagePairCallback listener) {
		this.listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (books != null) {
			count = books.size();
		}
		// With the add row on, 5 books give a count of 6; position 5 maps to no book, so getItem
		// returns null for it.
		if (showAddItem)
			count += 1;
		return count;
	}

	@Override
	public Object getItem(int position) {
		return books != null && books.size() > position ? books.get(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks the add row, so a recycled book row is never handed to the add row, and the
		// reverse.
		return getItem(position) != null ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (getItem(position) == null) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.book_list_item_add, parent, false);
				//设置添加项高度为书籍高度
				View child = parent.getChildAt(0);
				if (child != null) {
					convertView.getLayoutParams().height = child.getHeight();
				} else {
					float scale = context.getResources().getDisplayMetrics().density;
					convertView.getLayoutParams().height = itemHeight + JsonUtils.dpToPx(context, 15f * 1 + 14f) + (int) (12 * scale + 0.5F);
				}
			}
			return convertView;
		}
		BookListHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.book_list_item, parent, false);
			holder = new BookListHolder();
			holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.rl_main);
			holder.coverView = (ImageView) convertView.findViewById(R.id.iv_cover);
			holder.coverView.getLayoutParams().width = itemWidth;
			holder.coverView.getLayoutParams().height = itemHeight;
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
			convertView.setTag(holder);
		} else {
			holder = (BookListHolder) convertView.getTag();
		}

		if (position != 0) {
			this.rowRendered = true;
		}
		// Until a position other than 0 has been bound, a request for position 0 that arrives
		// while the parent already has children returns the view unbound; after that, every call
		// binds.
		if (!rowRendered && parent.getChildCount() != position) {
			//返回view但不做處理
			return convertView;
		}
		if (mode != MODE_DELETE) {//可能是復用view，隱藏
			holder.deleteIcon.setVisibility(View.GONE);
		} else {
			holder.deleteIcon.setVisibility(View.VISIBLE);
		}
		final MyBook book = (MyBook) getItem(position);
		if (mode == MODE_SELECT || mode == MODE_SELECT_ONE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (mode == MODE_SELECT) {
				if (book != null && selectedBooks != null && selectedBooks.contains(book)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				holder.checkBox.setButtonDrawable(com.galnovio.wonderfiebook.R.drawable.basic_checkbox_style_blank);
				// When no row is marked yet, the first row found in selectedBooks becomes the
				// checked row, so a preselection from setSelectedIds shows in single-select mode.
				if (selectedBooks != null && selectedBooks.contains(book) && selectedPosition == -1) {
					selectedCheckBox = holder.checkBox;
					selectedPosition = position;
				}
				if (selectedPosition == position) {
					holder.checkBox.setChecked(true);
					selectedCheckBox = holder.checkBox;
				} else {
					holder.checkBox.setChecked(false);
					// A recycled checkbox that showed the old choice is forgotten here, so a later
					// pick does not toggle a view that now shows another book.
					if (selectedCheckBox == holder.checkBox) {
						selectedCheckBox = null;
					}
				}
			}
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		if (book == null) {
			holder.rootLayout.setVisibility(View.GONE);
			holder.rootLayout.setClickable(false);
		} else {
			holder.rootLayout.setVisibility(View.VISIBLE);
			String nbr = book.getNbr();
			Log.logDebug(BookListAdapter.class, position + ",nbr:" + nbr);
			// Covers are dimmed to half opacity only when the book has a nbr and is not
			// downloaded.
			if (TextUtils.isEmpty(book.getNbr()) || book.isDownloaded()) {
				holder.coverView.setAlpha(1f);
			} else {
				holder.coverView.setAlpha(0.5f);
			}
			if (MemberSession.getInstance().isLogin() && book.isPublicAllowed()) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(com.galnovio.wonderfiebook.R.drawable.book_ic_list_status_cloud);
			} else {
				holder.statusIcon.setVisibility(View.GONE);
			}
			holder.nameView.setVisibility(View.VISIBLE);
			holder.nameView.setText(book.getTitle());
			// The cover comes from getFrontPic, falling back to getUpdateTime when that is empty.
			String coverUrl = book.getFrontPic();
			if (TextUtils.isEmpty(coverUrl)) {
				coverUrl = book.getUpdateTime();
			}
			// A type of 1 loads from storage path 1; all other values use the default path.
			if (book.getType() == 1) {
				specialCoverLoader.displayImageWithListeners(coverUrl, holder.coverView, null, null);
			} else {
				coverLoader.displayImageWithListeners(coverUrl, holder.coverView, null, null);
			}
		}
		if (mode == MODE_SELECT || mode == MODE_SELECT_ONE) {
			final CheckBox checkBox = holder.checkBox;
			// The listener is set again on each bind, so it captures this row's current book,
			// position and checkbox.
			holder.rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.toggle();
					if (mode == MODE_SELECT) {
						if (selectedBooks == null) {
							selectedBooks = new ArrayList<>();
						}
						if (checkBox.isChecked()) {
							selectedBooks.add(book);
						} else {
							selectedBooks.remove(book);
						}
						dispatchSelection(BookListAdapter.this, book);
					} else {
						if (checkBox.isChecked()) {
							// The old row is unchecked before the new one is recorded, so at most
							// one box is checked on screen.
							if (selectedCheckBox != null) {
								selectedCheckBox.toggle();
							}
							selectedCheckBox = checkBox;
							selectedPosition = position;
							dispatchSelection(BookListAdapter.this, book);
						} else {
							selectedPosition = -1;
							selectedCheckBox = null;
							// A null book tells the listener that nothing is selected.
							dispatchSelection(BookListAdapter.this, null);
						}
					}
				}
			});
		} else {
			holder.rootLayout.setClickable(false);
		}
		return convertView;
	}

	static void dispatchSelection(BookListAdapter adapter, MyBook book) {
		if (adapter.listener != null) {
			// The book travels in msg.obj; the first argument to handle is always null.
			Message msg = new Message();
			msg.obj = book;
			adapter.listener.handle(null, msg);
		}
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSelectedIds(List<Integer> selectedIds) {
		// Always replaced with a new empty list, so null ids clear the selection; otherwise each
		// book whose id is in the list is added, in book order.
		selectedBooks = new ArrayList<>();
		if (selectedIds == null)
			return;
		if (books != null) {
			MyBook book;
			int len = books.size();
			for (int i = 0; i < len; i++) {
				book = books.get(i);
				if (book != null && selectedIds.contains(book.getBookId())) {
					selectedBooks.add(book);
				}
			}
		}
	}

	/** 选择指定的册 */
	public void selectBookById(MyBook book) {
		if (books != null) {
			MyBook b;
			int len = books.size();
			for (int i = 0; i < len; i++) {
				b = books.get(i);
				// Matches by id rather than identity and stops at the first match; the book is
				// added without checking whether it is already selected.
				if (b != null && book.getBookId() == b.getBookId()) {
					getSelectedBooks().add(b);
					break;
				}
			}
		}
	}

	public List<MyBook> getSelectedBooks() {
		if (selectedBooks == null) {
			selectedBooks = new ArrayList<>();
		}
		return selectedBooks;
	}

	public void clearSelection() {
		if (selectedBooks != null) {
			selectedBooks.clear();
		}
	}

	public void selectAll() {
		if (selectedBooks == null) {
			selectedBooks = new ArrayList<>();
		}
		// Replaces any earlier selection with every book in the list, in order.
		selectedBooks.clear();
		selectedBooks.addAll(books);
	}

	public void setShowAddItem(boolean showAddItem) {
		this.showAddItem = showAddItem;
	}

	class BookListHolder {
		LinearLayout rootLayout;
		ImageView coverView;
		TextView nameView;
		ImageView deleteIcon;
		CheckBox checkBox;
		ImageView statusIcon;
	}

}
