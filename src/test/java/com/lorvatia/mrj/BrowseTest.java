/*
 * Robolectric tests of the screens a user browses. Each test seeds stores, technicians, projects,
 * orders and coupons through call(), opens an activity with open() or details(), clicks its views,
 * and waits with waitFor or waitForText until the asynchronous answers are drawn. Results are read
 * as text in the view tree through row() and find(), as started intents through next(), and as
 * stored rows through server.store. Every name carries a tag() suffix, so text lookups find only
 * that test's rows. The static coordinates in KappApplication are shared state: located() sets
 * them and resetLocation() zeroes them.
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.DiscountCouponActivity;
import com.lorvatia.mrj.activity.ImgLookActivity;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.activity.MyAttentionActivity;
import com.lorvatia.mrj.activity.NearbyActivity;
import com.lorvatia.mrj.activity.OrderPayActivity;
import com.lorvatia.mrj.activity.ProjectDeatilActivity;
import com.lorvatia.mrj.activity.ReservationBeautyActivity;
import com.lorvatia.mrj.activity.SearchActivity;
import com.lorvatia.mrj.activity.StoreDetailsActivity;
import com.lorvatia.mrj.activity.TechnicianDetailActivity;
import com.lorvatia.mrj.adapter.MyAttentionAdapter;
import com.lorvatia.mrj.adapter.TechnicianAdapter;
import com.lorvatia.mrj.bean.MyAttention;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.ShopOrTechnician;
import com.lorvatia.mrj.service.LocationService;
import com.lorvatia.mrj.tools.ShareDialog;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.ShareWindow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7-13 and 17: search, nearby, reservation list, coupons, store/technician/project details, follows. */
public class BrowseTest extends AppTest {
	/**
	 * Every placed user and every device position share this longitude, so a shown distance
	 * depends on the latitude difference alone; equal latitudes give 0.0 m.
	 */
	private static final double LON = 110.0;

	/** lets every request in flight answer, so none lands in a later test; forgets the device location */
	@After
	public void resetLocation() {
		// Both coordinates are static and outlive the test, so a position from located() or
		// LocationService would otherwise reach the next test's screens.
		KappApplication.latitude = 0;
		KappApplication.longitude = 0;
	}

	/** the fix as LocationService stores it */
	private static void located(double lat) {
		KappApplication.latitude = lat;
		KappApplication.longitude = LON;
	}

	/**
	 * The empty-string concatenation turns the uid into a String comparable with the ids
	 * register() returns; a missing or differently typed extra throws.
	 */
	private static String uid(Intent i, String extra) {
		return "" + ((ShopOrTechnician) i.getSerializableExtra(extra)).getUid();
	}

	@Test
	public void searchFindsProjectsAndStoresThroughTheTypePopup() throws Exception {
		// The store has category "2" and owns the project, so the project's result row is expected
		// to show the store's name as well.
		String t = tag(), store = register(newPhone(), "2", "搜店" + t), pid = project(store, "搜项" + t);
		SearchActivity s = open(SearchActivity.class, new Intent());
		search(s, "搜项" + t);
		waitForText(s, "搜项" + t);
		assertTrue(shows(row(s, "搜项" + t), "搜店" + t));
		row(s, "搜项" + t).performClick();
		Intent i = next(s, ProjectDeatilActivity.class);
		assertEquals(pid, ((ProjectBean) i.getSerializableExtra("project")).getProjectId());

		((View) s.findViewById(R.id.tv_type).getParent()).performClick();
		// Clicking tv_type's parent opened a popup window, read back as the application's latest
		// popup; its "门店" item switches the search to stores.
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		find(pop, "门店", TextView.class).performClick();
		assertEquals("门店", ((TextView) s.findViewById(R.id.tv_type)).getText().toString());
		search(s, "搜店" + t);
		// Old results stay drawn until the answer arrives, so the wait needs both the store row
		// present and the earlier project row gone.
		waitFor(() -> row(s, "搜店" + t) != null && !shows(s.getWindow().getDecorView(), "搜项" + t));
		row(s, "搜店" + t).performClick();
		assertEquals(store, uid(next(s, StoreDetailsActivity.class), "bean"));
	}

