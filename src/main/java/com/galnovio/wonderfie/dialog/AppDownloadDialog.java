/*
 * Shows a dialog offering either to open a companion app, if one of two hardcoded packages is
 * installed, or to open a website. show() builds a new dialog on each call, labels the main button
 * by install state and picks the icon by locale. onClick() dismisses the dialog; for the download
 * button it then either launches the installed app's home activity by class name or opens a domain
 * read from ConfigManager. For zh-CN locales the China-specific domain is preferred.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.source.font.FontHelper;

import java.util.Locale;

public class AppDownloadDialog implements android.view.View.OnClickListener {

	private LinearLayout container;
	private Activity activity;
	private Dialog dialog;

	public AppDownloadDialog(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * True only when the language ends in "zh" and the country is "CN": zh_CN passes, while zh_TW
	 * and en_CN do not.
	 */
	private boolean isChineseLocale(){
		Locale locale = activity.getResources().getConfiguration().locale;
		return locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN");
	}

	public void show() {
		
		dialog = new Dialog(activity,R.style.PreviewDialog);
		container = new LinearLayout(activity);
		// The width is 70% of the screen, for example 756 px on a 1080 px wide screen.
		dialog.setContentView(container,
				new android.view.ViewGroup.LayoutParams((int) (ScreenUtils.getScreenWidth(activity) * 0.7), android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.base_paiduola_dialog, null);
		container.addView(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialogView.findViewById(R.id.btn_download).setOnClickListener(this);
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		
		
		// The packages are checked in a fixed order here, so the label only shows whether either
		// one is installed; onClick() reorders them by locale.
		String packageName=null;
		if(ScreenUtils.isAppInstalled(activity, "com.galnovio.pandoraSelfie")){
			packageName="com.galnovio.pandoraSelfie";
		}else if(ScreenUtils.isAppInstalled(activity, "com.galnovio.fiedora_cn")){
			packageName="com.galnovio.fiedora_cn";
		}
		if(packageName!=null)
			((Button) dialogView.findViewById(R.id.btn_download)).setText(com.galnovio.wonderfiebasic.R.string.wf_basic_open_app);
		else
			((Button) dialogView.findViewById(R.id.btn_download)).setText(com.galnovio.wonderfiebasic.R.string.wf_basic_download);
		
		ImageView dialog_icon = (ImageView) dialogView.findViewById(R.id.dialog_icon);
		if(!isChineseLocale()){
			dialog_icon.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_ic_feidola);
		}else{
			dialog_icon.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_ic_paiduola);
		}
		
		dialog.show();
	}

	
	@Override
	public void onClick(View v) {
		
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
		if (v.getId() == R.id.btn_download) {
			
			String packageName1="com.galnovio.pandoraSelfie";
			String packageName2="com.galnovio.fiedora_cn";
			
			Locale locale = activity.getResources().getConfiguration().locale;
			boolean cn = locale.getLanguage().endsWith("zh") && locale.getCountry().equals("CN");
			
			
			// Outside zh-CN the other package is checked first, so when both are installed each
			// locale opens a different one.
			if(!cn){
				packageName1="com.galnovio.fiedora_cn";
				packageName2="com.galnovio.pandoraSelfie";
			}
			String packageName=null;
			
			if(ScreenUtils.isAppInstalled(activity, packageName1)){
				packageName=packageName1;
			}else if(ScreenUtils.isAppInstalled(activity, packageName2)){
				packageName=packageName2;
			}
			
			if(packageName!=null){
				try {
					// Throws NameNotFoundException if the package has gone since the check; that
					// case is only logged, and no website is opened.
					Context mContext = activity.createPackageContext(packageName,
							0);

					Intent intent = new Intent();
					intent.setPackage(packageName);
					// The target app's home is started by class name.
					intent.setClassName(mContext, "com.galnovio.wonderfie.gui.HomeActivity");
					intent.setAction(Intent.ACTION_MAIN);
					activity.startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}else{
				String domain=null;
				if(isChineseLocale()){
					domain=ConfigManager.getInstance().getString("DomainCN", "website");
				}
				// Falls back to the generic Domain key when the locale is not zh-CN or DomainCN is
				// empty.
				if(TextUtils.isEmpty(domain)){
					domain=ConfigManager.getInstance().getString("Domain", "website");
				}
				FontHelper.openUrl(activity, domain);
			}
		}
	}

}
