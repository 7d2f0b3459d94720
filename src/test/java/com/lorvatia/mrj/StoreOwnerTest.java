/*
 * Robolectric tests of a logged-in store owner's work: the home booking calendar, editing the
 * store with its photos and projects, technicians and join requests, members, groups, recharges
 * and coupons, and which controls each role sees. Each test registers its own owner through
 * owner() and seeds data with call(). Screens are reached from the 我的 tab via meTab() or directly
 * with open(), then chained with next(), which builds each started activity from its intent.
 * Checks read screen text and stored rows through row(table, field, value).
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.*;
import com.lorvatia.mrj.tools.Tools;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mrjserver.Fail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 20-25: a logged-in store owner's screens. */
public class StoreOwnerTest extends AppTest {

	/** logs in a new store owner; returns its uid */
	private static String owner() throws Exception {
		// The shop name ends in the phone's digits from index 7, so each owner's name differs.
		String phone = newPhone(), uid = register(phone, "2", "店" + phone.substring(7));
		login(phone);
		return uid;
	}

	/**
	 * Only sends the request; accept() is separate so tests can leave requests pending for
	 * NewTechnicianActivity.
	 */
	private static void join(String tech, String store) throws Exception {
		call("userInfomation/joinStore-validate.aspf", "userId", tech, "storeId", store);
	}

	private static void accept(String tech, String store) throws Exception {
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", tech, "storeId", store, "status", "2");
	}

	/** a customer who follows the merchant, so is its member; returns its uid */
	private static String member(String merchant, String phone, String name) throws Exception {
		String uid = register(phone, "1", name);
		call("user/attentionMechAndStore.aspf", "uid", uid, "merchantUserId", merchant);
		return uid;
	}

	/**
	 * Always named "面部补水", the name the picker and remains tests look for.
	 */
	private static void project(String uid) throws Exception {
		call("project/saveNewProject-validate.aspf", "userId", uid, "projectName", "面部补水", "price", "100", "time", "60");
	}

	/** {store, its technician, customer, technician's project} */
	private static String[] storeWithTechnician(String storePhone, String n) throws Exception {
		// The 500 charged to the customer at the store lets book() pay with "balance"; the array
		// order (store, technician, customer, project) is what book() indexes.
		String store = register(storePhone, "2", "店" + n), tech = register(newPhone(), "3", "技师" + n), cust = register(newPhone(), "1", "客" + n);
		join(tech, store);
		accept(tech, store);
		String pid = call("project/saveNewProject-validate.aspf", "userId", tech, "projectName", "精油推背", "price", "80", "time", "60")
				.getJSONObject("info").getString("id");
		call("userassets/chargeForUser-validate.aspf", "userId", cust, "merchantUserId", store, "amount", "500");
		String[] ids = { store, tech, cust, pid };
		book(ids, "10:00");
		return ids;
	}

	/** a paid booking tomorrow at time, one hour */
	private static void book(String[] ids, String time) throws Exception {
		call("alipay/createOrder.aspf", "userId", ids[2], "mechanicId", ids[1], "storeId", ids[0], "projectIds", ids[3], "startTime",
				Tools.getDay(1) + " " + time, "payType", "balance");
	}

