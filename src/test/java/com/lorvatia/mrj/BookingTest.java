/*
 * Exercises booking, paying and the orders tab end to end. Each test seeds users, store
 * membership, projects, recharges and orders straight on the server replacement through the static
 * helpers at the bottom. It then logs in through the real login screen and drives
 * OrderPayActivity, LookOrderActivity, CommentActivity and MainActivity's orders tab. Results are
 * checked both on screen, through toasts and found texts, and in server.store rows such as assets,
 * orders and comments.
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.CommentActivity;
import com.lorvatia.mrj.activity.LookOrderActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.OrderPayActivity;
import com.lorvatia.mrj.bean.OrderBean;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.pay.OnlinePay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 (book and pay) and 15 (my orders). */
public class BookingTest extends AppTest {

	/**
	 * Pays twice from card balance: the 200 recharged at the store also covers the store's
	 * employed technician, and after two bookings of 80 the balance is 40.
	 */
	@Test
	public void bookedByBalanceShowsInOrdersTab() throws Exception {
		String store = register(newPhone(), "2", "丽人店"), tech = register(newPhone(), "3", "王技师"), phone = newPhone(),
				me = register(phone, "1", "顾客");
		employ(store, tech); // 门店的技师: 付该店卡上的余额
		JSONObject p = project(tech, "补水护理", "80");
		// A money-only recharge: no project and zero tickets.
		charge(me, store, "200", null, 0);
		login(phone);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		for (int days = 1; days <= 2; days++) { // 第二次预约时预约页已有数据
			// Main is paused while the pay screen is in front and resumed after it finishes, as
			// when returning from OrderPayActivity.
			c.pause();
			OrderPayActivity pay = open(OrderPayActivity.class, payIntent(tech, p));
			// The expected balance is 280 - 80 * days: 200 before the first booking and 120 before
			// the second, so the second pass also proves the first payment was deducted.
			waitForText(pay, "余额: ¥" + (280 - 80 * days));
			pickTime(pay, days, 10);
			pay.findViewById(R.id.btn_pay).performClick();
			waitFor(pay::isFinishing);
			assertEquals("预约成功", lastToast());
			c.resume();
			main.findViewById(R.id.rb_order).performClick();
			// The orders tab must list the booking by date and hour, e.g. tomorrow's date followed
			// by " 10:00".
			waitForText(main, day(days) + " 10:00");
		}
		assertTrue(shows(root(main), "补水护理") && shows(root(main), "取消预约"));
		assertEquals(40.0, (double) server.store.where("assets", "uid", me).get(0).get("surplusMoney"), 0.001);
	}

