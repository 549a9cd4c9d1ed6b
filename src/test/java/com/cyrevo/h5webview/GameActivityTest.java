/*
 * Robolectric tests for GameActivity, the launcher screen that lists games as link spans and opens
 * the chosen one in a WebView. launch and openGame are shared helpers that BrowserHelperTest and
 * StartExample also use. launch resets StatusBarUtil.lastHeight first, because that static field
 * is not tied to any one activity and a later test reads it. The tests cover the list and window
 * setup, status-bar layout, the file chooser round trip, back-key handling, and the delayed task
 * posted when the signature differs.
 */
package com.cyrevo.h5webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import app.web.BrowserHelper;
import app.web.StatusBarUtil;

import com.cyrevo.rsmnq.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * Ids of the six game TextViews in display order; the name check in startShowsTheGameList
	 * depends on this order.
	 */
	static final int[] GAMES = { R.id.game1, R.id.game2, R.id.game3, R.id.game4, R.id.game6, R.id.game7 };

	public static GameActivity launch() {
		StatusBarUtil.lastHeight = 0;
		// The package's launcher intent, so the activity starts the way the home screen would
		// start it.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyrevo.rsmnq");
		// setup runs create, start, resume and visible, so views and the first layout exist when
		// it returns.
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	static GameActivity.UrlSpan span(Activity activity, int id) {
		Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
		// Each game TextView is expected to carry a UrlSpan, and the first one found is used.
		return text.getSpans(0, text.length(), GameActivity.UrlSpan.class)[0];
	}

	/** Taps the link of game2, as LinkMovementMethod does, and returns the WebView it opens. */
	public static WebView openGame(GameActivity activity) {
		span(activity, R.id.game2).onClick(activity.findViewById(R.id.game2));
		// Read after the click, by which point the WebView has loaded the game's URL.
		return activity.webView;
	}

	@Test
	public void startShowsTheGameList() {
		GameActivity activity = launch();
		String[] names = new String[GAMES.length];
		for (int i = 0; i < GAMES.length; i++) {
			names[i] = ((TextView) activity.findViewById(GAMES[i])).getText().toString();
			// Only the scheme prefix is checked here; game2's full URL is checked below.
			assertTrue(span(activity, GAMES[i]).url.startsWith("http"));
		}
		assertArrayEquals(new String[] {
				"【普通版】原汁原味版",
				"【人上人版】30连抽，40属性点，8个天赋位",
				"【全天赋版】全部天赋，10天赋位,30属性",
				"【开挂版】全部天赋，大量属性点",
				"【天命之子版】n连抽，可选择更多天赋",
				"【修仙版】大量属性点，易出好天赋，快速过一生" }, names);
		assertEquals("https://site2.example/release/view/index.html", span(activity, R.id.game2).url);
		// The window starts with a transparent status bar, keeps the screen on, and shows the list
		// rather than a WebView.
		assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(activity.inWebView);
	}

	@Test
	public void tappingALinkOpensItsGame() {
		WebView webView = openGame(launch());
		assertEquals("https://site2.example/release/view/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		BrowserHelper.AdBlockWebViewClient client = (BrowserHelper.AdBlockWebViewClient) shadowOf(webView).getWebViewClient();
		// homeUrl matches the opened game, and it is where filtered URLs send the WebView back to.
		assertEquals("https://site2.example/release/view/index.html", client.homeUrl);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof BrowserHelper.FileChooserChromeClient);
	}

	@Test
	public void layoutFollowsTheVisibleFrameAndKeepsTheSystemUiFlags() {
		GameActivity activity = launch();
		// bar is the platform dimension; the root content is expected to be padded by it and sized
		// to the visible frame plus the bar.
		int bar = StatusBarUtil.statusBarHeight(activity, false);
		assertTrue(bar > 0);
		assertEquals(bar, StatusBarUtil.contentView.getPaddingTop());
		Rect frame = new Rect();
		StatusBarUtil.contentView.getWindowVisibleDisplayFrame(frame);
		// For example, a visible frame 100 px tall with a 24 px bar gives 124 for both the params
		// height and lastHeight.
		assertEquals(frame.height() + bar, StatusBarUtil.contentParams.height);
		assertEquals(frame.height() + bar, StatusBarUtil.lastHeight);

		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(0);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Clearing the UI flags, going fullscreen and firing a global layout makes the listener
		// run again, and the height is now the frame alone, with no bar added.
		StatusBarUtil.contentView.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(frame.height(), StatusBarUtil.contentParams.height);
		// The listener puts the layout-fullscreen and light-status-bar flags back after they were
		// cleared above.
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
				decor.getSystemUiVisibility());
	}

	@Test
	public void fileChooserHandsTheResultToThePage() {
		GameActivity activity = launch();
		openGame(activity);
		final Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				got[0] = value;
			}
		};
		// Even with null params, the client starts request code 1 as a chooser that wraps an image
		// PICK intent.
		shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri a = Uri.parse("content://media/images/1");
		Uri b = Uri.parse("content://media/images/2");
		Intent data = new Intent();
		// Two URIs in ClipData model a multi-select result, and both reach the page in order.
		ClipData clip = ClipData.newRawUri("", a);
		clip.addItem(new ClipData.Item(b));
		data.setClipData(clip);
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, data);
		assertArrayEquals(new Uri[] { a, b }, got[0]);
		// The static callback is emptied once a result has been delivered.
		assertNull(BrowserHelper.filePathCallback);

		// got is preset to a non-null array, so the null check below proves that cancelling
		// delivered null and not nothing at all.
		got[0] = new Uri[0];
		shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, null);
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertNull(got[0]);
	}

	@Test
	public void backKeyGoesBackThenAsksThenLeaves() {
		GameActivity activity = launch();
		WebView webView = openGame(activity);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, back steps the WebView back and shows no toast.
		shadowOf(webView).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowToast.getLatestToast());

		// Without history, the first back shows the press-again toast and stays in the WebView; a
		// quick second one returns to the game list.
		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.inWebView);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.inWebView);
		assertNotNull(activity.findViewById(R.id.game1));

		// Backdating lastBackTime by 3001 ms makes the earlier press too old to count, so the next
		// press only re-arms the check and the one after moves the task to the back.
		activity.lastBackTime = System.currentTimeMillis() - 3001;
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void aForeignSignatureSchedulesTheExit() {
		launch();
		// With the package's own signature, no delayed task is pending on the main looper after
		// launch.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		// Replacing the package's signatures makes the next launch see a different signer, and
		// then a task with a positive delay is posted.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.cyrevo.rsmnq").signatures = new Signature[] { new Signature("0102") };
		launch();
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
	}
}
