/*
 * Robolectric tests that drive the wallet screens against the test server. Each test seeds users,
 * projects, tickets, coupons or balances through server calls and logs in. It then opens an
 * activity, clicks views and waits for text or toasts, and finally checks the next started
 * activity or the rows in the server's store. The coupon helper and walletIntent let most tests
 * open MyWalletActivity directly instead of going through the wallet tab. One test swaps the
 * static WalletFragment.total and puts it back, so later tests see the real value.
 */
package com.lorvatia.mrj;

import static com.lorvatia.mrj.BookingTest.charge;
import static com.lorvatia.mrj.BookingTest.day;
import static com.lorvatia.mrj.BookingTest.employ;
import static com.lorvatia.mrj.BookingTest.exact;
import static com.lorvatia.mrj.BookingTest.order;
import static com.lorvatia.mrj.BookingTest.pickTime;
import static com.lorvatia.mrj.BookingTest.project;
import static com.lorvatia.mrj.BookingTest.relogin;
import static com.lorvatia.mrj.BookingTest.root;
import static com.lorvatia.mrj.BookingTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.MyWalletActivity;
import com.lorvatia.mrj.activity.OrderPayActivity;
import com.lorvatia.mrj.activity.PresentFriendActivity;
import com.lorvatia.mrj.activity.RemainDetailActivity;
import com.lorvatia.mrj.activity.SelectTechnicianActivity;
import com.lorvatia.mrj.activity.WithdrawDepositApplActivity;
import com.lorvatia.mrj.activity.WithdrawDepositMgrActivity;
import com.lorvatia.mrj.bean.ProjectBean;
import com.lorvatia.mrj.bean.WalletItem;
import com.lorvatia.mrj.fragment.WalletFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 16 (wallet tab) and 26 (withdrawal). */
public class WalletTest extends AppTest {

