/*
 * Shows a list of game links and, after one is tapped, a full-screen web view in the same
 * activity. onCreate sets a transparent status bar drawn behind the content, pads the content view
 * by its height, installs FullscreenLayoutListener and shows the list. A tapped link swaps in the
 * web view wired to BrowserHelper's clients. The back key walks web history, then needs a second
 * press within three seconds to return to the list or move the task back, and onActivityResult
 * completes the page's pending file-chooser request.
 */
package com.cyrevo.h5webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.internal.view.ShowAdView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.web.BrowserHelper;
import app.web.FullscreenLayoutListener;
import app.web.ImageLongClickListener;
import app.web.StatusBarUtil;

import com.cyrevo.rsmnq.R;
import com.security.signature.SignatureChecker;

public class GameActivity extends Activity {
	public WebView webView;
	/**
	 * True while the web view layout is showing; it decides what a confirmed back press does.
	 */
	public boolean inWebView = false;
	/**
	 * Time of the last back press that showed the exit hint. It starts at 0, so the first such
	 * press always shows the hint.
	 */
	public long lastBackTime = 0L;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On API 21 and later the window draws its own status bar background, made transparent.
		// Older versions get a transparent view of status bar height added to the decor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else {
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View statusView = new View(this);
			int h = StatusBarUtil.statusBarHeight(this, false);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
			statusView.setBackgroundColor(Color.TRANSPARENT);
			decor.addView(statusView, params);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		// These static fields must be set before the first layout pass, because
		// FullscreenLayoutListener reads them there.
		StatusBarUtil.contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		// Top padding keeps content out from under the status bar the window now draws behind.
		StatusBarUtil.contentView.setPadding(0, StatusBarUtil.statusBarHeight(this, false), 0, 0);
		StatusBarUtil.contentView.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new FullscreenLayoutListener(this, true,
								View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
		StatusBarUtil.contentParams = StatusBarUtil.contentView.getLayoutParams();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		showGameList();
		new ShowAdView(this);
		// May schedule the process to exit; see SignatureChecker.
		SignatureChecker.checkSignature(this);
	}

	public void showGameList(){
		// Replaces whatever layout is showing, including the web view, so the list views are
		// rebuilt on every call.
		setContentView(R.layout.game_main);
		// 【普通版】原汁原味版
		TextView textView1 = findViewById(R.id.game1);
		bindGameLink(textView1,
				"【普通版】原汁原味版",
				"https://site1.example/view/index.html ");

		TextView textView2 = findViewById(R.id.game2);
		bindGameLink(textView2,
				"【人上人版】30连抽，40属性点，8个天赋位",
				"https://site2.example/release/view/index.html");

		TextView textView3 = findViewById(R.id.game3);
		bindGameLink(textView3,
				"【全天赋版】全部天赋，10天赋位,30属性",
				"http://site3.example/lifeRestart/view");

		// 【开挂版】全部天赋，大量属性点
		TextView textView4 = findViewById(R.id.game4);
		bindGameLink(textView4,
				"【开挂版】全部天赋，大量属性点",
				"http://site4.example/view/");

		TextView textView6 = findViewById(R.id.game6);
		bindGameLink(textView6,
				"【天命之子版】n连抽，可选择更多天赋",
				"https://site6.example/");

		TextView textView7 = findViewById(R.id.game7);
		bindGameLink(textView7,
				"【修仙版】大量属性点，易出好天赋，快速过一生",
				"https://site7.example:8443/lifeRestart/ ");

		inWebView = false;
	}

	public void bindGameLink(TextView textView, String linkName, String linkUrl) {
		textView.setVisibility(View.VISIBLE);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(linkName);
		UrlSpan span = new UrlSpan(linkUrl);
		// The span covers the whole label, and LinkMovementMethod is needed for the span to
		// receive clicks.
		stringBuilder.setSpan(span, 0, linkName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		textView.setText(stringBuilder);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public class UrlSpan extends ClickableSpan {
		public String url;

		public UrlSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			// Swaps in the web view layout on the same activity; the list views are discarded
			// until showGameList runs again.
			setContentView(R.layout.webview);
			webView = findViewById(R.id.web_view);
			// Sets the static context used by BrowserHelper's task, chrome client and the save
			// dialog.
			BrowserHelper.context = webView.getContext();
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			webView.getSettings().setBlockNetworkImage(false);
			webView.getSettings().setBlockNetworkLoads(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setSupportMultipleWindows(false);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
			webView.getSettings().setAppCachePath(BrowserHelper.context.getCacheDir().getAbsolutePath());
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.setOnLongClickListener(new ImageLongClickListener());
			webView.setWebChromeClient(new BrowserHelper.FileChooserChromeClient(GameActivity.this));
			// The tapped URL also serves as the home URL that whitelisted links are redirected to.
			webView.setWebViewClient(new BrowserHelper.AdBlockWebViewClient(url));
			webView.loadUrl(url);
			inWebView = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else if (System.currentTimeMillis() - lastBackTime > 3000) {
				Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
				lastBackTime = System.currentTimeMillis();
			} else {
				if(inWebView) {
					// showGameList replaces the layout first. The detached web view is then
					// destroyed and cleared, so later back presses skip the history check.
					showGameList();
					webView.destroy();
					webView = null;
				}else{
					moveTaskToBack(true);
				}
			}
			// Every back press is consumed, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only answers results from the chooser started with code 1, and only while a callback is
		// pending.
		if (requestCode != 1 || BrowserHelper.filePathCallback == null) {
			return;
		}
		Uri[] results = null;
		// On cancel, results stays null, which tells the page nothing was chosen.
		if (resultCode == RESULT_OK) {
			// Multiple picks arrive as ClipData and a single pick as the data URI. Otherwise the
			// file at photoPath is used if it exists, since a camera capture with an output extra
			// may return no data.
			ClipData clip = data == null ? null : data.getClipData();
			if (clip != null) {
				results = new Uri[clip.getItemCount()];
				for (int i = 0; i < results.length; i++) {
					results[i] = clip.getItemAt(i).getUri();
				}
			} else if (data != null && data.getData() != null) {
				results = new Uri[] { data.getData() };
			} else if (BrowserHelper.photoPath != null && new File(BrowserHelper.photoPath).exists()) {
				results = new Uri[] { Uri.fromFile(new File(BrowserHelper.photoPath)) };
			}
		}
		BrowserHelper.filePathCallback.onReceiveValue(results);
		// Cleared so the next chooser does not treat this callback as still pending.
		BrowserHelper.filePathCallback = null;
	}
}
