package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.fragment.HomeFragment;
import com.lorvatia.mrj.fragment.MyCenterFragment;
import com.lorvatia.mrj.fragment.MyOrderFragment;
import com.lorvatia.mrj.fragment.WalletFragment;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.meirongjie.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mrjserver.MrjServer;
import mrjserver.Route;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the server replacement once, points the app at it, and drives screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static MrjServer server;
	/**
	 * Seeding from the clock spreads phone numbers across runs; newPhone adds one for each user,
	 * so no two users in a run share a number.
	 */
	private static int phones = (int) (System.nanoTime() % 1000000);
	protected static final String PASSWORD = "123456";

	@BeforeClass
	public static void startServer() throws Exception {
		// Every subclass runs this @BeforeClass, but the null check keeps one server for the whole
		// JVM.
		if (server == null) {
			// Port 0 takes any free port. The property must be set before the first screen sends a
			// request.
			server = MrjServer.start(0);
			System.setProperty("mrj.server", server.url());
		}
	}

	/** The app keeps its logged-in user and screen flags in static fields: start each test logged out. */
	@Before
	public void resetApp() {
		BaseActivity.user = null;
		KappApplication.getInstance().setUserBean(null);
		MyCenterFragment.user = null;
		MyCenterFragment.isReLoadUser = true;
		WalletFragment.user = null;
		WalletFragment.isReLoadUser = true;
		WalletFragment.isFirst = true;
		WalletFragment.refresh = false;
		MyOrderFragment.user = null;
		MyOrderFragment.isReLoadUser = true;
		MyOrderFragment.isFirst = true;
		MyOrderFragment.okPosition = -1;
		MainActivity.doOnResume = false;
		MainActivity.flag = 0;
		HomeFragment.imageUrlList.clear();
		HomeFragment.imgUrl = null;
	}

	/** A late answer must not land in the next test: wait until no request of HttpUtils or UpdateTask is running. */
	@After
	public void settle() {
		waitFor(() -> {
			// Busy is checked before and after idling, because delivering one answer can start
			// another request. Only two idle checks in a row count as settled.
			boolean busy = busy();
			shadowOf(Looper.getMainLooper()).idle();
			return !busy && !busy();
		});
	}

	private static boolean busy() {
		// Scans every thread's stack. matches() needs the whole class name, so the trailing ".*"
		// also catches inner classes of HttpUtils and AsyncTask.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(f -> f.getClassName().matches("com\\.lidroid\\.xutils\\.HttpUtils.*|android\\.os\\.AsyncTask.*"));
	}

	protected static String newPhone() {
		// Gives 11 digits: "139" plus 8 digits wrapped by the modulo. For example, phones 42
		// becomes 43, giving "13900000043".
		return "139" + String.format("%08d", ++phones % 100000000);
	}

	/** Calls the server replacement directly (test setup only) and returns its "data" object. */
	protected static JSONObject call(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// kv alternates key and value, and an odd length throws. Only values are URL-encoded.
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
		// Sending a body makes this a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(res);
		}
		JSONObject json = new JSONObject(res.toString("UTF-8"));
		// Only status "10001" counts as success; anything else fails the test with the server's
		// msg.
		if (!json.getString("status").equals("10001")) {
			throw new AssertionError(path + ": " + json.getString("msg"));
		}
		// Null when the answer has no "data" object.
		return json.optJSONObject("data");
	}

	/** Registers a user of a category ("1" customer, "2" store, "3" technician) on the server; returns its uid. */
	protected static String register(String phone, String category, String name) throws Exception {
		// A code must be requested first, because registration reads it back through smsCode.
		call("user/getValidCode.aspf", "username", phone, "type", "1");
		// Stores the MD5 of PASSWORD; login types the plain PASSWORD.
		return call("user/registerUser.aspf", "username", phone, "password", Tools.getMD5(PASSWORD), "validCode", smsCode(phone),
				"category", category, "name", name, "address", name + "路1号", "lon", "121.47", "lat", "31.23")
				.getJSONObject("userinfo").getString("uid");
	}

	/** Runs body while the server answers path (as "user/login.aspf") with HTTP 500, as when a request fails. */
	protected static void failing(String path, Runnable body) {
		answering(path, q -> {
			throw new IllegalStateException("down");
		}, body);
	}

	/** Runs body while route answers path. */
	protected static void answering(String path, Route route, Runnable body) {
		// route returns the previous handler. The finally block puts it back even when body fails,
		// so later tests see the normal answer.
		Route old = server.route("/" + path, route);
		try {
			body.run();
		} finally {
			server.route("/" + path, old);
		}
	}

	/** Opens a screen while its first request fails: its progress dialog must not stay over it. */
	protected static void failedLoad(String path, Class<? extends BaseActivity> type, Intent intent) {
		failing(path, () -> {
			BaseActivity screen = open(type, intent);
			waitFor(() -> !screen.dlg.isShowing());
		});
	}

	/** The list's refresh, as a finger pulling it down (PULL_FROM_START) or up (PULL_FROM_END) starts it. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static void pull(PullToRefreshBase list, PullToRefreshBase.Mode from) {
		try {
			// Private library fields, reached by name. The mode is set before the listener is
			// called so the refresh sees which way it was pulled.
			Field mode = PullToRefreshBase.class.getDeclaredField("mCurrentMode"), listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
			mode.setAccessible(true);
			listener.setAccessible(true);
			mode.set(list, from);
			((PullToRefreshBase.OnRefreshListener) listener.get(list)).onRefresh(list);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The last SMS code the server sent to phone. */
	protected static String smsCode(String phone) {
		List<Map<String, Object>> codes = server.store.where("smsCodes", "phone", phone);
		// With no code for phone, get(-1) throws.
		return codes.get(codes.size() - 1).get("code").toString();
	}

	/** Logs in through the app's own login screen. */
	protected static void login(String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_phoneNumber)).setText(phone);
		((TextView) login.findViewById(R.id.et_pwd)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		T activity = c.setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive from background threads). */
	protected static void waitFor(Callable<Boolean> condition) {
		// Gives up after 8 seconds. The 10 ms sleep lets background threads deliver.
		long end = System.currentTimeMillis() + 8000;
		try {
			while (!condition.call()) {
				// An AssertionError is not an Exception, so a timeout passes the catch below
				// unwrapped.
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets requests in flight come back. */
	protected static void idle() {
		// Roughly 300 ms of idling at least, with no condition to end it early.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the view tree shows the text. */
	protected static void waitForText(Activity activity, String text) {
		waitFor(() -> shows(activity.getWindow().getDecorView(), text));
	}

	protected static boolean shows(View v, String text) {
		return find(v, text) != null;
	}

	/** The shown text view whose text contains text, or null. */
	protected static View find(View v, String text) {
		// A hidden view hides its whole subtree, even children marked VISIBLE.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The booked (blue) half-hour cells of the calendar table row labelled label, as "20,21". */
	protected static String busyCells(View root, String label) {
		ViewGroup table = (ViewGroup) root.findViewById(R.id.lv_table);
		int blue = root.getResources().getColor(R.color.bluefont);
		String busy = "";
		for (int i = 0; i < table.getChildCount(); i++) {
			if (((TextView) table.getChildAt(i).findViewById(R.id.tv_left)).getText().toString().equals(label)) {
				ViewGroup cells = (ViewGroup) table.getChildAt(i).findViewById(R.id.lv_content);
				for (int j = 0; j < cells.getChildCount(); j++) {
					// Throws if a cell's background is not a ColorDrawable.
					if (((ColorDrawable) cells.getChildAt(j).getBackground()).getColor() == blue) {
						// Cell j starts j half-hours after midnight, so "20,21" means 10:00 to
						// 11:00.
						busy += (busy.isEmpty() ? "" : ",") + j;
					}
				}
			}
		}
		return busy;
	}

	/** Changes a name or address field of the own details screen while the server answers with a page the app can't read: it is sent once. */
	protected static void unreadableAnswerSentOnce(Activity details, int field) {
		// An array, so the lambda can count.
		int[] sent = { 0 };
		answering("user/updateUser.aspf", q -> {
			sent[0]++;
			return "<p>维护中</p>";
		}, () -> {
			TextView text = details.findViewById(field);
			// The edit is made between gaining and losing focus, as a user would make it. The test
			// relies on losing focus to send it.
			text.requestFocus();
			text.setText(text.getText() + "新");
			text.clearFocus();
			waitFor(() -> sent[0] > 0);
			// Gives a repeated send time to arrive before counting.
			idle();
		});
		assertEquals(1, sent[0]);
	}

	/** The rows a pull-to-refresh list shows, its loading header and footer left out. */
	protected static int rows(PullToRefreshListView list) {
		ListView l = list.getRefreshableView();
		// For example, 5 entries with one header and one footer give 3 rows.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
