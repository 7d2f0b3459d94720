/*
 * Robolectric tests that drive a technician's screens end to end against the in-process `server`,
 * whose `store` tables they read to check what each screen saved, and which some tests also write
 * to directly. Each test first registers and logs in a user through the server's paths. It then
 * clicks views, answers the dialogs the screens raise, and follows each screen the app opens by
 * taking the next started Intent from the activity's shadow. That makes `next` and `started`
 * order-sensitive: each call consumes one queued Intent, so it must follow the click that started
 * it. Results are awaited with `waitFor`/`waitForText` polling, and then checked through Toast
 * text and store rows. State is shared across tests through the server's tables, the login session
 * and `KappApplication`'s static coordinates, which is why one test trims and restores the users
 * table.
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.AddOrderActivity;
import com.lorvatia.mrj.activity.AddOrderRecordActivity;
import com.lorvatia.mrj.activity.AddProjectActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.MyAttentionActivity;
import com.lorvatia.mrj.activity.MySettingActivity;
import com.lorvatia.mrj.activity.MyStoreActivity;
import com.lorvatia.mrj.activity.MyVIPActivity;
import com.lorvatia.mrj.activity.NewTechnicianActivity;
import com.lorvatia.mrj.activity.ProjectDeatilActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TechnicianTest extends AppTest {
	/**
	 * The image bytes every `pickImage` call feeds to the pick and crop steps; the settings test
	 * compares the uploaded certificate file against them byte for byte.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/** Job 27: home calendar of a technician; a booking added through AddOrderActivity shows on it. */
	@Test
	public void homeCalendarShowsBookingAddedThroughAddOrder() throws Exception {
		String uid = technician();
		// Kept as a controller, not just the activity, so the screen can later be paused and
		// resumed to make it load again.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		View home = main.get().findViewById(R.id.layout_technician);
		assertEquals(View.VISIBLE, home.getVisibility());
		// The click queues an Intent for AddOrderActivity, which `next` consumes and opens on the
		// following line.
		main.get().findViewById(R.id.btn_addOrder).performClick();
		AddOrderActivity add = next(main.get(), AddOrderActivity.class);
		Calendar day = tomorrow();
		// Both pickers use the same day, so the booking runs from 10:00 to 11:00 tomorrow.
		pickTime(add.findViewById(R.id.btn_startTime), day, 10);
		pickTime(add.findViewById(R.id.btn_stopTime), day, 11);
		((TextView) add.findViewById(R.id.et_remark)).setText("私人预约");
		add.findViewById(R.id.btn_sumit).performClick();
		// The screen finishes itself after a successful save; waiting for that makes sure the row
		// below exists.
		waitFor(add::isFinishing);
		assertEquals("成功", lastToast());
		Map<String, Object> row = server.store.find("myAppointments", "userId", uid);
		String date = ymd(day);
		// The server keeps the start time as the picked day plus the hour, formatted as
		// "yyyy-MM-dd HH:mm".
		assertEquals(date + " 10:00", row.get("startTime"));

		main.pause().resume();
		// `substring(5)` drops the four-digit year and its dash from "yyyy-MM-dd", leaving the
		// "MM-dd" label the calendar is searched by.
		String label = date.substring(5);
		// Polls until the busy cells under that day's label read exactly "20,21", the value
		// expected for the 10:00–11:00 booking saved above.
		waitFor(() -> busyCells(main.get().getWindow().getDecorView(), label).equals("20,21"));
	}

	/** Job 27: the records of own bookings, listed newest first; one deleted through its row. */
	@Test
	public void addOrderRecordsListAndDelete() throws Exception {
		String uid = technician(), day = ymd(tomorrow());
		// Runs before any booking exists for this technician.
		failedLoad("myAppointment/searchMyAppointment-validate.aspf", AddOrderRecordActivity.class, new Intent());
		// Two bookings are saved directly through the server on the same day, so the list and the
		// delete below work on server data rather than on anything the screen itself created.
		call("myAppointment/saveMyAppointment-validate.aspf", "userId", uid, "startTime", day + " 08:00", "endTime", day + " 09:00", "remark", "早班");
		call("myAppointment/saveMyAppointment-validate.aspf", "userId", uid, "startTime", day + " 12:00", "endTime", day + " 13:00", "remark", "午班");
		AddOrderActivity add = open(AddOrderActivity.class, new Intent());
		add.findViewById(R.id.btn_topRight).performClick();
		AddOrderRecordActivity records = next(add, AddOrderRecordActivity.class);
		// Each record row shows its start and end as "start - end". The wait also ensures the list
		// has loaded before a row is searched for.
		waitForText(records, day + " 08:00 - " + day + " 09:00");
		// `row` finds the "午班" text and climbs to its row, so the delete button belongs to that
		// booking and not to the other one.
		row(records, "午班", R.id.tv_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Both the Toast and the row's disappearance are awaited, because the list may redraw
		// after the Toast appears.
		waitFor(() -> "删除成功".equals(lastToast()) && !shows(records.getWindow().getDecorView(), "午班"));
		assertTrue(shows(records.getWindow().getDecorView(), "早班"));
		// Exactly one booking must remain, and the next line checks that it is the morning one.
		assertEquals(1, server.store.where("myAppointments", "userId", uid).size());
		assertEquals("早班", server.store.find("myAppointments", "userId", uid).get("remark"));
	}

	/** Job 28: my details opened from the me tab; a project added (with its image), edited and deleted. */
	@Test
	public void myDetailsProjectsAddEditDelete() throws Exception {
		String uid = technician();
		MainActivity main = meTab();
		main.findViewById(R.id.tv_name).performClick();
		// Built from the Intent MainActivity started, and kept as a controller so the detail
		// screen can be paused and resumed below to reload its project list.
		ActivityController<TechnicianDetailActivity> detail = Robolectric.buildActivity(TechnicianDetailActivity.class, started(main, TechnicianDetailActivity.class)).setup();
		waitForText(detail.get(), "我的详情");
		detail.get().findViewById(R.id.btn_add_project).performClick();
		AddProjectActivity add = next(detail.get(), AddProjectActivity.class);
		// Waiting for "补水保湿" ensures the add screen has loaded the category that the saved project
		// later carries as `secondname`.
		waitForText(add, "补水保湿");
		// The image button raises the chooser dialog that `pickImage` answers.
		add.findViewById(R.id.ib_img).performClick();
		pickImage(add);
		((TextView) add.findViewById(R.id.et_projectName)).setText("肩颈舒缓");
		((TextView) add.findViewById(R.id.et_projectContent)).setText("热敷加按摩");
		((TextView) add.findViewById(R.id.et_projectBrand)).setText("自有");
		((TextView) add.findViewById(R.id.et_projectPrice)).setText("88");
		((TextView) add.findViewById(R.id.et_projectTime)).setText("60");
		add.findViewById(R.id.btn_ok).performClick();
		waitFor(add::isFinishing);
		// `p` is the live store row, so the edit check further down reads the same map.
		Map<String, Object> p = server.store.find("projects", "uid", uid);
		assertEquals("肩颈舒缓", p.get("projectName"));
		assertEquals("补水保湿", p.get("secondname"));
		// The uploaded image is saved under an "upload/" path on the server.
		assertTrue(p.get("logoPath").toString().startsWith("upload/"));

		detail.pause().resume();
		// Price 88 is shown with a "¥" prefix once the list reloads after resume.
		waitForText(detail.get(), "¥88");
		row(detail.get(), "肩颈舒缓", R.id.layout_item).performClick();
		Intent show = started(detail.get(), ProjectDeatilActivity.class);
		// Opening a project from the detail list marks the view as modifiable, which makes the
		// top-right button open the edit screen.
		assertTrue(show.getBooleanExtra("isModify", false));
		ProjectDeatilActivity shown = open(ProjectDeatilActivity.class, show);
		waitFor(() -> !shown.dlg.isShowing()); // its project loaded: 修改 opens it
		shown.findViewById(R.id.btn_topRight).performClick();
		AddProjectActivity edit = next(shown, AddProjectActivity.class);
		waitForText(edit, "修改项目");
		((TextView) edit.findViewById(R.id.et_projectPrice)).setText("98");
		edit.findViewById(R.id.btn_ok).performClick();
		waitFor(edit::isFinishing);
		// Reads the row fetched before the edit, so this holds only if the server updated that map
		// in place.
		assertEquals("98", p.get("price"));

		detail.pause().resume();
		waitForText(detail.get(), "¥98");
		row(detail.get(), "肩颈舒缓", R.id.layout_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "删除成功".equals(lastToast()) && !shows(detail.get().getWindow().getDecorView(), "肩颈舒缓"));
		assertTrue(server.store.where("projects", "uid", uid).isEmpty());
		// Run last, on the detail screen that is still open, against its address field.
		unreadableAnswerSentOnce(detail.get(), R.id.et_addr);
	}

	/** Job 29: my settings saved (home visits, fee, hours, sex, bank, certificate image) and shown again. */
	@Test
	public void mySettingsSavedWithCertificate() throws Exception {
		String uid = technician();
		MySettingActivity set = open(MySettingActivity.class, new Intent());
		// "初级" appears once the settings screen has loaded the user's current values.
		waitForText(set, "初级");
		set.findViewById(R.id.cb_isdoor).performClick();
		((TextView) set.findViewById(R.id.et_fee)).setText("50");
		pickHour(set, R.id.btn_start, 20);
		pickHour(set, R.id.btn_stop, 8); // 早于开始: 不收, 也不留下
		pickHour(set, R.id.btn_start, 9);
		pickHour(set, R.id.btn_stop, 9); // 等于开始: 不收
		// Trace of the picks: start 20, stop 8 refused; start 9, stop 9 refused. So start shows
		// 09:00 and stop is not 09:00, meaning neither refused choice was applied.
		assertEquals("09:00", ((TextView) set.findViewById(R.id.btn_start)).getText().toString());
		assertFalse("09:00".equals(((TextView) set.findViewById(R.id.btn_stop)).getText().toString()));
		pickHour(set, R.id.btn_stop, 18);
		set.findViewById(R.id.cb_woman).performClick();
		((TextView) set.findViewById(R.id.et_cardnumber)).setText("6222000011112222");
		((TextView) set.findViewById(R.id.et_bank)).setText("工商银行");
		set.findViewById(R.id.ib_upload).performClick();
		pickImage(set);
		set.findViewById(R.id.btn_topRight).performClick();
		waitFor(set::isFinishing);
		Map<String, Object> u = server.store.find("users", "id", uid);
		// All seven fields are joined into one string, so a failure shows every value at once. "1"
		// is the ticked home-visit box and "2" the woman box chosen above.
		assertEquals("1|50|09:00|18:00|2|6222000011112222|工商银行", u.get("isCome") + "|" + u.get("fee") + "|" + u.get("startTime") + "|"
				+ u.get("endTime") + "|" + u.get("serveSex") + "|" + u.get("bankCard") + "|" + u.get("bankName"));
		String path = u.get("path").toString();
		// The server stores the file in `server.dir` under the last segment of the saved path; for
		// "upload/x.png", `lastIndexOf('/') + 1` picks "x.png".
		assertArrayEquals(PNG, Files.readAllBytes(new File(server.dir, path.substring(path.lastIndexOf('/') + 1)).toPath()));

		// A fresh settings screen proves the values come back from the server, not from the first
		// screen's fields.
		MySettingActivity again = open(MySettingActivity.class, new Intent());
		waitForText(again, "工商银行");
		assertTrue(shows(again.getWindow().getDecorView(), "18:00"));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_isdoor)).isChecked() && ((CheckBox) again.findViewById(R.id.cb_woman)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_man)).isChecked());
		again.findViewById(R.id.btn_topRight).performClick();
		waitFor(again::isFinishing);
		// Saving again without picking an image must leave the stored certificate path unchanged.
		// `u` is the same live row, re-read after the second save.
		assertEquals("a second save keeps the certificate", path, u.get("path"));
	}

	/** Job 30: a free technician with no fix finds a store that has none either and asks to join; once accepted, my store shows it: copy a project, quit. */
	@Test
	public void myStoreFindJoinCopyQuit() throws Exception {
		// `substring(7)` takes the phone's last digits to make the store's name distinct for this
		// run.
		String storePhone = newPhone(), name = "门店" + storePhone.substring(7);
		String store = register(storePhone, "2", name);
		server.store.find("users", "id", store).putAll(Map.of("lat", "", "lon", "")); // registered with no fix
		// The store gets one project priced 120, which the technician later copies.
		call("project/saveNewProject-validate.aspf", "userId", store, "projectName", "足疗" + store, "price", "120", "time", "60");
		KappApplication.latitude = 0; // no fix on the device either
		KappApplication.longitude = 0;
		String phone = newPhone(), uid = register(phone, "3", "技师" + phone.substring(7));
		login(phone);
		MainActivity main = meTab();
		List<Map<String, Object>> users = server.store.table("users"), all = new ArrayList<>(users);
		// Only store rows other than this one are removed from the live table. `all` keeps the
		// full list, and the `finally` block puts it back even if the steps in between fail, so
		// later tests see every user again.
		users.removeIf(u -> "2".equals(u.get("category")) && !store.equals(u.get("uid"))); // the list shows ten: earlier tests' stores go first
		try {
			main.findViewById(R.id.layout_my_shop).performClick();
			MyAttentionActivity stores = next(main, MyAttentionActivity.class);
			waitForText(stores, name);
			TextView join = (TextView) row(stores, name, R.id.btn_cancel_attention);
			assertEquals("申请加入", join.getText().toString());
			join.performClick();
			// The button text changes to "等待同意" once the request has been sent.
			waitFor(() -> "等待同意".equals(join.getText().toString()));
		} finally {
			users.clear();
			users.addAll(all);
		}
		assertTrue(lastToast().startsWith("已发送申请"));
		// Logs in as the store so its new-technician list can be checked for the request.
		BookingTest.relogin(this, storePhone);
		waitForText(open(NewTechnicianActivity.class, new Intent()), "技师" + phone.substring(7));

		// Status "2" accepts the technician into the store; the employee helper uses the same
		// value.
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", uid, "storeId", store, "status", "2");
		// Logs back in as the technician; a fresh `meTab` is needed because the earlier
		// MainActivity belongs to the old session.
		BookingTest.relogin(this, phone);
		main = meTab();
		main.findViewById(R.id.layout_my_shop).performClick();
		MyStoreActivity mine = next(main, MyStoreActivity.class);
		waitForText(mine, "足疗" + store);
		assertTrue(shows(mine.getWindow().getDecorView(), name));
		row(mine, "足疗" + store, R.id.layout_copy).performClick();
		waitFor(() -> "复制项目成功".equals(lastToast()));
		// The copy belongs to the technician's uid and keeps the store's price.
		assertEquals("120", server.store.find("projects", "uid", uid).get("price"));
		row(mine, "足疗" + store, R.id.layout_copy).performClick();
		// A second copy of the same project is refused because one with that name already exists.
		waitFor(() -> "您已有同名项目".equals(lastToast()));
		// Deleting the store's only project makes the next refresh return no rows.
		call("project/deleteProject-validate.aspf", "id", server.store.find("projects", "uid", store).get("id").toString());
		mine.net(); // 下拉刷新: 门店已没有项目
		waitFor(() -> "无数据".equals(lastToast()));
		// Lets the refreshed list settle before checking that the row is gone.
		idle();
		assertFalse(shows(mine.getWindow().getDecorView(), "足疗" + store));

		mine.findViewById(R.id.btn_quit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(mine::isFinishing);
		assertEquals("退出门店成功", lastToast());
		// After quitting, the account's userType is "3" again, not the employee type "1".
		assertEquals("3", server.store.find("users", "id", uid).get("userType"));
	}

	/** A store's employee (userType "1"): coupons, withdrawal, member recharge and remains are refused in the app. */
	@Test
	public void employeeTechnicianIsRefusedOwnerActions() throws Exception {
		String phone = newPhone(), uid = employee(phone);
		String customer = register(newPhone(), "1", "顾客" + phone.substring(7));
		// The customer follows the employee, so that customer appears in the employee's VIP list.
		call("user/attentionMechAndStore.aspf", "uid", customer, "merchantUserId", uid);
		login(phone);
		MainActivity main = meTab();
		refused(main.findViewById(R.id.layout_distribute_coupon_2), "您没有此权限");
		// A null next Intent shows the refused click opened no screen.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.layout_vip_manage_2).performClick();
		MyVIPActivity vip = next(main, MyVIPActivity.class);
		waitForText(vip, "顾客" + phone.substring(7));
		refused(row(vip, "顾客" + phone.substring(7), R.id.btn_remains), "您没有该权限");
		refused(row(vip, "顾客" + phone.substring(7), R.id.btn_recharge), "您没有此权限");
		assertEquals(null, shadowOf(vip).getNextStartedActivity());
		((RadioButton) main.findViewById(R.id.rb_wallet)).setChecked(true);
		idle();
		refused(main.findViewById(R.id.btn_topRight), "您没有此权限");
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** AddOrderActivity checks both times before asking; the server refuses a booking over another with its msg. */
	@Test
	public void addOrderNeedsTimesAndRefusesOverlap() throws Exception {
		String uid = technician();
		Calendar c = tomorrow();
		call("myAppointment/saveMyAppointment-validate.aspf", "userId", uid, "startTime", ymd(c) + " 10:00", "endTime", ymd(c) + " 11:00");
		AddOrderActivity add = open(AddOrderActivity.class, new Intent());
		// With neither time set, the start time is checked first; the end time is checked next,
		// once the start is set.
		add.findViewById(R.id.btn_sumit).performClick();
		assertEquals("请填写开始时间", lastToast());
		pickTime(add.findViewById(R.id.btn_startTime), c, 10);
		add.findViewById(R.id.btn_sumit).performClick();
		assertEquals("请填写结束时间", lastToast());
		pickTime(add.findViewById(R.id.btn_stopTime), c, 12);
		add.findViewById(R.id.btn_sumit).performClick();
		// 10:00–12:00 overlaps the 10:00–11:00 booking saved above, so the server refuses the new
		// one.
		waitFor(() -> "该时间段已有预约，请选择其他时间".equals(lastToast()));
		// A refused booking keeps the screen open, and the store still holds only the first
		// booking.
		assertFalse(add.isFinishing());
		assertEquals(1, server.store.where("myAppointments", "userId", uid).size());
	}

	/** An employee the store has since removed: quitting from my store shows the server's msg and stays. */
	@Test
	public void quitAfterRemovalShowsServerMsg() throws Exception {
		String phone = newPhone(), uid = employee(phone);
		login(phone);
		// Status "0" removes the employee from the store after login, so the app still shows the
		// my-store screen while the server no longer counts the user as a member.
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", uid, "storeId", server.store.find("users", "id", uid).get("storeId").toString(), "status", "0");
		MainActivity main = meTab();
		main.findViewById(R.id.layout_my_shop).performClick();
		MyStoreActivity mine = next(main, MyStoreActivity.class);
		mine.findViewById(R.id.btn_quit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "您还没有加入门店".equals(lastToast()));
		// Quitting is refused with the server's message, and the screen stays open.
		assertFalse(mine.isFinishing());
	}

	// ---- helpers ----

	/** Registers and logs in a fresh technician; returns its uid. */
	private static String technician() throws Exception {
		String phone = newPhone();
		// Category "3" registers a technician; the name reuses the phone's last digits.
		String uid = register(phone, "3", "技师" + phone.substring(7));
		login(phone);
		return uid;
	}

	/** A technician of a fresh store, joined and accepted through the server's paths; returns its uid. */
	private static String employee(String phone) throws Exception {
		// Category "2" registers the store and "3" the technician, so the store's name and the
		// employee's name share the phone's tail.
		String store = register(newPhone(), "2", "门店" + phone.substring(7)), uid = register(phone, "3", "员工" + phone.substring(7));
		// Join then audit with status "2" puts the technician into the store as an employee.
		call("userInfomation/joinStore-validate.aspf", "userId", uid, "storeId", store);
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", uid, "storeId", store, "status", "2");
		return uid;
	}

	/** The launcher with the me tab chosen. */
	private static MainActivity meTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.rb_me)).setChecked(true);
		// Lets the tab switch finish before callers look for the me tab's views.
		idle();
		return main;
	}

	private static Calendar tomorrow() {
		Calendar c = Calendar.getInstance();
		// `Calendar.add` carries over month and year ends, so the last day of a month gives the
		// first of the next.
		c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	private static String ymd(Calendar c) {
		// Formats in the default time zone, matching the day `tomorrow` computed.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** The view with the id in the list row that shows the text. */
	private static View row(Activity a, String text, int id) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue("no " + text, v != null);
		// Climbs from the view showing the text through its parents until the nearest one that
		// contains the id; that ancestor is taken as the row.
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		return v.findViewById(id);
	}

	/** Picks the PNG from the gallery in CameraUtil's dialog, then answers its crop request as a crop app would. */
	private static void pickImage(Activity a) throws Exception {
		// Index 1 is the chooser item that leads to the ACTION_PICK checked below.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Registered before the result is delivered so the activity can read the picked image
		// through its content resolver.
		shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PNG));
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		// No crop app answers under Robolectric, so the file the crop Intent names as its output
		// is written here before OK is returned.
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), PNG);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// Each pick ends once the screen reports a successful upload.
		waitFor(() -> "图片上传成功!".equals(lastToast()));
	}

	/** Chooses a whole hour in MySettingActivity's time picker dialog. */
	private static void pickHour(Activity a, int button, int hour) {
		a.findViewById(button).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// `updateTime` moves the picker to the whole hour; the positive button then hands that
		// time to the screen's listener.
		d.updateTime(hour, 0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Clicks and checks that exactly one Toast with the msg came instead of the action. */
	private static void refused(View button, String msg) {
		// Counting Toasts before and after proves the click raised exactly one, not that an
		// earlier one happened to match the message.
		int n = ShadowToast.shownToastCount();
		button.performClick();
		assertEquals(n + 1, ShadowToast.shownToastCount());
		assertEquals(msg, lastToast());
	}

	/** Opens the screen the activity has just started, checking it is the expected one. */
	private static <T extends Activity> T next(Activity a, Class<T> type) {
		return open(type, started(a, type));
	}

	private static Intent started(Activity a, Class<?> type) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// A missing Intent is compared as null, so the assertion fails with the expected class
		// name instead of a NullPointerException.
		assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** Chooses a day and hour in a DateTimeButton's own picker dialog. */
	private static void pickTime(View button, Calendar day, int hour) {
		button.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.DatePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		TimePicker t = d.findViewById(R.id.TimePicker);
		// `setHour` takes 0–23, so 10 means 10:00 regardless of the picker's 12- or 24-hour
		// display.
		t.setHour(hour);
		t.setMinute(0);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the button's listener update its text before the caller goes on.
		idle();
	}
}
