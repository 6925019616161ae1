/*
 * Shows the pages of a combined magazine as a draggable image grid and keeps three parallel lists
 * in step: imagePaths, detailItems and fillInPictures, all appended together when a page is added.
 * onActivityCreated loads the data through MagBookHandler after a 200 ms delay, then hands a
 * bundle of the lists to resultCallback, wires up the grid and shows the page count. showEditMode
 * puts the grid into drag edit mode and signals startCallback; resetEditMode leaves it and signals
 * endCallback. The save button either stores the new order or saves the work as a new or existing
 * book through saveAlbum. busy is set before each background request and is cleared only through
 * clearBusy.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.book.adapter.ImageGridAdapter;
import com.galnovio.wonderfie.book.handler.MagBookHandler;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log.AppLogger;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.Magazine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;
import org.json.JSONArray;
import org.json.JSONException;

/*
 * 此界面指画中画列表页面
 */
public class FreeCombMagListFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Package-private so the static helpers and the separate listener classes can reach the grid
	 * and adapter; both stay null until initViews runs.
	 */
	ImageGridAdapter adapter;
	DynamicGridView gridView;
	
	private MagBookHandler requestManager;
	Magazine magazine;
	private ArrayList<MagDetailItem> magDetails;
	/**
	 * Each page added in onClick appends one item here, alongside a path in imagePaths and an
	 * entry in fillInPictures.
	 */
	ArrayList<MagDetailItem> detailItems;
	List<String> imagePaths;//画中画最终显示图片地址列表
	ArrayList<FillInPicture> fillInPictures;
	/**
	 * Set only when the loaded data contains "myBook". Null means a new work, which decides
	 * between the name dialog and a direct save, and sets openLeft in buildBundle.
	 */
	private MyBook myBook;//已有书籍
	
	private Handler handler = new Handler();
	
	boolean busy = false;
	
	private MessagePairCallback resultCallback;//通知主页面数据已加载回调
	MessagePairCallback closeCallback;//关闭left菜单回调
	private MessagePairCallback startCallback;//开始编辑回调
	private MessagePairCallback endCallback;//结束编辑回调
	/**
	 * Read from the intent extras, default 0. It goes into the bundle that sendResult passes on,
	 * while returnResult and getSavedState use the adapter's selected position instead.
	 */
	private int index;//当前页面位置
	TextView groupNameView;//分组名视图
	String bookName;//已有书籍姓名
	private String tagName;//选择的分组名
	/**
	 * Page paths of an existing book. deleteTempFiles never removes these files.
	 */
	private ArrayList<String> oldImagePaths = new ArrayList<>();
	
	/**
	 * Stays -1 until a result with request code 14110 arrives in onActivityResult. It is sent as
	 * tag_seq when the album is saved.
	 */
	int tagSeq = -1;//画中画分组id
	
	@Override
	protected int getContentLayoutRes() {
		return R.layout.freecombmag_list;
	}

	/**
	 * Packs the lists under the keys other code reads back. openLeft is true only when no existing
	 * book was loaded.
	 */
	private Bundle buildBundle(int currentIndex){
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("magDetailList", magDetails);
		bundle.putInt("index", currentIndex);
		bundle.putParcelableArrayList("details", detailItems);
		// The cast needs imagePaths to be an ArrayList at run time, or it throws
		// ClassCastException.
		bundle.putStringArrayList("images", (ArrayList<String>) imagePaths);
		bundle.putStringArrayList("oldImages", oldImagePaths);
		bundle.putParcelableArrayList("fillInList", fillInPictures);
		bundle.putBoolean("openLeft", myBook == null);
		return bundle;
	}
	
	/*
	 * 显示编辑页面
	 */
	static void showEditMode(FreeCombMagListFragment fragment, int index){
		// Static so the listener classes can call it. It needs getView() to be non-null and the
		// adapter to exist, so it only works after initViews. The adapter switches to edit mode
		// before the grid starts dragging, so the cells redraw in edit style.
		fragment.getView().findViewById(R.id.ll_add).setVisibility(View.GONE);
		((TextView)fragment.getView().findViewById(R.id.tv_allpage)).setText(R.string.wf_basic_edit);
		((Button)fragment.getView().findViewById(R.id.btn_save)).setText(android.R.string.ok);
		
		fragment.adapter.setEditMode(1);
		fragment.adapter.notifyDataSetChanged();
		fragment.gridView.startEditMode(index);
		if (fragment.startCallback != null) {
			fragment.startCallback.handle(null, null);
		}
	}
	
	/*
	 * 保存本地作品，并执行后续操作
	 */
	final void saveAlbum(String bookName, final boolean sharePublic){
		// album_seq is 0 for a new book, otherwise the existing book's id. name is null when
		// called for an existing book.
		HashMap<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("images", imagePaths);
		inputData.put("name", bookName);
		inputData.put("tag_seq", tagSeq);
		inputData.put("fillInList", fillInPictures);
		inputData.put("details", detailItems);
		inputData.put("type", 0);
		inputData.put("isSharePublic", sharePublic);
		inputData.put("magTemp", magazine);
		inputData.put("album_seq", myBook != null ? myBook.getBookId() : 0);
		LoadOptions options = new LoadOptions(inputData);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		// A separate MagBookHandler is created here rather than the shared one from
		// getRequestManager.
		new MagBookHandler(getActivity()).load(20141192, options, new LoadCallback() {
			
			@Override
			public void onLoaded(LoadResult result) {
				showToastResWith(R.string.ga_save, magazine.getSeq() + ":" + magazine.getName());
				AppLogger.getInstance().recordEvent("album", "make", magazine.getSeq()+"", "");
				// For a new book, the result data must be the new album id as an Integer;
				// BookActivity opens with clear-top. For an existing book the activity finishes
				// with RESULT_OK.
				if (myBook == null) {
					//打开新保存的书籍
					int albumSeq = (Integer) result.getData();
					Bundle bundle = new Bundle();
					bundle.putInt("album_seq", albumSeq);
					ActivityLaunch launch = new ActivityLaunch();
					launch.setExtras(bundle);
					launch.setClearTop(true);
					startActivityByClass(launch, BookActivity.class);
				}else{
					returnResult();
				}
			}
		});
	}
	
	/*
	 * 关闭编辑页面
	 */
	final void resetEditMode(boolean needInitAdapter){
		// Called from handleBackPress and cancelEdit with true, which rebuilds the adapter from
		// imagePaths and so drops any drag order that was not saved.
		getView().findViewById(R.id.ll_add).setVisibility(View.VISIBLE);
		updatePageCount();
		((Button)getView().findViewById(R.id.btn_save)).setText(R.string.wf_basic_save);
		// The label resets above always run. S(), the adapter rebuild and endCallback run only
		// when gridView.isEditMode() holds.
		if (gridView != null && gridView.isEditMode()) {
			gridView.stopEditMode();
			//取消操作，重置adapter
			if (needInitAdapter) {
				adapter = new ImageGridAdapter(getActivity(), imagePaths);
				gridView.setAdapter(adapter);
			}
			if (endCallback != null) {
				endCallback.handle(null, null);
			}
		}
	}
	
	/*
	 * 获取当前集合总张数并显示在页面
	 */
	private void updatePageCount(){
		// The count is 0 when imagePaths is null. With 3 paths the label is formatted with 3.
		int allCount = 0;
		if(imagePaths != null){
			allCount = imagePaths.size();
		}
		((TextView)getView().findViewById(R.id.tv_allpage)).setText(getString(R.string.wf_book_make_page_all, allCount));
	}
	
	/*
	 * 返回当前编辑好的图片集合
	 */
	static void sendResult(FreeCombMagListFragment fragment){
		// Does nothing when no callback is set. The message comes from the pool, and its obj
		// carries the bundle built with the intent's index.
		if(fragment.resultCallback != null){
			Message msg = Message.obtain();
			msg.obj = fragment.buildBundle(fragment.index);
			fragment.resultCallback.handle(null, msg);
		}
	}
	
	/**
	 * Runs only after the load in onActivityCreated succeeds, so the adapter is built over the
	 * loaded imagePaths. The three buttons share this fragment's onClick.
	 */
	static void initViews(FreeCombMagListFragment fragment){
		fragment.gridView = (DynamicGridView)fragment.getView().findViewById(R.id.gv_list);
		fragment.gridView.setOnItemClickListener(new FreeCombItemClickListener(fragment));
		fragment.gridView.setOnDragListener(new DynamicGridListener(fragment));
		fragment.gridView.setOnItemLongClickListener(new FreeCombItemLongClickListener(fragment));
		fragment.gridView.setOnItemRemoveListener(new DynamicGridRemoveListener(fragment));
		fragment.adapter = new ImageGridAdapter(fragment.getActivity(), fragment.imagePaths);
		fragment.gridView.setAdapter(fragment.adapter);
		
		fragment.getView().findViewById(R.id.iv_add).setOnClickListener(fragment);
		fragment.getView().findViewById(R.id.btn_save).setOnClickListener(fragment);
		fragment.getView().findViewById(R.id.iv_close).setOnClickListener(fragment);
	}
	
	/**
	 * Creates the handler on first use and reuses it for later loads.
	 */
	private MagBookHandler getRequestManager(){
		if(requestManager == null){
			requestManager = new MagBookHandler(getActivity());
		}
		return requestManager;
	}
	
	/**
	 * The result bundle uses the adapter's selected position, not index, before finishing the host
	 * activity.
	 */
	public void returnResult(){
		Intent intent = new Intent();
		intent.putExtras(buildBundle(adapter.getSelectedPosition()));
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	public void cancelEdit(){
		resetEditMode(true);
	}
	
	/*
	 * 删除本地图片
	 */
	public void deleteTempFiles(){
		// Every path not listed in oldImagePaths is deleted if the file exists. The result of
		// delete is not checked.
		if(imagePaths != null){
			int liveTime = imagePaths.size();
			for (int i = 0; i < liveTime; i++) {
				String path = imagePaths.get(i);
				if(oldImagePaths == null || !oldImagePaths.contains(path)){
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}
	}
	
	/*
	 * 处理返回键，若为全部编辑模式则取消返回
	 */
	public boolean handleBackPress(){
		// Returning true tells the caller that back was consumed by leaving edit mode.
		if(gridView != null && gridView.isEditMode()){
			resetEditMode(true);
			return true;
		}
		return false;
	}
	
	public Bundle getSavedState() {
		return buildBundle(adapter.getSelectedPosition());
	}
	
	public boolean isBusy() {
		return busy;
	}

	/**
	 * The grid scroll waits 100 ms and checks for a null gridView, because initViews may not have
	 * run yet.
	 */
	public void restoreState(Bundle savedState) {
		this.fillInPictures = savedState.getParcelableArrayList("fillInList");
		this.detailItems = savedState.getParcelableArrayList("tempList");
		this.imagePaths = savedState.getStringArrayList("images");
		final int index = savedState.getInt("index");
		if (this.adapter != null) {
			this.adapter.setSelectedPosition(index);
			this.adapter.setImagePaths(this.imagePaths);
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				if (FreeCombMagListFragment.this.gridView != null) {
					FreeCombMagListFragment.this.gridView.smoothScrollToPosition(index);
				}
			}
		}, 100);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The extras must not be null. They supply magTemp, album_seq and index, and are passed as
		// is to the load below.
		final Bundle extras = getActivity().getIntent().getExtras();
		this.magazine = extras.getParcelable("magTemp");
		int album_seq = extras.getInt("album_seq", 0);
		index = extras.getInt("index", 0);
		// album_seq 0 means a new work, so FreeCombMagSeqLoadTask starts on a plain background
		// thread.
		if (album_seq == 0) {
			showToastRes(R.string.ga_freecombmag_make);
			new Thread(new FreeCombMagSeqLoadTask(this)).start();
		}
		
		// The load runs 200 ms later on the main-thread handler, not right away.
		handler.postDelayed(new Runnable() {
			public void run() {
				LoadOptions options = new LoadOptions(extras);
				options.setForceRefresh(true);
				options.setShowLoading(true);
				getRequestManager().load(2014101101, options, new LoadCallback() {

					@Override
					public void onLoaded(LoadResult result) {
						// A failed load shows its message and closes the activity.
						if (result.hasError()) {
							Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
							getActivity().finish();
						} else {
							Map<String, Object> data = (Map<String, Object>) result.getData();
							magDetails = (ArrayList<MagDetailItem>) data.get("magDetailList");
							imagePaths = (List<String>) data.get("imageFinalPaths");
							detailItems = (ArrayList<MagDetailItem>) data.get("tempList");
							fillInPictures = (ArrayList<FillInPicture>) data.get("fillInPicList");
							
							// The existing book's page list becomes oldImagePaths. Entries that
							// fail to read are skipped after their stack trace is printed.
							if(data.containsKey("myBook")){
								myBook = (MyBook) data.get("myBook");
								JSONArray array = myBook.getPageList();
								for (int i = 0; i < array.length(); i++) {
									try {
										oldImagePaths.add(array.getString(i));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								bookName = myBook.getTitle();
							}
							
							// sendResult comes first, then initViews needs the loaded imagePaths,
							// and updatePageCount needs the views.
							sendResult(FreeCombMagListFragment.this);
							initViews(FreeCombMagListFragment.this);
							updatePageCount();
						}
					}
				});
			}
		}, 200);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.logDebug(FreeCombMagListFragment.class, "onActivityResult");
		// Only a valid result for request 14110 is used. groupNameView is non-null only after the
		// save dialog showed the group row.
		if (requestCode == 14110 && resultCode == Activity.RESULT_OK && data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				showToastRes(R.string.ga_freecombmag_select_tag);
				this.tagSeq = extras.getInt("tag_seq");
				tagName = extras.getString("name");
				if (groupNameView != null) {
					groupNameView.setText(tagName);
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_add:
			// 添加图片模板
			showToastRes(R.string.ga_add);
			// busy stays true until clearBusy is called. This callback itself never resets it.
			busy = true;
			final Bundle extras = getActivity().getIntent().getExtras();
			LoadOptions options = new LoadOptions(extras);
			options.setForceRefresh(true);
			options.setShowLoading(true);
			getRequestManager().load(2015020501, options, new LoadCallback() {
				
				@Override
				public void onLoaded(LoadResult result) {
					if (result.hasError()) {
						Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
					} else {
						Map<String, Object> data = (Map<String, Object>) result.getData();
						// On success the loaded page is appended to each list that is not null and
						// to the adapter, keeping their indexes aligned.
						if(imagePaths != null){
							imagePaths.add((String) data.get("finalPath"));
						}
						if(detailItems != null){
							detailItems.add((MagDetailItem) data.get("template"));
						}
						if(fillInPictures != null){
							fillInPictures.add((FillInPicture) data.get("fillInPic"));
						}
						
						if(adapter != null){
							adapter.addImagePath((String) data.get("finalPath"));
							adapter.notifyDataSetChanged();
						}
						
						updatePageCount();
						
						// After 100 ms the grid selects the last page, taken as detailItems.size()
						// - 1. This relies on detailItems being the same length as the grid.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (gridView != null) {
									gridView.setSelection(detailItems.size() -1 );
								}
							}
						}, 100);
					}
				}
			});
			break;
		case R.id.btn_save:
			// With gridView.isEditMode() true the button saves the order. The adapter's final list and
			// selected position go with the current lists.
			if (gridView != null && gridView.isEditMode()) {
				//保存排序
				showToastRes(R.string.ga_sequence);
				busy = true;
				HashMap<String, Object> inputData = new HashMap<String, Object>();
				inputData.put("index", adapter.getSelectedPosition());
				inputData.put("finalList", adapter.getFinalList());
				inputData.put("list", imagePaths);
				inputData.put("tempList", detailItems);
				inputData.put("fillInPicList", fillInPictures);
				LoadOptions opt = new LoadOptions(inputData);
				opt.setForceRefresh(true);
				opt.setShowLoading(true);
				// The result of the reorder is handled by FreeCombDataLoadCallback, which keeps a
				// reference to this fragment.
				getRequestManager().load(2015020502, opt, new FreeCombDataLoadCallback(this));
			} else {
				if (myBook == null) {
					//保存本地
					CommonDialog dialog = new CommonDialog(getActivity());
					View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.book_name_input, null);
					dialog.setContent(inflate);
					EditText editText = (EditText) inflate.findViewById(R.id.et_name);
					// Uses the default book name when bookName is empty, and puts the cursor at
					// the end of the text.
					editText.setText(TextUtils.isEmpty(bookName)?getString(R.string.wf_book_default_name):bookName);
					editText.setSelection(editText.getText().toString().length());
					
					boolean share = false;
					if (myBook != null) {
						share = myBook.isPublicAllowed();
					} else {
						BookTagStore bookTagStore = new BookTagStore();
						// The group chooser row appears only when at least one tag is stored.
						int count = bookTagStore.countTags();
						if (count > 0) {
							inflate.findViewById(R.id.ll_group).setVisibility(View.VISIBLE);
							LinearLayout nameView = (LinearLayout) inflate.findViewById(R.id.ll_name);
							groupNameView = (TextView) inflate.findViewById(R.id.tv_group_name);
							nameView.setOnClickListener(new FreeCombMagTagClickListener(this));
						}
						if (MemberSession.getInstance().isLogin()) {
							share = MemberSession.getInstance().isPublic();
						}
					}
					// The share checkbox is hidden for guests. For members it starts from the
					// member's public setting.
					if (!MemberSession.getInstance().isLogin()) {
						inflate.findViewById(R.id.ll_check).setVisibility(View.GONE);
					}
					CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.cb_select);
					checkBox.setChecked(share);
					// The OK button hands the name field and the checkbox to
					// FreeCombMagSearchClickListener.
					dialog.setPositiveButton(android.R.string.ok, new FreeCombMagSearchClickListener(this, editText, checkBox));
					dialog.show();
				}else{
					//保存书籍
					saveAlbum(null, false);
				}
			}
			break;
		case R.id.iv_close:
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}
	
	public void clearBusy() {
		busy = false;
	}
	
	public void setResultCallback(MessagePairCallback handler) {
		this.resultCallback = handler;
	}

	public void setCloseCallback(MessagePairCallback callback) {
		this.closeCallback = callback;
	}
	
	@Override
	public void setEditListeners(MessagePairCallback startCallback, MessagePairCallback endCallback) {
		this.startCallback = startCallback;
		this.endCallback = endCallback;
	}

}