	@Test
	public void walletTabCardOpensWalletAndRecords() throws Exception {
		// In this file register is called with "3" for each technician, "2" for each store and "1"
		// for each customer.
		String tech = register(newPhone(), "3", "陈技师"), phone = newPhone(), me = register(phone, "1", "顾客");
		// Charging 100 and two tickets here is what later shows as "¥ 100" and "2张" on the wallet
		// card.
		charge(me, tech, "100", project(tech, "面膜护理", "60"), 2);
		// A score of 20 is added on top of the charge, which the wallet must show as "20分".
		call("userassets/chargeForUser-validate.aspf", "userId", me, "merchantUserId", tech, "score", "20");
		login(phone);
		failedLoad("userassets/searchUserAssetsByMerchantUserId.aspf", MyWalletActivity.class, walletIntent(me));
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.rb_wallet).performClick();
		waitForText(main, "陈技师");
		click(exact(root(main), "陈技师"));
		MyWalletActivity wallet = open(MyWalletActivity.class, started(main, MyWalletActivity.class));
		waitForText(wallet, "¥ 100");
		// The text is passed as the assertion message, so a failure names the missing label.
		for (String t : new String[] { "20分", "面膜护理", "2张" }) assertTrue(t, shows(root(wallet), t));
		wallet.findViewById(R.id.layout_all_remain_money).performClick();
		RemainDetailActivity records = open(RemainDetailActivity.class, started(wallet, RemainDetailActivity.class));
		// The balance record for the charge of 100 shows as "+100".
		waitForText(records, "+100");
	}

	@Test
	public void storeTicketGoesThroughSelectTechnicianToOrderPay() throws Exception {
		String store = register(newPhone(), "2", "美丽店"), phone = newPhone(), me = register(phone, "1", "顾客");
		String[] techs = { register(newPhone(), "3", "甲技师"), register(newPhone(), "3", "乙技师") };
		for (String t : techs) {
			// Both technicians work for the store and each offers a project with the same name as
			// the store's ticket.
			employ(store, t);
			project(t, "足疗+推拿", "90");
		}
		// A zero balance and a single ticket make the order payable only by that ticket.
		charge(me, store, "0", project(store, "足疗+推拿", "90"), 1);
		login(phone);
		MyWalletActivity wallet = open(MyWalletActivity.class, walletIntent(me));
		waitForText(wallet, "足疗+推拿");
		wallet.findViewById(R.id.btn_use_project_coupon).performClick();
		idle();
		click(exact(root(wallet), "足疗+推拿"));
		wallet.findViewById(R.id.btn_topRight).performClick();
		SelectTechnicianActivity select = open(SelectTechnicianActivity.class, started(wallet, SelectTechnicianActivity.class));
		waitForText(select, "乙技师"); // 门店的两位技师都列出
		assertTrue(shows(root(select), "甲技师"));
		View row = exact(root(select), "乙技师");
		// The row position is looked up from the view, so the click lands on 乙技师 whatever order
		// the server lists the technicians in.
		ListView lv = ((PullToRefreshListView) select.findViewById(R.id.lv_technician)).getRefreshableView();
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, pos);
		OrderPayActivity pay = open(OrderPayActivity.class, started(select, OrderPayActivity.class));
		// An order covered by a ticket is expected to hide the payment-method group.
		assertEquals(View.GONE, pay.findViewById(R.id.rg_pay).getVisibility());
		pickTime(pay, 1, 13);
		pay.findViewById(R.id.btn_pay).performClick();
		// The pay screen finishing is the signal that the order was submitted.
		waitFor(pay::isFinishing);
		Map<String, Object> o = server.store.where("orders", "userId", me).get(0);
		// The order goes to the second technician clicked (乙技师) and keeps the store as storeId.
		assertEquals(techs[1], o.get("mechid"));
		assertEquals(store, o.get("storeId"));
		// The single ticket use is spent, so 1 becomes 0.
		assertEquals(0, server.store.where("tickets", "uid", me).get(0).get("surplusAmount"));
	}

	@Test
	public void ticketChoiceFollowsRecycledRows() throws Exception {
		String tech = register(newPhone(), "3", "林技师"), phone = newPhone(), me = register(phone, "1", "顾客");
		JSONObject[] ps = { project(tech, "足疗", "90"), project(tech, "刮痧", "50"), project(tech, "拔罐", "40") };
		int[] due = { 30, 30, -1 }; // the 拔罐 ticket has expired
		for (int i = 0; i < ps.length; i++) {
			// Each ticket gives one use of its project and expires day(due[i]), so the third has
			// already lapsed.
			call("userassets/chargeForUser-validate.aspf", "userId", me, "merchantUserId", tech, "projectId", ps[i].getString("id"), "projectAmount",
					"1", "overTime", day(due[i]));
		}
		login(phone);
		MyWalletActivity wallet = open(MyWalletActivity.class, walletIntent(me));
		waitForText(wallet, "拔罐");
		wallet.findViewById(R.id.btn_use_project_coupon).performClick();
		idle();
		ListView lv = wallet.findViewById(R.id.lv_project_coupon);
		// Checks the first row (足疗) before any recycling.
		lv.getChildAt(0).performClick();
		// Recycling hands the adapter an already bound row, so the choice must follow the ticket
		// and not the view.
		lv.getAdapter().getView(2, lv.getChildAt(1), lv).performClick(); // 刮痧's row reused for the expired ticket
		lv.getAdapter().getView(1, lv.getChildAt(0), lv).performClick(); // the checked 足疗 row reused for 刮痧
		wallet.findViewById(R.id.btn_topRight).performClick();
		// The chosen tickets arrive merged into the first ProjectBean of the "projectBeans" extra.
		ProjectBean chosen = (ProjectBean) ((List<?>) started(wallet, OrderPayActivity.class).getSerializableExtra("projectBeans")).get(0);
		List<Map<String, Object>> k = server.store.where("tickets", "uid", me);
		// Only 足疗 and 刮痧 may remain chosen, with their ticket ids joined in the store's order and
		// the expired one left out.
		assertEquals(Arrays.asList("足疗,刮痧", "120", k.get(0).get("id") + "," + k.get(1).get("id")),
				Arrays.asList(chosen.getProjectName(), chosen.getProjectTime(), chosen.getTicketIds()));
	}

	@Test
	public void couponPaysReducedPriceAndReloadClearsUsedTicketsAndCoupons() throws Exception {
		String tech = register(newPhone(), "3", "何技师"), phone = newPhone(), me = register(phone, "1", "顾客");
		JSONObject p = project(tech, "美甲", "100");
		charge(me, tech, "100", p, 1);
		// A 30 deduction coupon for the same 100 project as the ticket.
		coupon(me, tech, p, "30");
		login(phone);
		// An ActivityController keeps this wallet instance so it can be paused and resumed, which
		// makes it reload its data on return.
		ActivityController<MyWalletActivity> c = Robolectric.buildActivity(MyWalletActivity.class, walletIntent(me)).setup();
		MyWalletActivity wallet = c.get();
		waitForText(wallet, "30元抵扣券");
		assertTrue(shows(root(wallet), "1张"));
		exact(root(wallet), "使用").performClick();
		// Pausing before the pay screen opens lets the later resume run the wallet's reload.
		c.pause();
		OrderPayActivity pay = open(OrderPayActivity.class, started(wallet, OrderPayActivity.class));
		waitForText(pay, "余额: ¥100");
		// 100 minus the 30 coupon gives 70.0.
		assertTrue(shows(root(pay), "合计: ¥70.0"));
		pickTime(pay, 1, 15);
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(pay::isFinishing);
		// Paying marks the coupon used ("Y") in the server's store.
		assertEquals("Y", server.store.where("userCoupons", "uid", me).get(0).get("used"));
		call("userassets/downTicket-validate.aspf", "userId", me, "merchantUserId", tech, "projectId", p.getString("id")); // 门店扣掉项目券
		c.resume(); // 回到钱包: 余额 100 - 70, 券都用完了
		waitForText(wallet, "¥ 30");
		idle();
		// After the reload both the spent coupon and the deducted ticket are gone from the screen.
		assertFalse(shows(root(wallet), "30元抵扣券"));
		assertFalse(shows(root(wallet), "1张"));
	}

	@Test
	public void storeEmployeePausesCardsAndWithdrawal() throws Exception {
		String store = register(newPhone(), "2", "小店"), tp = newPhone(), tech = register(tp, "3", "郑技师"), phone = newPhone(),
				me = register(phone, "1", "顾客");
		// Employing the technician by a store is what pauses that technician's cards and
		// withdrawal in this test.
		employ(store, tech);
		JSONObject p = project(tech, "刮痧", "50");
		charge(me, tech, "0", p, 1);
		coupon(me, tech, p, "10");
		login(phone);
		MyWalletActivity wallet = open(MyWalletActivity.class, walletIntent(me));
		waitForText(wallet, "10元抵扣券");
		View screen = root(wallet);
		wallet.findViewById(R.id.btn_use_project_coupon).performClick();
		// Each of the three entry points answers with its own toast text.
		assertEquals("项目券暂停使用，请联系派发人", lastToast());
		exact(screen, "使用").performClick();
		assertEquals("该优惠券暂停使用，请联系派发人", lastToast());
		exact(screen, "送好友").performClick();
		assertEquals("该项目券暂停使用，请联系派发人", lastToast());
		// None of the three clicks may start another activity.
		assertEquals(null, shadowOf(wallet).getNextStartedActivity());

		relogin(this, tp); // 门店员工也不能提现
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.rb_wallet).performClick();
		waitForText(main, "我的资产: ¥0");
		main.findViewById(R.id.btn_topRight).performClick();
		assertEquals("您没有此权限", lastToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void giveTicketToFriend() throws Exception {
		String tech = register(newPhone(), "3", "黄技师"), phone = newPhone(), me = register(phone, "1", "顾客");
		// The friend is registered and the stranger never is, which drives the third error case.
		String friend = newPhone(), stranger = newPhone();
		register(friend, "1", "好友");
		charge(me, tech, "0", project(tech, "拔罐", "40"), 3);
		login(phone);
		MyWalletActivity wallet = open(MyWalletActivity.class, walletIntent(me));
		waitForText(wallet, "拔罐");
		exact(root(wallet), "送好友").performClick();
		PresentFriendActivity give = open(PresentFriendActivity.class, started(wallet, PresentFriendActivity.class));
		EditText number = give.findViewById(R.id.et_number), to = give.findViewById(R.id.et_friend_phone);
		// Each case is count, phone and expected toast: an empty count, the customer's own phone,
		// and an unregistered phone.
		String[][] cases = { { "", friend, "请输入数量" }, { "2", phone, "请输入正确的好友号码" }, { "2", stranger, "该好友还未注册" } };
		for (String[] k : cases) {
			number.setText(k[0]);
			to.setText(k[1]);
			give.findViewById(R.id.btn_confirm).performClick();
			// Waits rather than asserts at once, because the check may need a server lookup before
			// the toast appears.
			waitFor(() -> k[2].equals(lastToast()));
		}
		// The count field still holds "2" from the last case, so only the phone changes.
		to.setText(friend);
		give.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "赠送成功"));
		Object friendUid = server.store.find("users", "userName", friend).get("uid");
		// Giving 2 of the 3 tickets leaves the friend with 2 and the customer with 1.
		assertEquals(2, server.store.where("tickets", "uid", friendUid).get(0).get("surplusAmount"));
		assertEquals(1, server.store.where("tickets", "uid", me).get(0).get("surplusAmount"));
	}

	@Test
	public void withdrawalSettingsAndApplicationFromWalletTab() throws Exception {
		String tp = newPhone(), tech = register(tp, "3", "蔡技师"), me = register(newPhone(), "1", "顾客");
		// A null project with 0 tickets charges balance only.
		charge(me, tech, "100", null, 0);
		order(me, tech, project(tech, "推拿", "100"), day(-1) + " 09:00");
		login(tp);
		// The withdrawal settings screen saves the Alipay account to the technician's user row.
		WithdrawDepositMgrActivity mgr = open(WithdrawDepositMgrActivity.class, new Intent());
		((EditText) mgr.findViewById(R.id.et_alipay)).setText("cai@pay.cn");
		mgr.findViewById(R.id.btn_confirm).performClick();
		waitFor(mgr::isFinishing);
		assertEquals("cai@pay.cn", server.store.find("users", "id", tech).get("alipay"));

		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.rb_wallet).performClick();
		waitForText(main, "我的资产: ¥100");
		main.findViewById(R.id.btn_topRight).performClick();
		WithdrawDepositApplActivity appl = open(WithdrawDepositApplActivity.class, started(main, WithdrawDepositApplActivity.class));
		waitForText(appl, "提现要收取5%平台使用费");
		// The application screen prefills the account saved in the settings step.
		waitFor(() -> "cai@pay.cn".equals(((TextView) appl.findViewById(R.id.et_alipay)).getText().toString()));
		((EditText) appl.findViewById(R.id.et_name)).setText("蔡");
		((EditText) appl.findViewById(R.id.et_money)).setText("150");
		appl.findViewById(R.id.btn_confirm).performClick();
		assertEquals("提现金额不能大于当前已有金额", lastToast());
		((EditText) appl.findViewById(R.id.et_money)).setText(".");
		appl.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入正确的提现金额", lastToast());
		// WalletFragment.total is static and is read by the application screen, so nulling it
		// simulates assets that never loaded.
		String total = WalletFragment.total;
		WalletFragment.total = null; // 资产未取到
		((EditText) appl.findViewById(R.id.et_money)).setText("40");
		// With no assets known, even 40 is rejected.
		appl.findViewById(R.id.btn_confirm).performClick();
		assertEquals("提现金额不能大于当前已有金额", lastToast());
		// With the total restored, the same 40 now goes through.
		WalletFragment.total = total;
		appl.findViewById(R.id.btn_confirm).performClick();
		waitFor(appl::isFinishing);
		// The withdrawal is expected as the technician's second record in the store.
		Map<String, Object> r = server.store.where("records", "uid", tech).get(1);
		// The record holds the full -40, not the 38 left after the 5% fee.
		assertEquals("-40", r.get("amount"));
		assertEquals("cai@pay.cn", r.get("alipay"));
	}

	/** the merchant hands out a deduction coupon and the member grabs it */
	private static void coupon(String me, String merchant, JSONObject p, String value) throws Exception {
		// The merchant distributes five coupons of the given value that fall due in 30 days.
		call("coupon/distributionCoupon-validate.aspf", "merchantUserId", merchant, "projectId", p.getString("id"), "unitPrice", value,
				"totalAmount", "5", "dueTime", day(30));
		JSONArray l = call("coupon/searchDistributionCoupon.aspf", "userId", merchant).getJSONArray("info");
		// The first distribution the merchant lists is taken, which is the only one each test
		// creates.
		call("coupon/receiveCoupon.aspf", "cid", l.getJSONObject(0).getString("id"), "uid", me);
	}

	/** MyWalletActivity's intent as a wallet tab card (WalletAdapter) puts it */
	private static Intent walletIntent(String me) throws Exception {
		// The customer's first asset card is used; each test that calls this gives the customer
		// one merchant.
		JSONObject card = call("userassets/userAssets.aspf", "uid", me).getJSONArray("asstslist").getJSONObject(0);
		// Gson maps the card's JSON onto WalletItem, as the wallet tab's adapter would pass it.
		return new Intent().putExtra("walletItem", new Gson().fromJson(card.toString(), WalletItem.class));
	}

	/** clicks the list row holding the view */
	private static void click(View v) {
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		// Lets the work queued by the click run before the test checks the screen.
		idle();
	}
}