	/**
	 * Checking rb_me switches MainActivity to its 我的 tab; idle() lets that tab load.
	 */
	private static MainActivity me(MainActivity main) {
		((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_me);
		idle();
		return main;
	}

	private static MainActivity meTab() {
		return me(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** opens the screen that from started last, checking its class */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Builds and sets up the started activity from its own intent and returns the controller,
		// so a test can later pause and resume that screen.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
		idle();
		return c;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	private static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static boolean showing(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	/** the list row (or grid cell) showing text */
	private static View row(Activity a, String text) {
		// Waits for the text, then climbs from the view showing it until the parent is an
		// AdapterView, so the text must sit inside a list or grid.
		waitForText(a, text);
		View v = find(a.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static Map<String, Object> row(String table, String field, Object value) {
		// The stored map of a matching row; tests use null to mean no such row.
		return server.store.find(table, field, value);
	}

	/** types into a field of the dialog shown last */
	private static void type(int field, String text) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
	}

	/** clicks a button of the dialog shown last */
	private static void dialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** the camera chooser, a photo and its crop, as CameraUtil asks for them */
	private static void photo(Activity a) throws Exception {
		// Picks the chooser's first item, then answers two requests in turn, the shot and then its
		// crop: three bytes go to each EXTRA_OUTPUT path before RESULT_OK returns, and the second
		// request appears only after the first result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		for (int i = 0; i < 2; i++) {
			Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
			Files.write(Paths.get(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), new byte[] { 1, 2, 3 });
			shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		}
	}

	/** picks a project on the SelectProjectActivity that from started, and hands the choice back */
	private static void pickProject(Activity from, String name) {
		// The picker runs as a real activity on the caller's intent; its result code and intent go
		// back through the same request.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		SelectProjectActivity pick = Robolectric.buildActivity(SelectProjectActivity.class, i).setup().get();
		click(row(pick, name), R.id.layout_item);
		shadowOf(from).receiveResult(i, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
	}

	/** a finger pulling down and letting go */
	private static void pull(View v) {
		// All five events share one time and x = 10; y goes 10, 40, 50, 900 and lifts at 900, a
		// drop of 890 px.
		long t = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_MOVE, 900 },
				{ MotionEvent.ACTION_UP, 900 } };
		for (int[] e : moves) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
	}

	@Test
	public void homeShowsTheSelectedDaysBookingsAfterRefreshAndResume() throws Exception {
		String phone = newPhone(), tech = "技师" + phone.substring(7);
		// storeWithTechnician books tomorrow at 10:00 for one hour, so today shows no busy cells.
		String[] ids = storeWithTechnician(phone, phone.substring(7));
		login(phone);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		View home = c.get().findViewById(R.id.fl_content);
		waitFor(() -> "".equals(busyCells(home, tech)));
		((RadioGroup) home.findViewById(R.id.rg_date)).check(R.id.rb_tomorrow);
		// The expected indices fit half-hour cells from midnight: 10:00–11:00 gives 20 and 21,
		// 14:00 gives 28 and 29, 16:00 gives 32 and 33.
		waitFor(() -> "20,21".equals(busyCells(home, tech)));
		book(ids, "14:00");
		// The 14:00 booking must appear after a pull on prs_home and the 16:00 one after pause and
		// resume, each reload keeping tomorrow selected.
		pull(home.findViewById(R.id.prs_home));
		waitFor(() -> "20,21,28,29".equals(busyCells(home, tech)));
		book(ids, "16:00");
		c.pause().resume();
		waitFor(() -> "20,21,28,29,32,33".equals(busyCells(home, tech)));
	}

	@Test
	public void myStoreEditsInfoAddsAndDeletesPhotosAndProjects() throws Exception {
		String uid = owner();
		MainActivity main = meTab();
		click(main, R.id.tv_name);
		ActivityController<StoreDetailsActivity> c = next(main, StoreDetailsActivity.class);
		StoreDetailsActivity sd = c.get();
		TextView name = (TextView) sd.findViewById(R.id.et_storeName);
		// Focus is taken before and dropped after the edit, and the stored name is awaited, so
		// losing focus is what sends the new name.
		name.requestFocus();
		name.setText("美颜新店");
		name.clearFocus();
		waitFor(() -> "美颜新店".equals(row("users", "id", uid).get("name")));

		((RadioGroup) sd.findViewById(R.id.rg_option)).check(R.id.rb_photo);
		ViewGroup grid = (ViewGroup) sd.findViewById(R.id.gv_photo);
		// With no photo the grid has one cell, whose iv_photo starts the chooser; after the upload
		// it has two cells and one stored photo.
		waitFor(() -> grid.getChildCount() == 1);
		click(grid.getChildAt(0), R.id.iv_photo);
		photo(sd);
		waitFor(() -> grid.getChildCount() == 2 && "添加图片成功".equals(lastToast()));
		assertEquals(1, server.store.where("photos", "uid", uid).size());
		// Deleting the first cell's photo needs the confirm dialog's btn_ok; the grid then returns
		// to one cell and no photo stays stored.
		click(grid.getChildAt(0), R.id.iv_del);
		dialog(R.id.btn_ok);
		waitFor(() -> grid.getChildCount() == 1);
		assertTrue(server.store.where("photos", "uid", uid).isEmpty());

		((RadioGroup) sd.findViewById(R.id.rg_option)).check(R.id.rb_project);
		click(sd, R.id.btn_add_project);
		AddProjectActivity add = next(sd, AddProjectActivity.class).get();
		// "补水保湿" appearing means the categories have loaded; the saved project must carry category
		// ids 1 and 11 with the typed price and time.
		waitForText(add, "补水保湿");
		click(add, R.id.ib_img);
		photo(add);
		waitFor(() -> "图片上传成功!".equals(lastToast()));
		int[] ids = { R.id.et_projectName, R.id.et_projectContent, R.id.et_projectBrand, R.id.et_projectPrice, R.id.et_projectTime };
		String[] values = { "水光焕肤", "深层补水", "雅诗", "168", "45" };
		for (int i = 0; i < ids.length; i++) {
			set(add, ids[i], values[i]);
		}
		click(add, R.id.btn_ok);
		waitFor(add::isFinishing);
		Map<String, Object> p = row("projects", "projectName", "水光焕肤");
		assertEquals(Arrays.asList(uid, "168", "45", "1", "11"),
				Arrays.asList(p.get("uid"), p.get("price"), p.get("time"), p.get("produectTypeId"), p.get("produectTypeSecondId")));
		// Pause and resume reload the store screen, so the new project's row exists to be deleted.
		c.pause().resume();
		click(row(sd, "水光焕肤"), R.id.layout_delete);
		dialog(R.id.btn_ok);
		waitFor(() -> row("projects", "projectName", "水光焕肤") == null && !showing(sd, "水光焕肤"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void editingAProjectKeepsItsOwnCategory() throws Exception {
		String uid = owner();
		// The seed gains category 4 with no children; the finally block removes it so later tests
		// see the seed as it was.
		List<Map<String, Object>> cats = (List<Map<String, Object>>) server.store.seed.get("categories");
		cats.add(Map.of("id", "4", "name", "美发", "children", new ArrayList<>())); // 无子类别
		try {
			// One project has category 2 with subcategory 22, shown as "肩颈理疗"; the other category
			// 4 with an empty subcategory, shown as "美发". Changing only the price must keep both
			// ids.
			for (String[] type : new String[][] { { "2", "22", "肩颈理疗" }, { "4", "", "美发" } }) {
				String id = call("project/saveNewProject-validate.aspf", "userId", uid, "projectName", "肩颈舒缓" + type[0], "price", "120", "time", "60",
						"memo", "放松", "brand", "自有", "logoPath", "upload/x.jpg", "produectTypeId", type[0], "produectTypeSecondId", type[1])
						.getJSONObject("info").getString("id");
				StoreDetailsActivity sd = open(StoreDetailsActivity.class, new Intent());
				click(row(sd, "肩颈舒缓" + type[0]), R.id.layout_item);
				ProjectDeatilActivity detail = next(sd, ProjectDeatilActivity.class).get();
				waitFor(() -> {
					// The lambda clicks again on every poll until a start is queued, since a click
					// before the project loads starts nothing.
					click(detail, R.id.btn_topRight); // 修改, once the project has loaded
					return shadowOf(detail).peekNextStartedActivity() != null;
				});
				AddProjectActivity edit = next(detail, AddProjectActivity.class).get();
				waitForText(edit, type[2]);
				set(edit, R.id.et_projectPrice, "99");
				click(edit, R.id.btn_ok);
				waitFor(edit::isFinishing);
				Map<String, Object> p = row("projects", "id", id);
				assertEquals(Arrays.asList("99", type[0], type[1]), Arrays.asList(p.get("price"), p.get("produectTypeId"), p.get("produectTypeSecondId")));
			}
		} finally {
			cats.remove(cats.size() - 1);
		}
	}

	/** Jobs 21, 24, 25: failed or unreadable answers leave the owner's screens usable and the list as the data; a name change is sent once. */
	@Test
	public void failedRequestsLeaveTheOwnersScreensUsable() throws Exception {
		String uid = owner();
		project(uid);
		// answering() makes the store info request raise Fail with a message: on resume that
		// message is toasted and the project shown before must leave the list.
		failedLoad("userInfomation/searchMyInfo-validate.aspf", SelectProjectActivity.class, new Intent());
		failedLoad("coupon/searchDistributionCoupon.aspf", DistributeCouponHistoryActivity.class, new Intent());
		ActivityController<StoreDetailsActivity> c = Robolectric.buildActivity(StoreDetailsActivity.class, new Intent()).setup();
		StoreDetailsActivity sd = c.get();
		waitForText(sd, "面部补水");
		answering("userInfomation/searchMyInfo-validate.aspf", q -> {
			throw new Fail("系统繁忙");
		}, () -> {
			c.pause().resume();
			waitFor(() -> "系统繁忙".equals(lastToast()));
			idle();
		});
		assertFalse(showing(sd, "面部补水"));

		unreadableAnswerSentOnce(sd, R.id.et_storeName);
	}

	/** Job 22: after a pull-up that failed, the next pull-up asks for the same page again. */
	@Test
	public void myTechniciansNextPageAfterAFailedPullUp() throws Exception {
		// Eleven technicians give a first page of 10; a failed pull-up must not advance the page,
		// so the next pull-up brings the 11th.
		String store = owner();
		for (int i = 0; i < 11; i++) {
			String tech = register(newPhone(), "3", "页师" + i);
			join(tech, store);
			accept(tech, store);
		}
		MyTechnicianActivity list = open(MyTechnicianActivity.class, new Intent());
		PullToRefreshListView lv = list.findViewById(R.id.lv_technician);
		waitFor(() -> rows(lv) == 10);
		failing("userInfomation/searchMyInfo-validate.aspf", () -> {
			pull(lv, PullToRefreshBase.Mode.PULL_FROM_END);
			settle();
		});
		pull(lv, PullToRefreshBase.Mode.PULL_FROM_END);
		waitFor(() -> rows(lv) == 11);
	}

	@Test
	public void myTechniciansTheirOrdersRemovalAndJoinRequests() throws Exception {
		String phone = newPhone(), n = phone.substring(7);
		String[] ids = storeWithTechnician(phone, n);
		String a = register(newPhone(), "3", "新人甲" + n), b = register(newPhone(), "3", "新人乙" + n), stay = register(newPhone(), "3", "留师" + n);
		// The first technician gets isCome 1 and fee 50, stay loses isCome, so once the first is
		// removed stay's row may show no "上门费".
		call("userInfomation/updateInfo-validate.aspf", "userId", ids[1], "isCome", "1", "fee", "50"); // the first one visits homes
		join(stay, ids[0]);
		accept(stay, ids[0]);
		row("users", "id", stay).remove("isCome"); // listed with no on-site flag
		join(a, ids[0]);
		join(b, ids[0]);
		login(phone);
		MainActivity main = meTab();
		click(main, R.id.layout_technician_manage);
		MyTechnicianActivity list = next(main, MyTechnicianActivity.class).get();
		View row = row(list, "技师" + n);
		click(row, R.id.btn_look_order);
		// The technician's orders must show the booked project and the customer.
		OrderDetailActivity orders = next(list, OrderDetailActivity.class).get();
		waitForText(orders, "精油推背");
		waitForText(orders, "客" + n);
		click(row, R.id.layout_delete);
		dialog(R.id.btn_ok);
		waitFor(() -> "移除技师成功".equals(lastToast()) && !showing(list, "技师" + n));
		assertTrue(showing(list, "留师" + n) && !showing(list, "上门费")); // in the removed one's row
		// Removal leaves the technician's stored userType at "3".
		assertEquals("3", row("users", "id", ids[1]).get("userType"));

		click(list, R.id.btn_topRight);
		NewTechnicianActivity joins = next(list, NewTechnicianActivity.class).get();
		// Accepting sets a's stored userType to "1" and storeId to the store; refusing leaves b at
		// "3", and no join request for the store remains.
		click(row(joins, "新人甲" + n), R.id.btn_ok);
		waitFor(() -> ("同意了新人甲" + n + "的加入申请").equals(lastToast()));
		click(row(joins, "新人乙" + n), R.id.btn_cancel);
		waitFor(() -> ("拒绝了新人乙" + n + "的加入申请").equals(lastToast()) && !showing(joins, "新人"));
		assertEquals(Arrays.asList("1", ids[0], "3"), Arrays.asList(row("users", "id", a).get("userType"), row("users", "id", a).get("storeId"),
				row("users", "id", b).get("userType")));
		assertNull(row("joins", "storeId", ids[0]));
	}

	@Test
	public void myMembersByGroupSearchRemarkMoveAndGroups() throws Exception {
		String store = owner(), n = newPhone(), pa = newPhone(), pb = newPhone();
		// a is a member by following the store, b only by being charged 50 there; member rows are
		// found by phone number.
		String a = member(store, pa, "会员甲" + n), b = register(pb, "1", "会员乙" + n);
		call("userassets/chargeForUser-validate.aspf", "userId", b, "merchantUserId", store, "amount", "50");
		MainActivity main = meTab();
		click(main, R.id.layout_vip_manage);
		ActivityController<MyVIPActivity> c = next(main, MyVIPActivity.class);
		MyVIPActivity vip = c.get();
		click(row(vip, pa), R.id.btn_remark);
		type(R.id.et_remark, "老客户");
		dialog(R.id.btn_ok);
		// The remark is shown after the name in full-width brackets and stored on the members row.
		waitForText(vip, "会员甲" + n + "（老客户）");
		assertEquals("老客户", row("members", "userId", a).get("remark"));

		click(vip, R.id.btn_topRight);
		GroupManagerActivity groups = next(vip, GroupManagerActivity.class).get();
		click(groups, R.id.btn_topRight);
		type(R.id.et_group_name, "金卡");
		dialog(R.id.btn_ok);
		// Clicking a group's tv_name opens a rename dialog that reuses et_group_name.
		click(row(groups, "金卡"), R.id.tv_name);
		type(R.id.et_group_name, "钻石卡");
		dialog(R.id.btn_ok);
		waitFor(() -> "修改分组名成功".equals(lastToast()));
		String gid = row("groups", "userId", store).get("id").toString();
		assertEquals("钻石卡", row("groups", "id", gid).get("name"));

		// Resume reloads the groups; long-pressing b opens a chooser whose second entry is taken
		// as the renamed group, whose id b must then carry.
		c.pause().resume();
		waitForText(vip, "钻石卡");
		row(vip, pb).performLongClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_group);
		waitFor(() -> choices.getChildCount() == 2);
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		waitFor(() -> gid.equals(row("members", "userId", b).get("groupId")));

		set(vip, R.id.et_keyword, pb.substring(5));
		// Typing part of b's phone (from index 5) into et_keyword opened MyVIPSearchActivity,
		// which must find b and not a.
		MyVIPSearchActivity search = next(vip, MyVIPSearchActivity.class).get();
		waitForText(search, "会员乙" + n);
		assertFalse(showing(search, "会员甲"));

		click(row(groups, "钻石卡"), R.id.layout_delete);
		dialog(R.id.btn_ok);
		waitFor(() -> row("groups", "userId", store) == null && !showing(groups, "钻石卡"));
		// Deleting the group puts its members' groupId back to "0".
		assertEquals("0", row("members", "userId", b).get("groupId"));
	}

	@Test
	public void rechargeAMemberThenDeductFromItsRemains() throws Exception {
		String store = owner(), p = newPhone(), cust = member(store, p, "会员丙");
		project(store);
		MainActivity main = meTab();
		click(main, R.id.layout_vip_manage);
		MyVIPActivity vip = next(main, MyVIPActivity.class).get();
		click(row(vip, p), R.id.btn_recharge);
		// One confirm sends 199.5 in money and three tickets for 面部补水; deducting 50 leaves 149.5
		// and one use leaves 2, checked on screen and in storage.
		MyVipRechargeActivity charge = next(vip, MyVipRechargeActivity.class).get();
		set(charge, R.id.et_money, "199.5");
		click(charge, R.id.btn_project);
		pickProject(charge, "面部补水");
		set(charge, R.id.et_number, "3");
		click(charge, R.id.btn_confirm);
		waitFor(charge::isFinishing);
		assertEquals("充值成功", lastToast());

		click(row(vip, p), R.id.btn_remains);
		VipRemainsActivity remains = next(vip, VipRemainsActivity.class).get();
		waitForText(remains, "总余额: ¥ 199.5");
		waitForText(remains, "3张");
		click(remains, R.id.btn_money);
		type(R.id.et_group_name, "50");
		dialog(R.id.btn_ok);
		waitForText(remains, "总余额: ¥ 149.5");
		click(row(remains, "面部补水"), R.id.btn_use);
		dialog(R.id.btn_ok);
		waitForText(remains, "2张");
		assertEquals(149.5, (Double) row("assets", "uid", cust).get("surplusMoney"), 0);
		assertEquals(2, row("tickets", "uid", cust).get("surplusAmount"));
	}

	@Test
	public void distributeCouponsAndSeeTheirHistory() throws Exception {
		String store = owner();
		project(store);
		String bare = call("project/saveNewProject-validate.aspf", "userId", store, "projectName", "足浴", "price", "50", "time", "30")
				.getJSONObject("info").getString("id");
		// The second project loses oneName in storage, so the picker must still load a project
		// lacking that field.
		row("projects", "id", bare).remove("oneName"); // a project the server lists with no small category
		MainActivity main = meTab();
		click(main, R.id.layout_distribute_coupon);
		DistributeCouponActivity give = next(main, DistributeCouponActivity.class).get();
		click(give, R.id.btn_project);
		pickProject(give, "面部补水");
		set(give, R.id.et_money, "30");
		set(give, R.id.et_number, "5");
		click(give, R.id.btn_confirm);
		waitFor(give::isFinishing);
		Map<String, Object> c = row("coupons", "uid", store);
		// unitPrice is stored as the string "30", totalAmount as the number 5.
		assertEquals(Arrays.asList("30", 5, "面部补水"), Arrays.asList(c.get("unitPrice"), c.get("totalAmount"), c.get("projectName")));

		click(main, R.id.layout_distribute_coupon);
		DistributeCouponActivity again = next(main, DistributeCouponActivity.class).get();
		click(again, R.id.btn_topRight);
		DistributeCouponHistoryActivity history = next(again, DistributeCouponHistoryActivity.class).get();
		waitForText(history, "¥30");
		assertTrue(showing(history, "5张") && showing(history, "面部补水"));
	}

	@Test
	public void homeAndMeTabsFollowTheRole() throws Exception {
		// Three roles in turn, each logged out through the confirm dialog: the owner sees store
		// layout and technician management; a store's technician gets btn_addOrder and 我的营业状态 but
		// is refused coupons and recharges; a customer sees user settings only.
		owner();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(main.findViewById(R.id.ll_store).isShown() && !main.findViewById(R.id.btn_addOrder).isShown());
		me(main);
		assertTrue(showing(main, "理师师管理") && showing(main, "提现及企业资质") && !showing(main, "我的营业状态"));
		click(main, R.id.btn_logout);
		dialog(R.id.btn_ok);

		String tp = newPhone(), pm = newPhone(), tech = register(tp, "3", "员工"), store = register(newPhone(), "2", "总店");
		join(tech, store);
		accept(tech, store);
		member(tech, pm, "粉丝");
		login(tp); // a store's technician: own calendar, no coupons, no recharging members
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(main.findViewById(R.id.btn_addOrder).isShown() && !main.findViewById(R.id.ll_store).isShown());
		me(main);
		assertTrue(showing(main, "我的营业状态") && !showing(main, "理师师管理"));
		click(main, R.id.layout_distribute_coupon_2);
		assertEquals("您没有此权限", lastToast());
		click(main, R.id.layout_vip_manage_2);
		MyVIPActivity vip = next(main, MyVIPActivity.class).get();
		click(row(vip, pm), R.id.btn_recharge);
		assertEquals("您没有此权限", lastToast());
		// The refused recharge must start nothing from the member screen.
		assertNull(shadowOf(vip).getNextStartedActivity());
		click(main, R.id.btn_logout);
		dialog(R.id.btn_ok);

		String cp = newPhone();
		register(cp, "1", "顾客");
		login(cp);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		assertTrue(main.findViewById(R.id.layout_user).isShown() && !main.findViewById(R.id.layout_technician).isShown());
		me(main);
		assertTrue(showing(main, "修改手机号") && !showing(main, "会员卡管理") && !showing(main, "我的营业状态"));
	}

	@Test
	public void requiredFieldsAreCheckedBeforeSending() throws Exception {
		String store = owner(), p = newPhone();
		member(store, p, "会员丁");
		AddProjectActivity add = open(AddProjectActivity.class, new Intent());
		waitForText(add, "补水保湿");
		// Each form is sent empty or partly filled to hit its first check: image, then project
		// name, group name, recharge type and coupon amount; the final storage check proves
		// nothing reached the server.
		click(add, R.id.btn_ok);
		assertEquals("请上传项目图片", lastToast());
		click(add, R.id.ib_img);
		photo(add);
		waitFor(() -> "图片上传成功!".equals(lastToast()));
		// Every field but the name is filled, so the name check is reached.
		for (int id : new int[] { R.id.et_projectContent, R.id.et_projectBrand, R.id.et_projectPrice, R.id.et_projectTime }) {
			set(add, id, "60");
		}
		click(add, R.id.btn_ok);
		assertEquals("项目名不能为空", lastToast());

		GroupManagerActivity groups = open(GroupManagerActivity.class, new Intent());
		click(groups, R.id.btn_topRight);
		dialog(R.id.btn_ok);
		assertEquals("请输入分组名", lastToast());

		MyVIPActivity vip = open(MyVIPActivity.class, new Intent());
		click(row(vip, p), R.id.btn_recharge);
		click(next(vip, MyVipRechargeActivity.class).get(), R.id.btn_confirm);
		assertEquals("请填写要充值的类型", lastToast());

		click(open(DistributeCouponActivity.class, new Intent()), R.id.btn_confirm);
		assertEquals("请输入派发金额", lastToast());
		idle();
		assertTrue(server.store.where("projects", "uid", store).isEmpty() && server.store.where("groups", "userId", store).isEmpty()
				&& server.store.where("assets", "merchantUserId", store).isEmpty() && server.store.where("coupons", "uid", store).isEmpty());
	}

	@Test
	public void serverMessagesAreShown() throws Exception {
		String store = owner(), p = newPhone(), cust = member(store, p, "会员戊");
		call("userassets/chargeForUser-validate.aspf", "userId", cust, "merchantUserId", store, "amount", "100");
		GroupManagerActivity groups = open(GroupManagerActivity.class, new Intent());
		// The group is created through the API after the screen opened, so only the server refuses
		// the duplicate, leaving one group.
		call("group/saveGroup-validate.aspf", "userId", store, "name", "银卡"); // meanwhile, on another phone
		click(groups, R.id.btn_topRight);
		type(R.id.et_group_name, "银卡");
		dialog(R.id.btn_ok);
		waitFor(() -> "已存在相同分组名的分组".equals(lastToast()));
		assertEquals(1, server.store.where("groups", "userId", store).size());
		// Deleting is answered with Fail, so the message is toasted and the group stays listed.
		answering("group/deleteGroup-validate.aspf", q -> {
			throw new Fail("删除分组失败");
		}, () -> {
			GroupManagerActivity again = open(GroupManagerActivity.class, new Intent());
			click(row(again, "银卡"), R.id.layout_delete);
			dialog(R.id.btn_ok);
			waitFor(() -> "删除分组失败".equals(lastToast()));
			assertTrue(showing(again, "银卡"));
		});

		MyVIPActivity vip = open(MyVIPActivity.class, new Intent());
		click(row(vip, p), R.id.btn_remains);
		VipRemainsActivity remains = next(vip, VipRemainsActivity.class).get();
		waitForText(remains, "总余额: ¥ 100");
		// Taking 80 through the API leaves 20 of 100, so asking for 50 on the screen still showing
		// 100 gets "余额不足".
		call("userassets/downAssets-validate.aspf", "userId", cust, "merchantUserId", store, "amount", "80");
		click(remains, R.id.btn_money);
		type(R.id.et_group_name, "50");
		dialog(R.id.btn_ok);
		waitFor(() -> "余额不足".equals(lastToast()));

		click(row(vip, p), R.id.btn_recharge);
		MyVipRechargeActivity charge = next(vip, MyVipRechargeActivity.class).get();
		set(charge, R.id.et_money, "0");
		// A recharge of 0 is refused, and the balance stays 20.0.
		click(charge, R.id.btn_confirm);
		waitFor(() -> "请填写正确的充值内容".equals(lastToast()));
		assertEquals(20.0, (Double) row("assets", "uid", cust).get("surplusMoney"), 0);

		String other = register(newPhone(), "2", "别家店"), tech = register(newPhone(), "3", "抢手技师");
		join(tech, store);
		join(tech, other);
		NewTechnicianActivity joins = open(NewTechnicianActivity.class, new Intent());
		// The other store accepts first, so this store's accept finds no request and the storeId
		// stays the other store's.
		accept(tech, other);
		click(row(joins, "抢手技师"), R.id.btn_ok);
		waitFor(() -> "申请不存在".equals(lastToast()));
		assertEquals(other, row("users", "id", tech).get("storeId"));
	}
}