	/**
	 * Checks each refusal of the pay screen, and that an unpaid online payment leaves an order row
	 * with st "0" while the screen stays open.
	 */
	@Test
	public void bookingRefusalsAndUnpaidOnlinePayment() throws Exception {
		String tech = register(newPhone(), "3", "李技师"), other = register(newPhone(), "1", "甲"), phone = newPhone(),
				me = register(phone, "1", "乙");
		JSONObject p = project(tech, "美白护理", "80");
		// The other customer gets balance at the technician so its setup order is paid; the
		// logged-in customer gets none, which later leads to the insufficient-balance toast.
		charge(other, tech, "100", null, 0);
		order(other, tech, p, day(1) + " 10:00");
		login(phone);
		OrderPayActivity pay = open(OrderPayActivity.class, payIntent(tech, p));
		pay.findViewById(R.id.btn_pay).performClick();
		assertEquals("请选择预约时间", lastToast());
		int toasts = ShadowToast.shownToastCount();
		pickTime(pay, -1, 10); // 已过的时间: 只提示一次
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("选中的时间不合法！", lastToast());

		pay.findViewById(R.id.btn_lookOrder).performClick(); // 已约时间: 明天 10:00-11:00 占两格
		Intent look = started(pay, LookOrderActivity.class);
		assertEquals(tech, look.getStringExtra("id"));
		LookOrderActivity lookOrder = open(LookOrderActivity.class, look);
		waitForText(lookOrder, day(1).substring(5));
		ViewGroup cells = ((View) exact(root(lookOrder), day(1).substring(5)).getParent()).findViewById(R.id.lv_content);
		int busy = lookOrder.getResources().getColor(R.color.bluefont);
		// Cells are half-hour slots from midnight, so index 20 is 10:00 and 21 is 10:30; the
		// 60-minute booking at 10:00 must colour exactly those two, while 19 and 22 stay free.
		for (int i = 19; i < 23; i++) assertEquals(i == 20 || i == 21, busy == ((ColorDrawable) cells.getChildAt(i).getBackground()).getColor());

		pickTime(pay, 1, 10);
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> "该时间段已有预约，请选择其他时间".equals(lastToast()));
		pickTime(pay, 1, 14);
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> "余额不足，请选择其他支付方式".equals(lastToast()));
		// Neither refused attempt created an order: only the setup booking exists for this
		// technician.
		assertEquals(1, server.store.where("orders", "mechid", tech).size());

		OnlinePay.setPaidForTest(false); // 在线支付: 订单生成但未支付
		((RadioButton) pay.findViewById(R.id.rb_online)).setChecked(true);
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> "订单未支付".equals(lastToast()));
		// The customer's only order is the online one; it must still be unpaid, and the screen
		// must name its id.
		Map<String, Object> o = server.store.where("orders", "userId", me).get(0);
		assertEquals("0", o.get("st"));
		waitForText(pay, "订单" + o.get("id") + "未支付");
		assertFalse(pay.findViewById(R.id.btn_pay).isEnabled());
		assertFalse(pay.isFinishing());
	}

	/**
	 * Covers cancelling, a cancel refused because the server already removed the order, and
	 * commenting once on an order whose time has passed.
	 */
	@Test
	public void ordersTabCancelsAndCommentsOnceAfterService() throws Exception {
		String tech = register(newPhone(), "3", "钱技师"), phone = newPhone(), me = register(phone, "1", "顾客");
		charge(me, tech, "300", null, 0);
		String gone = order(me, tech, project(tech, "刮痧", "50"), day(2) + " 11:00");
		String later = order(me, tech, project(tech, "美甲", "80"), day(1) + " 11:00");
		// Balance after the three setup orders: 300 - 50 - 80 - 100 = 70.
		String done = order(me, tech, project(tech, "精油按摩", "100"), day(-1) + " 10:00");
		login(phone);
		// Commenting on tomorrow's order is refused even before the orders tab is opened.
		comment(new Intent().putExtra("order", orderBean(me, later)), 3, "服务完成后才能评价");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.rb_order).performClick();
		waitForText(main, "精油按摩");
		call("appointmentDetail/removeAppointment.aspf", "orderid", gone); // meanwhile, on another phone

		// exact returns the first matching button in view-tree order; the wait below requires it
		// to belong to the 美甲 order.
		exact(root(main), "取消预约").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "-1".equals(server.store.find("orders", "id", later).get("st")));
		waitFor(() -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您支付的金额将于3个工作日内退还"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		idle();
		assertFalse(shows(root(main), "美甲"));
		// 70 plus the 50 of the order removed on the server plus the 80 just cancelled gives 200.
		assertEquals(200.0, (double) server.store.where("assets", "uid", me).get(0).get("surplusMoney"), 0.001);
		exact(root(main), "取消预约").performClick(); // 刮痧, cancelled already
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "该预约不能取消".equals(lastToast()));
		assertTrue(shows(root(main), "刮痧"));

		// 去评价 must start CommentActivity for a result with request code 1000; that intent is
		// reused for every comment attempt below.
		exact(root(main), "去评价").performClick();
		ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1000, r.requestCode);
		comment(r.intent, 0, "星级评价不能为空，至少1星");
		CommentActivity comment = comment(r.intent, 5, null);
		assertEquals("3", server.store.find("orders", "id", done).get("st"));
		c.pause();
		// The result reaches the tab between pause and resume, as on returning from the comment
		// screen, after which the row must read 已完成.
		shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(comment).getResultIntent());
		c.resume();
		waitForText(main, "已完成");
		// A second rating is refused, and the server keeps a single comment row.
		comment(r.intent, 4, "您已评价过该订单");
		assertEquals(1, server.store.where("comments", "orderId", done).size());
	}

	/**
	 * Logs in as customer, store and technician in turn: each sees the same order, the customer
	 * with the technician's name and a cancel button, the store with both names, the technician
	 * with the customer's name but not its own.
	 */
	@Test
	public void ordersListFollowsRole() throws Exception {
		String sp = newPhone(), tp = newPhone(), cp = newPhone();
		String store = register(sp, "2", "丽人店"), tech = register(tp, "3", "周技师"), me = register(cp, "1", "吴顾客");
		employ(store, tech);
		charge(me, tech, "100", null, 0);
		order(me, tech, project(tech, "补水保湿", "90"), day(1) + " 16:00");
		// Each row holds a login phone, a text that must show, and a second text that must show
		// or, when null, marks that the technician's name must not.
		String[][] roles = { { cp, "周技师", "取消预约" }, { sp, "吴顾客", "周技师" }, { tp, "吴顾客", null } };
		for (String[] r : roles) {
			relogin(this, r[0]);
			MainActivity main = open(MainActivity.class, null);
			main.findViewById(R.id.rb_order).performClick();
			waitForText(main, "补水保湿");
			View screen = root(main);
			assertTrue(r[0], shows(screen, r[1]));
			if (r[2] != null) assertTrue(r[0], shows(screen, r[2]));
			else assertFalse(shows(screen, "周技师"));
		}
	}

	/** rates an order on CommentActivity and submits: refused with the toast, or done when toast is null */
	private static CommentActivity comment(Intent i, int stars, String toast) {
		CommentActivity comment = open(CommentActivity.class, i);
		((RatingBar) comment.findViewById(R.id.rab_evaluate)).setRating(stars);
		comment.findViewById(R.id.btn_ok).performClick();
		// With toast null the wait ends when the screen finishes after success; otherwise it ends
		// when the latest toast equals toast.
		waitFor(() -> toast == null ? comment.isFinishing() : toast.equals(lastToast()));
		return comment;
	}

	/** a member's recharge at a store or technician: money and n tickets of a project */
	static void charge(String me, String merchant, String money, JSONObject p, int n) throws Exception {
		// A money-only recharge sends an empty projectId and projectAmount "0"; the credit runs
		// until 30 days from today.
		call("userassets/chargeForUser-validate.aspf", "userId", me, "merchantUserId", merchant, "amount", money, "projectId",
				p == null ? "" : p.getString("id"), "projectAmount", n + "", "overTime", day(30));
	}

	/** the technician joins the store */
	static void employ(String store, String tech) throws Exception {
		// The join request comes first, then the store's audit call with status "2".
		call("userInfomation/joinStore-validate.aspf", "userId", tech, "storeId", store);
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", tech, "storeId", store, "status", "2");
	}

	/** logs out as the me tab does (clears the saved user name) and logs in as another user */
	static void relogin(AppTest t, String phone) {
		// resetApp clears the static user fields so the previous user's data does not carry into
		// the new login.
		t.resetApp();
		// An empty saved user name mirrors the me tab's logout before logging in again.
		RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences_key", 0).edit().putString("userName", "").commit();
		login(phone);
	}

	/** a paid booking made on the server directly (setup) */
	static String order(String user, String tech, JSONObject p, String start) throws Exception {
		// Payment is taken from the user's balance on the server; the returned orderId is what
		// later calls and store lookups use.
		return call("alipay/createOrder.aspf", "userId", user, "mechanicId", tech, "projectIds", p.getString("id"), "startTime", start,
				"payType", "balance").getString("orderId");
	}

	/** an order as the orders list hands it to CommentActivity */
	static OrderBean orderBean(String user, String id) throws Exception {
		// Scans the user's appointment list for the order with this id and converts that JSON row
		// with Gson; an unknown id fails the test.
		JSONArray l = call("appointmentDetail/searchUserAppointmentDetail.aspf", "uid", user).getJSONArray("userppointment");
		for (int i = 0; i < l.length(); i++)
			if (l.getJSONObject(i).getString("orderId").equals(id)) return new Gson().fromJson(l.getJSONObject(i).toString(), OrderBean.class);
		throw new AssertionError("no order " + id);
	}

	/** the intent the screen started, checked to open the given screen */
	static Intent started(Activity from, Class<?> to) {
		// Takes the next intent the screen started and fails unless it targets the given class.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), i.getComponent().getClassName());
		return i;
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** the visible TextView (or button) showing exactly the text */
	static TextView exact(View v, String text) {
		// An invisible view hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) return null;
		// Matches equal text, unlike AppTest.find, which accepts any text containing it.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		// Children are searched depth first in order, and the first match wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = exact(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	/** a store's or technician's project (setup), 60 minutes */
	static JSONObject project(String owner, String name, String price) throws Exception {
		// time "60" makes every project one hour long, so a booking fills two half-hour calendar
		// cells.
		return call("project/saveNewProject-validate.aspf", "userId", owner, "projectName", name, "price", price, "time", "60",
				"produectTypeId", "1", "produectTypeSecondId", "11").getJSONObject("info");
	}

	/** OrderPayActivity's intent as TechnicianDetailActivity.next() builds it */
	static Intent payIntent(String tech, JSONObject p) throws Exception {
		Gson gson = new Gson();
		ShopOrTechnician bean = gson.fromJson(call("userInfomation/searchMyInfomation-validate.aspf", "userId", tech)
				.getJSONObject("info").toString(), ShopOrTechnician.class);
		ArrayList<ProjectBean> list = new ArrayList<>();
		list.add(gson.fromJson(p.toString(), ProjectBean.class));
		// The bean's projectId is set from its id before the list goes into the intent.
		list.get(0).setProjectId(list.get(0).getId());
		return new Intent().putExtra("shopOrTechnician", bean).putExtra("projectBeans", list);
	}

	/** chooses a time with the screen's DateTimeButton dialog: days from today at hour:00 */
	static void pickTime(Activity a, int days, int hour) {
		a.findViewById(R.id.btn_time).performClick();
		// The click opens the DateTimeButton dialog, taken here as the latest dialog shown.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Negative days give a past date, as used for the invalid-time check.
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) d.findViewById(R.id.DatePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		TimePicker t = d.findViewById(R.id.TimePicker);
		t.setHour(hour);
		t.setMinute(0);
		// The positive button applies the choice; idle lets any toast or request it triggers
		// finish.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** yyyy-MM-dd, days from today */
	static String day(int days) {
		// Counts from the default clock and time zone, so day(1) is tomorrow; its substring(5) is
		// the MM-dd label of a calendar row.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