	@Test
	public void nearbyUsesTheLocationServiceFixAndLinksTheTechniciansStore() throws Exception {
		String t = tag();
		double lat = lat();
		// Store and technician sit at the latitude given to the device below, so both rows are
		// expected to read "距离0.0m".
		String store = user("2", "周店" + t, lat), tech = user("3", "周师" + t, lat);
		employ(tech, store);
		// The store is flagged isCome=1 while the technician's stored row loses the key, so the
		// list binds one bean with the flag and one without.
		call("userInfomation/updateInfo-validate.aspf", "userId", store, "isCome", "1");
		server.store.find("users", "id", tech).remove("isCome"); // listed with no on-site flag
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The real LocationService runs against a shadow LocationManager already holding a GPS
		// last-known position at (lat, LON); 200 ms of looper time lets it copy that into
		// KappApplication.
		ServiceController<LocationService> svc = Robolectric.buildService(LocationService.class).create();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(LON);
		shadowOf((LocationManager) svc.get().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		svc.destroy();
		assertEquals(lat, KappApplication.latitude, 1e-9);

		NearbyActivity n = open(NearbyActivity.class, new Intent());
		waitForText(n, "周师" + t);
		View r = row(n, "周师" + t);
		assertTrue(shows(r, "距离0.0m") && shows(r, "周店" + t));
		// The store start follows a request, so the wait uses peekNextStartedActivity, which
		// leaves the intent queued for next().
		r.findViewById(R.id.tv_right_1).performClick();
		waitFor(() -> shadowOf(n).peekNextStartedActivity() != null);
		assertEquals(store, uid(next(n, StoreDetailsActivity.class), "bean"));

		n.findViewById(R.id.rb_shop).performClick();
		waitFor(() -> row(n, "周店" + t) != null && !shows(n.getWindow().getDecorView(), "周师" + t));
		assertTrue(shows(row(n, "周店" + t), "距离0.0m"));
		ListView lv = ((PullToRefreshListView) n.findViewById(R.id.lv_technician_or_shop)).getRefreshableView();
		// Binds the first store (at getHeaderViewsCount, since header rows come first) into the
		// technician's row view; the reused row must show the store name and "可上门" from isCome=1,
		// so nothing from the technician may remain.
		lv.getAdapter().getView(lv.getHeaderViewsCount(), r, lv); // the technician's row reused for the store
		assertTrue(shows(r, "周店" + t) && shows(r, "可上门"));
		r.findViewById(R.id.tv_right_1).performClick();
		idle();
		assertEquals(null, shadowOf(n).getNextStartedActivity());
	}

	@Test
	public void locationPollingWithoutAFixKeepsOneClientRunning() throws Exception {
		ServiceController<LocationService> svc = Robolectric.buildService(LocationService.class).create();
		Field f = LocationService.class.getDeclaredField("mLocationClient");
		f.setAccessible(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		LocationClient first = (LocationClient) f.get(svc.get());
		// With no position available, ten seconds of looper time must leave a new client started
		// and the earlier one stopped, so only one runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // 没有定位: 10 秒后再取一次
		LocationClient second = (LocationClient) f.get(svc.get());
		assertTrue(first != second && second.isStarted());
		assertFalse(first.isStarted());
		svc.destroy();
	}

	@Test
	public void reservationListSortsByDistanceHeatAndGrade() throws Exception {
		String t = tag();
		double lat = lat();
		// busy and star get lat 0, so user() never places them; only near has a position, which
		// makes it first by distance once located(lat). busy gets two orders, star a five-star
		// comment.
		String near = "近师" + t, busy = user("3", "忙师" + t, 0), star = user("3", "星师" + t, 0), cust = register(newPhone(), "1", "客" + t);
		user("3", near, lat);
		String pid = project(busy, "忙项" + t);
		order(cust, busy, pid, "2020-01-01 10:00");
		order(cust, busy, pid, "2020-01-02 10:00");
		served(cust, star, project(star, "星项" + t), "好评" + t);
		located(lat);
		ReservationBeautyActivity r = open(ReservationBeautyActivity.class, new Intent());
		// firstName() reads the first tv_name in the tree, taken as the top row; the list is
		// expected to open ordered by distance.
		waitFor(() -> near.equals(firstName(r)));
		int[] tabs = { R.id.rb_hot, R.id.rb_grade };
		// i=0 pairs request type "2" with rb_hot, i=1 type "3" with rb_grade. The expected top
		// name comes from the server and must differ from near, so a tab click that changed
		// nothing would fail.
		for (int i = 0; i < 2; i++) {
			String top = call("search/searchAppointment.aspf", "type", "" + (i + 2), "lat", "" + lat, "lon", "" + LON, "sex", "2")
					.getJSONArray("mechlist").getJSONObject(0).getString("name");
			assertNotEquals(near, top);
			r.findViewById(tabs[i]).performClick();
			waitFor(() -> top.equals(firstName(r)));
			r.findViewById(R.id.rb_distance).performClick();
			waitFor(() -> near.equals(firstName(r)));
		}
	}

	@Test
	public void grabbingACouponMarksItReceived() throws Exception {
		String t = tag(), cp = newPhone(), cust = register(cp, "1", "客" + t);
		double lat = lat();
		coupon(user("2", "券店" + t, lat), "券项" + t);
		login(cp);
		// An arc of 1501 m on a sphere of radius 6,371,000 m is about 0.0002356 rad, or 0.01350°
		// of latitude; with the same longitude the row must read "距离1.501km".
		located(lat + Math.toDegrees(1501.0 / 6371000)); // 1501 m north of the store
		DiscountCouponActivity d = open(DiscountCouponActivity.class, new Intent());
		waitForText(d, "券店" + t);
		View r = row(d, "券店" + t);
		assertTrue(shows(r, "20元抵扣券") && shows(r, "券项" + t) && shows(r, "5张") && shows(r, "距离1.501km"));
		Button get = r.findViewById(R.id.btn_get);
		assertEquals("我要抢", get.getText().toString());
		// A grab updates the row in place: "已领取", the count down from 5 to 4, a dialog showing,
		// and exactly one userCoupons row stored.
		get.performClick();
		waitFor(() -> shows(row(d, "券店" + t), "已领取"));
		assertTrue(shows(row(d, "券店" + t), "4张"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.store.where("userCoupons", "uid", cust).size());
	}

	@Test
	public void storeDetailsShowProjectsTechniciansCommentsPhotosAndFollowAndShare() throws Exception {
		String t = tag(), cp = newPhone(), cust = register(cp, "1", "客" + t), store = register(newPhone(), "2", "详店" + t);
		employ(register(newPhone(), "3", "店师" + t), store);
		served(cust, store, project(store, "店项" + t), "店评" + t);
		call("userInfomation/deleteOrSavePhoto-validate.aspf", "userId", store, "type", "1", "logPaths", "upload/ad1.png");
		login(cp);
		StoreDetailsActivity s = details(StoreDetailsActivity.class, "详店" + t);
		waitForText(s, "店项" + t);

		Button follow = s.findViewById(R.id.btn_attention);
		// The follow button turns visible only after loading; a follow flips its text and stores
		// an attentions row linking customer and store.
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals("关注", follow.getText().toString());
		follow.performClick();
		waitFor(() -> "关注成功".equals(lastToast()));
		assertEquals("取消关注", follow.getText().toString());
		assertEquals(store, server.store.find("attentions", "uid", cust).get("merchantUserId"));

		s.findViewById(R.id.rb_technician).performClick();
		waitForText(s, "店师" + t);
		// rated has on-site flag "1" and star level "4", bare has neither; binding bare into
		// rated's view must leave tv_isDoor empty and the rating at 0.
		ShopOrTechnician rated = new ShopOrTechnician(), bare = new ShopOrTechnician(); // bare: no on-site flag, no star level
		rated.setIsCome("1");
		rated.setStarLevel("4");
		TechnicianAdapter techs = new TechnicianAdapter(s, Arrays.asList(rated, bare));
		View r = techs.getView(1, techs.getView(0, null, null), null);
		assertEquals("", ((TextView) r.findViewById(R.id.tv_isDoor)).getText().toString());
		assertEquals(0, ((RatingBar) r.findViewById(R.id.rab_star)).getRating(), 0);
		s.findViewById(R.id.rb_comment).performClick();
		waitForText(s, "店评" + t);
		s.findViewById(R.id.rb_photo).performClick();
		// idle() lets the photo grid fill; the first cell's iv_photo must open ImgLookActivity
		// with the image URLs, and one photo gives the index "1/1".
		idle();
		((ViewGroup) s.findViewById(R.id.gv_photo)).getChildAt(0).findViewById(R.id.iv_photo).performClick();
		Intent img = next(s, ImgLookActivity.class);
		assertEquals(Tools.getImgPath("upload/ad1.png"), img.getStringArrayExtra("imageUrls")[0]);
		assertEquals("1/1", ((TextView) open(ImgLookActivity.class, img).findViewById(R.id.textview_index)).getText().toString());

		// share() also confirms that choosing WeChat dismisses the dialog; the text is expected to
		// be the store name followed by "路1号".
		ShareDialog share = share(s);
		assertEquals("详店" + t, share.getTitle());
		assertEquals("详店" + t + "路1号", share.getText());
		ShareWindow w = new ShareWindow(s);
		w.showAtLocation(s.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		w.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(w.isShowing());
	}

	@Test
	public void technicianDetailsFollowCommentsShareAndBookChosenProjects() throws Exception {
		String t = tag(), cp = newPhone(), cust = register(cp, "1", "客" + t), tech = register(newPhone(), "3", "详师" + t);
		project(tech, "师项一" + t);
		// Only the second project is ordered and commented; waiting for its name shows the project
		// list has loaded.
		served(cust, tech, project(tech, "师项二" + t), "师评" + t);
		login(cp);
		TechnicianDetailActivity d = details(TechnicianDetailActivity.class, "详师" + t);
		waitForText(d, "师项二" + t);

		Button follow = d.findViewById(R.id.btn_attention);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		follow.performClick();
		waitFor(() -> "关注成功".equals(lastToast()));
		assertEquals(tech, server.store.find("attentions", "uid", cust).get("merchantUserId"));
		assertEquals("个人主页：详师" + t, share(d).getTitle());

		d.findViewById(R.id.rb_comment).performClick();
		waitForText(d, "师评" + t);
		d.findViewById(R.id.rb_project).performClick();
		// tb_select turns on choosing mode; tapping a row's layout_item checks it and tv_num
		// counts one chosen project.
		d.findViewById(R.id.tb_select).performClick();
		idle();
		View two = row(d, "师项二" + t);
		two.findViewById(R.id.layout_item).performClick();
		assertEquals("1", ((TextView) d.findViewById(R.id.tv_num)).getText().toString());
		// btn_next passes only the checked projects under "projectBeans" and the technician under
		// "shopOrTechnician"; the pay screen built from that intent must show the project.
		d.findViewById(R.id.btn_next).performClick();
		Intent pay = next(d, OrderPayActivity.class);
		List<?> chosen = (List<?>) pay.getSerializableExtra("projectBeans");
		assertEquals(1, chosen.size());
		assertEquals("师项二" + t, ((ProjectBean) chosen.get(0)).getProjectName());
		assertEquals(tech, uid(pay, "shopOrTechnician"));
		waitForText(open(OrderPayActivity.class, pay), "师项二" + t);
		// With two rows at positions 0 and 1, 1 - at is the other one: binding 师项一 into the
		// checked row must clear the box, and rebinding its own position must restore it, so the
		// check follows the project, not the view.
		ListView projects = (ListView) two.getParent();
		int at = projects.getPositionForView(two);
		projects.getAdapter().getView(1 - at, two, projects); // the checked row reused for 师项一
		assertFalse(((CheckBox) two.findViewById(R.id.cb_choose)).isChecked());
		projects.getAdapter().getView(at, two, projects);
		assertTrue(((CheckBox) two.findViewById(R.id.cb_choose)).isChecked());
	}

	@Test
	public void projectDetailsShowTheServersProjectAndShare() throws Exception {
		String t = tag(), store = register(newPhone(), "2", "项店" + t), pid = project(store, "详项" + t);
		// The bean is parsed from a search answer taken before the edit below, so it holds the old
		// price and brand; "¥138" and the new brand show the screen reloads the project.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectDeatilActivity.class).putExtra("project", new Gson().fromJson(
				call("search/searchByHomePage.aspf", "searchname", "详项" + t, "type", "1").getJSONArray("projectlist").getString(0), ProjectBean.class));
		call("project/saveModify-validate.aspf", "id", pid, "userId", store, "price", "138", "brand", "新品牌" + t);
		ProjectDeatilActivity p = open(ProjectDeatilActivity.class, i);
		waitForText(p, "¥138");
		View root = p.getWindow().getDecorView();
		// project() sets time 60 and memo "介绍" plus the name minus its first two characters: for
		// "详项"+t that is "介绍"+t, also the share text.
		assertTrue(shows(root, "详项" + t) && shows(root, "新品牌" + t) && shows(root, "60分钟") && shows(root, "介绍" + t));
		ShareDialog share = share(p);
		assertEquals("项店" + t + "-详项" + t, share.getTitle());
		assertEquals("介绍" + t, share.getText());
	}

	@Test
	public void myFollowsListOpenAndUnfollow() throws Exception {
		String t = tag(), cp = newPhone(), cust = register(cp, "1", "客" + t);
		String store = register(newPhone(), "2", "关店" + t), tech = register(newPhone(), "3", "关师" + t);
		// Both follows are made through the API before login, so the list's first load must
		// already show them.
		call("user/attentionMechAndStore.aspf", "uid", cust, "merchantUserId", store);
		call("user/attentionMechAndStore.aspf", "uid", cust, "merchantUserId", tech);
		login(cp);
		MyAttentionActivity m = open(MyAttentionActivity.class, new Intent());
		waitFor(() -> row(m, "关店" + t) != null && row(m, "关师" + t) != null);
		row(m, "关店" + t).performClick();
		assertEquals(store, uid(next(m, StoreDetailsActivity.class), "bean"));
		row(m, "关师" + t).performClick();
		assertEquals(tech, uid(next(m, TechnicianDetailActivity.class), "bean"));
		// Gson's lenient parsing accepts the single quotes. The first bean has a distance and
		// statu "1"; the second only a name.
		MyAttention[] two = new Gson().fromJson("[{'name':'近店','distance':'120','statu':'1'},{'name':'关店'}]", MyAttention[].class);
		MyAttentionAdapter a = new MyAttentionAdapter(m, Arrays.asList(two), null);
		// One view is bound to position 1, then 0, then 1: after the bean with a distance layout_3
		// must be visible, and back on the plain follow the button must read "取消关注" in a colour
		// other than white.
		View v = a.getView(1, null, null);
		a.getView(0, v, null); // the followed one's row reused for a store with a distance, then back
		assertEquals(View.VISIBLE, v.findViewById(R.id.layout_3).getVisibility());
		TextView button = (TextView) a.getView(1, v, null).findViewById(R.id.btn_cancel_attention);
		assertTrue(button.getText().toString().equals("取消关注") && button.getCurrentTextColor() != Color.WHITE);

		row(m, "关师" + t).findViewById(R.id.btn_cancel_attention).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> row(m, "关师" + t) == null);
		assertTrue(row(m, "关店" + t) != null);
		assertEquals(1, server.store.where("attentions", "uid", cust).size());
	}

	@Test
	public void guestsAreSentToLoginToFollowChooseProjectsGrabOrUseTickets() throws Exception {
		// No one is logged in, so every protected action must start LoginActivity instead of
		// acting.
		String t = tag();
		register(newPhone(), "2", "游店" + t);
		project(register(newPhone(), "3", "游师" + t), "游项" + t);
		StoreDetailsActivity s = details(StoreDetailsActivity.class, "游店" + t);
		waitFor(() -> s.findViewById(R.id.btn_attention).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.btn_attention).performClick();
		next(s, LoginActivity.class);

		TechnicianDetailActivity d = details(TechnicianDetailActivity.class, "游师" + t);
		waitForText(d, "游项" + t);
		d.findViewById(R.id.tb_select).performClick();
		next(d, LoginActivity.class);
		assertEquals(View.GONE, d.findViewById(R.id.layout_next).getVisibility());

		double lat = lat();
		String shop = user("2", "游券" + t, lat);
		coupon(shop, "游券项" + t);
		located(lat);
		DiscountCouponActivity c = open(DiscountCouponActivity.class, new Intent());
		waitForText(c, "游券" + t);
		row(c, "游券" + t).findViewById(R.id.btn_get).performClick();
		next(c, LoginActivity.class);
		assertTrue(server.store.where("userCoupons", "merchantUserId", shop).isEmpty());

		ReservationBeautyActivity r = open(ReservationBeautyActivity.class, new Intent());
		r.findViewById(R.id.btn_topRight).performClick();
		next(r, LoginActivity.class);
	}

	@Test
	public void onlyCustomersAndGuestsGetFollowAndBooking() throws Exception {
		String t = tag(), op = newPhone();
		register(op, "2", "主店" + t);
		register(newPhone(), "2", "他店" + t);
		project(register(newPhone(), "3", "他师" + t), "他项" + t);
		// Logged in as a store owner (category "2"): on a technician's page follow and choosing
		// are GONE; on another store's page follow is INVISIBLE.
		login(op);
		TechnicianDetailActivity d = details(TechnicianDetailActivity.class, "他师" + t);
		waitForText(d, "他项" + t);
		waitFor(() -> d.findViewById(R.id.btn_attention).getVisibility() == View.GONE);
		assertEquals(View.GONE, d.findViewById(R.id.tb_select).getVisibility());
		StoreDetailsActivity s = details(StoreDetailsActivity.class, "他店" + t);
		settle();
		assertEquals(View.INVISIBLE, s.findViewById(R.id.btn_attention).getVisibility());
	}

	@Test
	public void serverRefusalsAreShown() throws Exception {
		String t = tag(), cp = newPhone(), cust = register(cp, "1", "客" + t), store = register(newPhone(), "2", "拒店" + t);
		login(cp);
		StoreDetailsActivity s = details(StoreDetailsActivity.class, "拒店" + t);
		Button follow = s.findViewById(R.id.btn_attention);
		waitFor(() -> follow.getVisibility() == View.VISIBLE);
		// Following through the API after loading leaves the button at "关注"; the click draws the
		// server's refusal as a toast and the text stays.
		call("user/attentionMechAndStore.aspf", "uid", cust, "merchantUserId", store);
		follow.performClick();
		waitFor(() -> "已关注".equals(lastToast()));
		assertEquals("关注", follow.getText().toString());

		double lat = lat();
		String cid = coupon(user("2", "拒券" + t, lat), "拒券项" + t);
		located(lat);
		DiscountCouponActivity d = open(DiscountCouponActivity.class, new Intent());
		waitForText(d, "拒券" + t);
		// The coupon is received through the API behind the list, so the click meets the server's
		// refusal; a freshly opened list must show it received with btn_get disabled.
		call("coupon/receiveCoupon.aspf", "cid", cid, "uid", cust);
		row(d, "拒券" + t).findViewById(R.id.btn_get).performClick();
		waitFor(() -> "您已领取过该优惠券".equals(lastToast()));
		DiscountCouponActivity again = open(DiscountCouponActivity.class, new Intent());
		waitFor(() -> shows(row(again, "拒券" + t), "已领取"));
		assertFalse(row(again, "拒券" + t).findViewById(R.id.btn_get).isEnabled());
	}

	@Test
	public void emptySearchWordNoResultsAndNoChosenProjectAreChecked() throws Exception {
		String t = tag(), cp = newPhone();
		register(cp, "1", "客" + t);
		SearchActivity s = open(SearchActivity.class, new Intent());
		search(s, " ");
		assertEquals("请输入关键词", lastToast());
		search(s, "无此项" + t);
		waitFor(() -> shows(s.getWindow().getDecorView(), "暂无数据"));

		project(register(newPhone(), "3", "选师" + t), "选项" + t);
		login(cp);
		TechnicianDetailActivity d = details(TechnicianDetailActivity.class, "选师" + t);
		waitForText(d, "选项" + t);
		d.findViewById(R.id.tb_select).performClick();
		d.findViewById(R.id.btn_next).performClick();
		assertEquals("请选择项目", lastToast());
		assertEquals(null, shadowOf(d).getNextStartedActivity());
	}

	/** Jobs 7-10, 13, 17: a request that fails lets the screen go: no progress dialog stays over it, share waits for the project. */
	@Test
	public void failedRequestsCloseTheirProgressDialog() throws Exception {
		// failedLoad() covers screens whose first request fails; search is driven by hand because
		// its request only goes out on a search, and its dlg must close.
		failedLoad("search/searchAround.aspf", NearbyActivity.class, new Intent());
		failedLoad("search/searchCoupon.aspf", DiscountCouponActivity.class, new Intent());
		failedLoad("search/searchAppointment.aspf", ReservationBeautyActivity.class, new Intent());
		SearchActivity s = open(SearchActivity.class, new Intent());
		failing("search/searchByHomePage.aspf", () -> {
			search(s, "断网");
			waitFor(() -> !s.dlg.isShowing());
		});
		String t = tag(), cp = newPhone(), pid = project(register(cp, "2", "断店" + t), "断项" + t);
		login(cp);
		failedLoad("user/userAttentionList.aspf", MyAttentionActivity.class, new Intent());
		// The bean carries only an id, so the screen depends on the failing detail request; share
		// pressed before any detail must not show a ShareDialog.
		ProjectBean bean = new ProjectBean();
		bean.setProjectId(pid);
		failing("project/searchProjectDetail-validate.aspf", () -> {
			ProjectDeatilActivity p = open(ProjectDeatilActivity.class, new Intent().putExtra("project", bean));
			p.findViewById(R.id.btn_topRight).performClick(); // 详情未到
			assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		});
	}

	/** Job 7 paging: a pull-down searches the word as typed again; a pull-up adds the next page where the list stands. */
	@Test
	public void searchRefreshKeepsTheWordAndTheNextPageKeepsThePlace() throws Exception {
		// Eleven matches make a full page of 10 plus one. The word holds '+', which a form-encoded
		// query reads as a space unless escaped, so the refresh must send it as typed.
		String t = tag(), store = register(newPhone(), "2", "页店" + t), word = "C++护理" + t;
		for (int i = 0; i < 11; i++) {
			project(store, word + "-" + i);
		}
		SearchActivity s = open(SearchActivity.class, new Intent());
		search(s, word);
		PullToRefreshListView lv = s.findViewById(R.id.lv_search_data);
		waitFor(() -> rows(lv) == 10);
		pull(lv, PullToRefreshBase.Mode.PULL_FROM_START);
		settle();
		assertEquals(10, rows(lv));
		// Scrolling to row 6 first lets the test require that appending the 11th row leaves the
		// list away from its top.
		lv.getRefreshableView().setSelection(6);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		pull(lv, PullToRefreshBase.Mode.PULL_FROM_END);
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(11, rows(lv));
		assertTrue(lv.getRefreshableView().getFirstVisiblePosition() > 0);
	}

	/** Job 10: back on the coupon list after a pull-up, it loads from its first page again instead of adding the same page twice. */
	@Test
	public void couponListReloadsItsFirstPageOnResume() throws Exception {
		// lat 0 leaves the store unplaced; 11 coupons fill a first page of 10 plus one.
		String store = user("2", "页券店" + tag(), 0);
		for (int i = 0; i < 11; i++) {
			coupon(store, "页券项" + i);
		}
		ActivityController<DiscountCouponActivity> c = Robolectric.buildActivity(DiscountCouponActivity.class, new Intent()).setup();
		PullToRefreshListView lv = c.get().findViewById(R.id.lv_discount_coupon);
		waitFor(() -> rows(lv) == 10);
		pull(lv, PullToRefreshBase.Mode.PULL_FROM_END);
		settle();
		assertTrue(rows(lv) > 10);
		// Pause and resume must reload page one only: exactly 10 rows, not the 11 shown nor a page
		// appended twice.
		c.pause().resume();
		settle();
		assertEquals(10, rows(lv));
	}

	// ---- helpers ----

	private static String tag() {
		// The tail of a fresh phone number from index 6, used as the suffix in every name a test
		// creates.
		return newPhone().substring(6);
	}

	/** a latitude no registered user shares (they sit at 31.23) */
	private static double lat() {
		// Digits from index 7, last four kept by % 10000, divided by 1000: a tail of 4321 gives
		// 4.321 and latitude 24.321. Results lie in 20.000–29.999; parseInt throws on non-digits.
		return 20 + Integer.parseInt(newPhone().substring(7)) % 10000 / 1000.0;
	}

	/** registers a store or technician, placed at (lat, LON) when lat != 0 */
	private static String user(String category, String name, double lat) throws Exception {
		String phone = newPhone(), uid = register(phone, category, name);
		// Logging in with lat and lon is what places the user; with lat 0 the user stays without a
		// position.
		if (lat != 0) {
			call("user/login.aspf", "username", phone, "password", Tools.getMD5(PASSWORD), "lat", "" + lat, "lon", "" + LON);
		}
		return uid;
	}

	private static String project(String owner, String name) throws Exception {
		// name needs at least two characters for substring(2); every project gets price 98, time
		// 60 and category ids 1 and 11, and the new id comes from info.id.
		return call("project/saveNewProject-validate.aspf", "userId", owner, "projectName", name, "price", "98", "time", "60", "brand", "牌" + name,
				"memo", "介绍" + name.substring(2), "produectTypeId", "1", "produectTypeSecondId", "11").getJSONObject("info").getString("id");
	}

	private static void employ(String tech, String store) throws Exception {
		call("userInfomation/joinStore-validate.aspf", "userId", tech, "storeId", store);
		call("userInfomation/auditJoinStroe-validate.aspf", "userId", tech, "storeId", store, "status", "2");
	}

	/** a past booking of the merchant, commented by the customer with five stars */
	private static void served(String customer, String merchant, String pid, String comment) throws Exception {
		call("comment/userComment.aspf", "orderId", order(customer, merchant, pid, "2020-01-01 10:00"), "uid", customer, "comment", comment, "starLevel", "5");
	}

	/** a paid booking (by project ticket) of the merchant at a past time */
	private static String order(String customer, String merchant, String pid, String time) throws Exception {
		return call("alipay/createOrder.aspf", "userId", customer, "mechanicId", merchant, "projectIds", pid, "startTime", time, "payType", "ticket")
				.getString("orderId");
	}

	/** a 20 yuan coupon, 5 of them, on a new project of the store; returns its id */
	private static String coupon(String store, String projectName) throws Exception {
		// Each coupon gets a new project; the id returned is the first entry of the store's list,
		// so it is the new coupon's only when the store has one.
		call("coupon/distributionCoupon-validate.aspf", "merchantUserId", store, "projectId", project(store, projectName), "unitPrice", "20",
				"totalAmount", "5", "dueTime", "2099-12-31");
		return call("coupon/searchDistributionCoupon.aspf", "userId", store).getJSONArray("info").getJSONObject(0).getString("id");
	}

	/** opens a store's or technician's details with the bean SearchShopOrTechnicianAdapter puts for its search row */
	private static <T extends Activity> T details(Class<T> screen, String name) throws Exception {
		// Stores are searched with type "2" in storelist, technicians with type "3" in mechlist;
		// the first hit is used, so the name must be unique.
		boolean store = screen == StoreDetailsActivity.class;
		JSONObject row = call("search/searchByHomePage.aspf", "searchname", name, "type", store ? "2" : "3").getJSONArray(store ? "storelist" : "mechlist")
				.getJSONObject(0);
		return open(screen, new Intent().putExtra("bean", new Gson().fromJson(row.toString(), ShopOrTechnician.class)));
	}

	private static void search(SearchActivity s, String word) {
		((TextView) s.findViewById(R.id.et_keyword)).setText(word);
		find(s.getWindow().getDecorView(), "搜索", Button.class).performClick();
		idle();
	}

	private static ShareDialog share(Activity a) {
		// Fails unless the top-right button showed a ShareDialog that choosing WeChat then
		// dismissed; the dialog is returned for title and text checks.
		a.findViewById(R.id.btn_topRight).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ShareDialog && d.isShowing());
		d.findViewById(R.id.btn_wechat).performClick();
		assertFalse(d.isShowing());
		return (ShareDialog) d;
	}

	private static Intent next(Activity a, Class<?> screen) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " not started", i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** the deepest list row showing the text, or null */
	private static View row(Activity a, String text) {
		return row(a.getWindow().getDecorView(), text);
	}

	private static View row(View v, String text) {
		// Depth-first: a deeper match wins, and only otherwise does a direct child of an
		// AdapterView showing the text count, so the result is the innermost list row holding it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = ((ViewGroup) v).getChildAt(i), r = row(c, text);
			if (r != null || v instanceof AdapterView && shows(c, text)) {
				return r != null ? r : c;
			}
		}
		return null;
	}

	private static String firstName(Activity a) {
		TextView name = a.findViewById(R.id.tv_name);
		return name == null ? null : name.getText().toString();
	}

	private static View find(View v, String text, Class<?> type) {
		// A match is cast to TextView, so type must be a TextView subclass; the first match in
		// pre-order is returned, or null.
		if (type.isInstance(v) && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
