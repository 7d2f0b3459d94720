// Stand-in replacement of the app's server, for tests and tries: bookings, orders, comments, wallets, coupons, members, groups, withdrawals.
package mrjserver;

import static mrjserver.UserRoutes.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** orders.st: "0" unpaid, "1" paid, "3" commented, "-1" cancelled; the app's statu adds "2" = served, to comment */
class BookingRoutes {
	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd"), MIN = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static final long M30 = 1800000;

	static void register(MrjServer s) {
		// 预约与订单
		s.route("/user/searchUserBalance.aspf", q -> map("balance", fmt(number(card(q.need("userId"), q.need("merchantUserId"), false).get("surplusMoney")))));
		s.route("/myAppointment/checkAppointmentTime.aspf", q -> {
			long t = time(q.need("startTime"));
			if (t < System.currentTimeMillis()) throw new Fail("预约时间已过，请重新选择");
			free(user(q.need("mechanicId")), t, mins(q.num("projectTime", 0)));
			return null;
		});
		s.route("/alipay/createOrder.aspf", q -> {
			Map<String, Object> cu = user(q.need("userId")), me = user(q.need("mechanicId"));
			String sid = val(q.get("storeId")), mid = sid != null ? sid : me.get("uid").toString(), pt = q.need("payType");
			if (sid == null) sid = "2".equals(me.get("category")) ? mid : "1".equals(me.get("userType")) ? me.get("storeId").toString() : "";
			List<Map<String, Object>> ps = new ArrayList<>(), ts = new ArrayList<>(), cs = new ArrayList<>();
			String names = "", seconds = "";
			int dur = 0;
			double price = 0;
			for (String id : q.need("projectIds").split(",")) {
				Map<String, Object> p = project(id);
				ps.add(p);
				names = join(names, p.get("projectName"));
				if (!seconds.contains(String.valueOf(p.get("secondname")))) seconds = join(seconds, p.get("secondname"));
				dur += (int) number(p.get("projectTime"));
				price += number(p.get("price"));
			}
			long t = time(q.need("startTime"));
			dur = mins(q.num("projectTime", dur));
			free(me, t, dur);
			for (String id : list(q.get("ticketId"))) {
				Map<String, Object> k = st.find("tickets", "id", id);
				if (k == null || !k.get("uid").equals(cu.get("uid")) || (int) k.get("surplusAmount") < 1 || expired(k)) throw new Fail("项目券不足或已过期");
				ts.add(k);
			}
			for (String id : list(q.get("couponId"))) {
				Map<String, Object> c = st.find("userCoupons", "id", id);
				if (c == null || !c.get("uid").equals(cu.get("uid")) || "Y".equals(c.get("used")) || expired(c)) throw new Fail("抵扣券不可用");
				cs.add(c);
				price -= number(c.get("unitPrice"));
			}
			if (pt.equals("ticket")) price = 0;
			price = Math.max(0, price);
			Map<String, Object> a = card(cu.get("uid"), mid, false);
			if (pt.equals("balance") && number(a.get("surplusMoney")) < price) throw new Fail("余额不足，请选择其他支付方式");
			Map<String, Object> o = st.insert("orders", map("mechid", me.get("uid"), "storeId", sid, "userId", cu.get("uid"), "merchantUserId", mid,
					"projectIds", q.get("projectIds"), "projectName", names, "secondname", seconds, "startTime", MIN.format(new Date(t)),
					"endTime", MIN.format(new Date(t + dur * 60000L)), "projectTime", String.valueOf(dur), "price", fmt(price), "payType", pt,
					"ticketIds", str(q, "ticketId"), "couponIds", str(q, "couponId"), "memo", str(q, "memo"), "serviceAddress",
					user(sid.isEmpty() ? me.get("uid") : sid).get("address"), "st", pt.equals("online") ? "0" : "1", "createTime", now()));
			o.put("orderId", o.get("id"));
			if (!pt.equals("online")) {
				for (Map<String, Object> k : ts) {
					k.put("surplusAmount", (int) k.get("surplusAmount") - 1);
					record(cu.get("uid"), mid, "3", "-1", k.get("projectName"), "预约使用", "2");
				}
				for (Map<String, Object> c : cs) c.put("used", "Y");
				if (pt.equals("balance") && price > 0) {
					card(cu.get("uid"), mid, true).put("surplusMoney", number(a.get("surplusMoney")) - price);
					record(cu.get("uid"), mid, "1", "-" + fmt(price), "消费", names, "2");
				}
				if (price > 0) record(mid, cu.get("uid"), "4", "+" + fmt(price), "预约收入", cu.get("name") + " " + names, "4").put("orderId", o.get("id"));
			}
			return map("orderId", o.get("id"), "statu", o.get("st"));
		});
		Route unpaid = q -> map("orderId", str(q, "orderId"), "statu", "0", "msg", "在线支付暂不可用，订单未支付");
		s.route("/alipay/payCallback.aspf", unpaid);
		s.route("/tenpay/payCallback.aspf", unpaid);
		s.route("/appointmentDetail/removeAppointment.aspf", q -> {
			Map<String, Object> o = order(q.need("orderid"));
			if (!statu(o).matches("[01]")) throw new Fail("该预约不能取消");
			if ("1".equals(o.get("st"))) {
				Object uid = o.get("userId"), mid = o.get("merchantUserId");
				for (String id : list((String) o.get("ticketIds"))) {
					Map<String, Object> k = st.find("tickets", "id", id);
					k.put("surplusAmount", (int) k.get("surplusAmount") + 1);
					record(uid, mid, "3", "+1", k.get("projectName"), "取消预约退回", "4");
				}
				for (String id : list((String) o.get("couponIds"))) st.find("userCoupons", "id", id).put("used", "N");
				double p = number(o.get("price"));
				if ("balance".equals(o.get("payType")) && p > 0) {
					Map<String, Object> a = card(uid, mid, true);
					a.put("surplusMoney", number(a.get("surplusMoney")) + p);
					record(uid, mid, "1", "+" + fmt(p), "退款", "取消预约 " + o.get("projectName"), "4");
				}
				st.table("records").removeIf(r -> o.get("id").equals(r.get("orderId")));
			}
			o.put("st", "-1");
			return null;
		});
		s.route("/appointmentDetail/searchUserAppointmentDetail.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> o : st.where("orders", "userId", q.need("uid")))
				if (!"-1".equals(o.get("st"))) l.add(orderView(o, true));
			return map("userppointment", paged(q, rev(l)));
		});
		s.route("/appointmentDetail/searchAppointmentDetail-validate.aspf", q -> info(paged(q, rev(served(q.need("userId"), false)))));
		s.route("/appointmentDetail/searchStoreAppointmentDetail-validate.aspf", q -> info(paged(q, rev(served(q.need("userId"), true)))));
		s.route("/comment/userComment.aspf", q -> {
			Map<String, Object> o = order(q.need("orderId")), u = user(q.need("uid"));
			if (!o.get("userId").equals(u.get("uid"))) throw new Fail("只能评价自己的订单");
			if ("3".equals(o.get("st"))) throw new Fail("您已评价过该订单");
			if (!"2".equals(statu(o))) throw new Fail("服务完成后才能评价");
			st.insert("comments", map("uid", u.get("uid"), "username", u.get("name"), "comment", str(q, "comment"), "starLevel", q.need("starLevel"),
					"mechid", o.get("mechid"), "storeId", o.get("storeId"), "orderId", o.get("id"), "createtime", now()));
			o.put("st", "3");
			return null;
		});

		// 日历
		s.route("/appointment/searchAppointmentList-validate.aspf", q -> {
			String uid = user(q.need("userId")).get("uid").toString();
			List<Map<String, Object>> l = new ArrayList<>();
			long d0 = day(DAY.format(new Date()));
			for (int i = 0; i < 7; i++) {
				String day = DAY.format(new Date(d0 + i * 48 * M30));
				l.add(map("id", day, "time", day.substring(5), "point", points(uid, day(day))));
			}
			return info(l);
		});
		s.route("/appointment/searchStoreAppointmentList-validate.aspf", q -> {
			Map<String, Object> store = user(q.need("userId"));
			long d0 = day(q.need("time"));
			List<Map<String, Object>> l = new ArrayList<>(), us = employees(store.get("uid").toString());
			us.add(0, store);
			for (Map<String, Object> u : us) l.add(map("id", u.get("uid"), "name", u.get("name"), "point", points(u.get("uid"), d0)));
			return info(l);
		});
		s.route("/myAppointment/saveMyAppointment-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId"));
			long a = time(q.need("startTime")), b = time(q.need("endTime"));
			if (b <= a) throw new Fail("结束时间必须晚于开始时间");
			free(u, a, (int) ((b - a) / 60000));
			st.insert("myAppointments", map("userId", u.get("uid"), "startTime", MIN.format(new Date(a)), "endTime", MIN.format(new Date(b)), "remark",
					str(q, "remark"), "createTime", now()));
			return null;
		});
		s.route("/myAppointment/deleteMyAppointment-validate.aspf", q -> {
			for (String id : q.need("ids").split(",")) st.delete("myAppointments", "id", id);
			return null;
		});
		s.route("/myAppointment/searchMyAppointment-validate.aspf", q -> info(paged(q, rev(st.where("myAppointments", "userId", q.need("userId"))))));

		// 钱包
		s.route("/userassets/userAssets.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> a : paged(q, st.where("assets", "uid", q.need("uid")))) l.add(wallet(a));
			return map("asstslist", l);
		});
		s.route("/userassets/searchUserAssetsByMerchantUserId.aspf", q -> wallet(card(q.need("uid"), q.need("merchantUserId"), false)));
		s.route("/userassets/chargeForUser-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId")), m = user(q.need("merchantUserId"));
			Object uid = u.get("uid"), mid = m.get("uid");
			double money = number(q.get("amount")), score = number(q.get("score"));
			int n = q.num("projectAmount", 0);
			String pid = val(q.get("projectId"));
			if (money < 0 || score < 0 || n < 0 || money + score + n == 0 || (pid != null) != (n > 0)) throw new Fail("请填写正确的充值内容");
			Map<String, Object> p = pid == null ? null : project(pid), a = card(uid, mid, true);
			if (money > 0) {
				add(a, "Money", money);
				record(uid, mid, "1", "+" + fmt(money), "充值", str(q, "amontRemark"), "1");
			}
			if (score > 0) {
				add(a, "Integral", score);
				record(uid, mid, "2", "+" + fmt(score), "积分充值", str(q, "scoreRemark"), "1");
			}
			if (p != null) {
				String due = norm(q.need("overTime"));
				Map<String, Object> k = null;
				for (Map<String, Object> o : tickets(uid, mid))
					if (o.get("projectId").equals(p.get("id")) && o.get("dueTime").equals(due)) k = o;
				if (k == null) k = st.insert("tickets", map("uid", uid, "merchantUserId", mid, "projectId", p.get("id"), "projectName", p.get("projectName"),
						"price", p.get("price"), "projectTime", p.get("projectTime"), "surplusAmount", 0, "dueTime", due));
				k.put("surplusAmount", (int) k.get("surplusAmount") + n);
				record(uid, mid, "3", "+" + n, p.get("projectName"), "项目券充值", "1");
			}
			return null;
		});
		s.route("/userassets/downAssets-validate.aspf", q -> {
			boolean money = !"2".equals(q.get("type"));
			Map<String, Object> a = card(q.need("userId"), q.need("merchantUserId"), false);
			double n = number(q.need("amount"));
			if (n <= 0) throw new Fail("请输入正确的数量");
			if (n > number(a.get(money ? "surplusMoney" : "surplusIntegral"))) throw new Fail(money ? "余额不足" : "积分不足");
			a.put(money ? "surplusMoney" : "surplusIntegral", number(a.get(money ? "surplusMoney" : "surplusIntegral")) - n);
			record(a.get("uid"), a.get("merchantUserId"), money ? "1" : "2", "-" + fmt(n), money ? "余额抵扣" : "积分抵扣", str(q, "remark"), "2");
			return null;
		});
		s.route("/userassets/downTicket-validate.aspf", q -> {
			Map<String, Object> k = null;
			for (Map<String, Object> o : tickets(q.need("userId"), q.need("merchantUserId")))
				if (o.get("projectId").equals(q.need("projectId")) && (int) o.get("surplusAmount") > 0 && !expired(o) && k == null) k = o;
			if (k == null) throw new Fail("项目券不足");
			k.put("surplusAmount", (int) k.get("surplusAmount") - 1);
			record(k.get("uid"), k.get("merchantUserId"), "3", "-1", k.get("projectName"), str(q, "remark"), "2");
			return null;
		});
		s.route("/userassets/giveTicketToFriend.aspf", q -> {
			Map<String, Object> k = st.find("tickets", "id", q.need("ticketId")), f = st.find("users", "userName", q.need("userName"));
			int n = q.num("count", 0);
			if (k == null || expired(k)) throw new Fail("项目券不存在或已过期");
			if (f == null) throw new Fail("该好友还未注册");
			if (f.get("uid").equals(k.get("uid"))) throw new Fail("不能赠送给自己");
			if (n < 1 || n > (int) k.get("surplusAmount")) throw new Fail("您的项目券不足，请重新输入");
			Object mid = k.get("merchantUserId");
			Map<String, Object> g = null;
			for (Map<String, Object> o : tickets(f.get("uid"), mid))
				if (o.get("projectId").equals(k.get("projectId")) && o.get("dueTime").equals(k.get("dueTime"))) g = o;
			if (g == null) {
				g = new LinkedHashMap<>(k);
				g.remove("id");
				g.put("uid", f.get("uid"));
				g.put("surplusAmount", 0);
				st.insert("tickets", g);
				card(f.get("uid"), mid, true);
			}
			k.put("surplusAmount", (int) k.get("surplusAmount") - n);
			g.put("surplusAmount", (int) g.get("surplusAmount") + n);
			record(k.get("uid"), mid, "3", "-" + n, k.get("projectName"), "赠送给" + f.get("userName"), "3");
			record(f.get("uid"), mid, "3", "+" + n, k.get("projectName"), "好友" + user(k.get("uid")).get("userName") + "赠送", "1");
			return null;
		});
		s.route("/userassets/searChMechanicByTicket.aspf", q -> {
			List<String> names = list(q.get("ticketName"));
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> u : employees(q.need("uid"))) {
				boolean ok = names.isEmpty();
				for (Map<String, Object> p : st.where("projects", "uid", u.get("uid"))) ok |= names.contains(String.valueOf(p.get("projectName")));
				if (ok) l.add(shop(u, q));
			}
			return map("mechlist", paged(q, l));
		});

		// 记录
		s.route("/userAssetsRecord/searchPhoneUserRecords.aspf", q -> map("recordslist", paged(q, records(q.need("uid"), q.need("merchantUserId"), q.need("type")))));
		s.route("/userAssetsRecord/searchAssetsRecord-validate.aspf", q -> info(paged(q, records(q.need("userId"), q.need("merchantUserId"), q.need("type")))));
		s.route("/userAssetsRecord/searchRecordList-validate.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> r : st.where("records", "uid", q.need("userId")))
				if (String.valueOf(r.get("type")).matches("[45]")) l.add(r);
			double[] e = earnings(q.get("userId"));
			return map("info", paged(q, rev(l)), "total", fmt(e[0]), "confirmedTotal", fmt(e[1]));
		});

		// 优惠券
		s.route("/coupon/distributionCoupon-validate.aspf", q -> {
			Map<String, Object> m = user(q.need("merchantUserId")), p = project(q.need("projectId"));
			double v = number(q.need("unitPrice"));
			int n = q.num("totalAmount", 0);
			if (v <= 0 || n <= 0) throw new Fail("请输入正确的金额和数量");
			if (v > number(p.get("price"))) throw new Fail("优惠券抵扣金额不能大于该项目的价格");
			st.insert("coupons", map("uid", m.get("uid"), "projectId", p.get("id"), "projectName", p.get("projectName"), "price", p.get("price"), "projectTime",
					p.get("projectTime"), "unitPrice", fmt(v), "totalAmount", n, "surplusAmount", n, "dueTime", norm(q.need("dueTime")), "createTime", now()));
			return null;
		});
		s.route("/coupon/searchDistributionCoupon.aspf", q -> info(paged(q, rev(st.where("coupons", "uid", q.need("userId"))))));
		s.route("/search/searchCoupon.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> c : st.table("coupons")) {
				Map<String, Object> m = st.find("users", "id", c.get("uid"));
				if (expired(c) || m == null) continue;
				Map<String, Object> o = new LinkedHashMap<>(c);
				boolean got = false;
				for (Map<String, Object> u : st.where("userCoupons", "cid", c.get("id"))) got |= u.get("uid").equals(q.get("uid"));
				o.putAll(map("name", m.get("name"), "distance", Long.parseLong(dist(q, m)), "isReceive", got ? "Y" : "N"));
				l.add(o);
			}
			return map("couponlist", paged(q, byDistance(l)));
		});
		s.route("/coupon/receiveCoupon.aspf", q -> {
			Map<String, Object> c = st.find("coupons", "id", q.need("cid")), u = user(q.need("uid"));
			if (c == null || expired(c)) throw new Fail("优惠券不存在或已过期");
			for (Map<String, Object> o : st.where("userCoupons", "cid", c.get("id")))
				if (o.get("uid").equals(u.get("uid"))) throw new Fail("您已领取过该优惠券");
			if ((int) c.get("surplusAmount") < 1) throw new Fail("优惠券已抢光");
			c.put("surplusAmount", (int) c.get("surplusAmount") - 1);
			st.insert("userCoupons", map("cid", c.get("id"), "uid", u.get("uid"), "merchantUserId", c.get("uid"), "projectId", c.get("projectId"), "projectName",
					c.get("projectName"), "projectTime", c.get("projectTime"), "projectPrice", c.get("price"), "unitPrice", c.get("unitPrice"), "dueTime",
					c.get("dueTime"), "used", "N", "createTime", now()));
			card(u.get("uid"), c.get("uid"), true);
			return null;
		});

		// 会员与分组
		s.route("/userAttention/searchMyAttention-validate.aspf", q -> {
			String mid = user(q.need("userId")).get("uid").toString();
			for (Map<String, Object> a : st.where("attentions", "merchantUserId", mid)) member(mid, a.get("uid"));
			for (Map<String, Object> a : st.where("assets", "merchantUserId", mid)) member(mid, a.get("uid"));
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> g : groups(mid)) {
				List<Map<String, Object>> c = new ArrayList<>();
				for (Map<String, Object> m : st.where("members", "merchantUserId", mid)) {
					Map<String, Object> u = st.find("users", "id", m.get("userId"));
					if (u != null && m.get("groupId").equals(g.get("id")))
						c.add(map("id", m.get("id"), "userId", m.get("userId"), "nickName", u.get("name"), "phone", u.get("userName"), "remark", m.get("remark"),
								"totalIntegral", fmt(number(card(m.get("userId"), mid, false).get("totalIntegral")))));
				}
				l.add(map("groupName", g.get("name"), "children", c));
			}
			return info(l);
		});
		s.route("/userAttention/updateRemark-validate.aspf", q -> {
			Map<String, Object> m = st.find("members", "id", q.need("id"));
			if (m == null) throw new Fail("会员不存在");
			String g = val(q.get("groupId"));
			if (g != null && !g.equals("0") && st.find("groups", "id", g) == null) throw new Fail("分组不存在");
			if (q.get("remark") != null) m.put("remark", q.get("remark"));
			if (g != null) m.put("groupId", g);
			return null;
		});
		s.route("/group/searchMyGroup-validate.aspf", q -> info(groups(user(q.need("userId")).get("uid"))));
		s.route("/group/saveGroup-validate.aspf", q -> {
			Object uid = user(q.need("userId")).get("uid");
			String name = q.need("name").trim();
			taken(uid, name, null);
			return info(st.insert("groups", map("userId", uid, "name", name)));
		});
		s.route("/group/deleteGroup-validate.aspf", q -> {
			String id = q.need("id");
			st.delete("groups", "id", id);
			for (Map<String, Object> m : st.where("members", "groupId", id)) m.put("groupId", "0");
			return null;
		});
		s.route("/group/updateGroupName-validate.aspf", q -> {
			Map<String, Object> g = st.find("groups", "id", q.need("id"));
			if (g == null) throw new Fail("分组不存在");
			String name = q.need("name").trim();
			taken(g.get("userId"), name, g);
			g.put("name", name);
			return null;
		});

		// 提现
		s.route("/burseCash/searchMyInformation-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId"));
			double[] e = earnings(u.get("uid"));
			return info(map("alipay", u.get("alipay"), "bankName", u.get("bankName"), "bankCard", u.get("bankCard"), "total", fmt(e[0]), "confirmedTotal", fmt(e[1])));
		});
		s.route("/burseCash/searchRate-validate.aspf", q -> info(fmt(rate() * 100)));
		s.route("/burseCash/saveAssetsRecord-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId"));
			double n = number(q.need("cashAmount"));
			if ("1".equals(u.get("userType"))) throw new Fail("您没有此权限");
			if (n <= 0) throw new Fail("请输入正确的提现金额");
			if (n > earnings(u.get("uid"))[0]) throw new Fail("提现金额不能大于当前已有金额");
			record(u.get("uid"), "", "5", "-" + fmt(n), "提现", "提现", "2").putAll(map("applyName", q.need("applyName"), "alipay", str(q, "alipay"), "bankCard",
					str(q, "bankCard"), "bankName", str(q, "bankName"), "fee", fmt(n * rate())));
			return null;
		});
	}

	static double number(Object o) {
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String fmt(double v) {
		v = Math.round(v * 100) / 100.0;
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	/** null for absent, empty, "null" or -1 */
	static String val(String s) {
		return s == null || s.isEmpty() || s.equals("null") || s.equals("-1") ? null : s;
	}

	static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		if (s != null) for (String p : s.split(","))
			if (!p.trim().isEmpty()) l.add(p.trim());
		return l;
	}

	static String join(String all, Object s) {
		return all.isEmpty() ? String.valueOf(s) : all + "," + s;
	}

	static <T> List<T> rev(List<T> l) {
		Collections.reverse(l);
		return l;
	}

	static long time(String s) throws Fail {
		try {
			return MIN.parse(s).getTime();
		} catch (Exception e) {
			throw new Fail("时间格式错误");
		}
	}

	static long day(String s) throws Fail {
		try {
			return DAY.parse(s).getTime();
		} catch (Exception e) {
			throw new Fail("日期格式错误");
		}
	}

	static String norm(String s) throws Fail {
		return DAY.format(new Date(day(s)));
	}

	static boolean expired(Map<String, Object> r) {
		return String.valueOf(r.get("dueTime")).compareTo(DAY.format(new Date())) < 0;
	}

	static int mins(int m) {
		return m > 0 ? m : 60;
	}

	static double rate() {
		return number(st.seed.get("withdrawRate"));
	}

	static Map<String, Object> order(String id) throws Fail {
		Map<String, Object> o = st.find("orders", "id", id);
		if (o == null) throw new Fail("订单不存在");
		return o;
	}

	static String statu(Map<String, Object> o) {
		return "1".equals(o.get("st")) && startPassed(o) ? "2" : String.valueOf(o.get("st"));
	}

	static boolean startPassed(Map<String, Object> o) {
		try {
			return time(o.get("startTime").toString()) < System.currentTimeMillis();
		} catch (Fail e) {
			return false;
		}
	}

	/** an order as OrderBean: name/phone are the other side's, jName the technician's */
	static Map<String, Object> orderView(Map<String, Object> o, boolean customer) {
		Map<String, Object> m = new LinkedHashMap<>(o), me = st.find("users", "id", o.get("mechid")), cu = st.find("users", "id", o.get("userId")),
				other = customer ? me : cu;
		m.putAll(map("uid", o.get("mechid"), "statu", statu(o), "categoryName", o.get("secondname"), "name", other == null ? "" : other.get("name"),
				"phone", other == null ? "" : other.get("phone"), "jName", me == null ? "" : me.get("name")));
		return m;
	}

	/** paid orders a technician (or a store, also through its technicians) serves */
	static List<Map<String, Object>> served(String uid, boolean store) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> o : st.table("orders"))
			if (String.valueOf(o.get("st")).matches("[13]") && (uid.equals(o.get("mechid")) || store && uid.equals(o.get("storeId")))) l.add(orderView(o, false));
		return l;
	}

	/** booked intervals of a technician or store: paid orders and own bookings */
	static List<long[]> busy(Object uid) throws Fail {
		List<long[]> l = new ArrayList<>();
		for (Map<String, Object> o : st.where("orders", "mechid", uid))
			if (String.valueOf(o.get("st")).matches("[13]")) l.add(new long[] { time((String) o.get("startTime")), time((String) o.get("endTime")) });
		for (Map<String, Object> a : st.where("myAppointments", "userId", uid)) l.add(new long[] { time((String) a.get("startTime")), time((String) a.get("endTime")) });
		return l;
	}

	/** a technician's time must be free; a store takes parallel bookings */
	static void free(Map<String, Object> u, long t, int mins) throws Fail {
		if (!"3".equals(u.get("category"))) return;
		for (long[] b : busy(u.get("uid")))
			if (b[0] < t + mins * 60000L && b[1] > t) throw new Fail("该时间段已有预约，请选择其他时间");
	}

	/** busy half-hour cells (0-47) of a day */
	static String points(Object uid, long d0) throws Fail {
		String p = "";
		List<long[]> bs = busy(uid);
		for (int i = 0; i < 48; i++)
			for (long[] b : bs)
				if (b[0] < d0 + (i + 1) * M30 && b[1] > d0 + i * M30) {
					p = join(p, i);
					break;
				}
		return p;
	}

	/** a customer's wallet card at a store or technician; a blank unsaved card when none and !create */
	static Map<String, Object> card(Object uid, Object mid, boolean create) throws Fail {
		for (Map<String, Object> a : st.where("assets", "uid", uid))
			if (a.get("merchantUserId").equals(mid)) return a;
		Map<String, Object> a = map("uid", user(uid).get("uid"), "merchantUserId", user(mid).get("uid"), "surplusMoney", 0.0, "totalMoney", 0.0,
				"surplusIntegral", 0.0, "totalIntegral", 0.0, "createTime", now());
		return create ? st.insert("assets", a) : a;
	}

	static void add(Map<String, Object> a, String what, double n) {
		a.put("surplus" + what, number(a.get("surplus" + what)) + n);
		a.put("total" + what, number(a.get("total" + what)) + n);
	}

	static List<Map<String, Object>> tickets(Object uid, Object mid) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> k : st.where("tickets", "uid", uid))
			if (k.get("merchantUserId").equals(mid)) l.add(k);
		return l;
	}

	/** a card as WalletItem; userType: "2" store card, "3" technician card, "1" a store employee's (paused) */
	static Map<String, Object> wallet(Map<String, Object> a) throws Fail {
		Object uid = a.get("uid"), mid = a.get("merchantUserId");
		Map<String, Object> m = user(mid);
		List<Map<String, Object>> ts = new ArrayList<>(), cs = new ArrayList<>();
		for (Map<String, Object> k : tickets(uid, mid))
			if ((int) k.get("surplusAmount") > 0) {
				Map<String, Object> t = new LinkedHashMap<>(k);
				t.put("ticketId", k.get("id"));
				t.put("projectTime", (int) number(k.get("projectTime")));
				t.put("isExpired", expired(k) ? "y" : "n");
				ts.add(t);
			}
		for (Map<String, Object> c : st.where("userCoupons", "uid", uid))
			if (c.get("merchantUserId").equals(mid) && "N".equals(c.get("used")) && !expired(c))
				cs.add(map("couponId", c.get("id"), "projectId", c.get("projectId"), "projectName", c.get("projectName"), "projectTime", c.get("projectTime"),
						"projectPrice", c.get("projectPrice"), "unitPrice", c.get("unitPrice"), "dueTime", c.get("dueTime")));
		return map("storename", m.get("name"), "uid", uid, "merchantUserId", mid, "surplusMoney", fmt(number(a.get("surplusMoney"))), "totalMoney",
				fmt(number(a.get("totalMoney"))), "surplusIntegral", fmt(number(a.get("surplusIntegral"))), "totalIntegral", fmt(number(a.get("totalIntegral"))), "userType",
				"3".equals(m.get("category")) && "1".equals(m.get("userType")) ? "1" : m.get("category"), "ticketlist", ts, "couponlist", cs);
	}

	/** records as WalletDetail: type 1 money, 2 points, 3 tickets (customer's at a merchant), 4 income, 5 withdrawal (merchant's) */
	static Map<String, Object> record(Object uid, Object mid, String type, String amount, Object title, String remark, String useType) {
		return st.insert("records", map("uid", uid, "merchantUserId", mid, "type", type, "amount", amount, "title", title, "remark", remark, "useType", useType,
				"createTime", now()));
	}

	static List<Map<String, Object>> records(String uid, String mid, String type) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> r : st.where("records", "uid", uid))
			if (mid.equals(r.get("merchantUserId")) && type.equals(r.get("type"))) l.add(r);
		return rev(l);
	}

	/** {withdrawable, to confirm}: income turns withdrawable once its order's time has come */
	static double[] earnings(Object uid) {
		double[] e = new double[2];
		for (Map<String, Object> r : st.where("records", "uid", uid)) {
			Map<String, Object> o = st.find("orders", "id", r.get("orderId"));
			if (r.get("type").equals("5")) e[0] += number(r.get("amount"));
			else if (r.get("type").equals("4")) e[o != null && !startPassed(o) ? 1 : 0] += number(r.get("amount"));
		}
		return e;
	}

	static void member(String mid, Object uid) {
		for (Map<String, Object> m : st.where("members", "merchantUserId", mid))
			if (m.get("userId").equals(uid)) return;
		st.insert("members", map("merchantUserId", mid, "userId", uid, "remark", "", "groupId", "0"));
	}

	/** the default group "我的会员" (id 0) and the merchant's own groups */
	static List<Map<String, Object>> groups(Object uid) {
		List<Map<String, Object>> l = new ArrayList<>();
		l.add(map("id", "0", "name", "我的会员"));
		for (Map<String, Object> g : st.where("groups", "userId", uid)) l.add(map("id", g.get("id"), "name", g.get("name")));
		return l;
	}

	static void taken(Object uid, String name, Map<String, Object> self) throws Fail {
		for (Map<String, Object> g : groups(uid))
			if (g.get("name").equals(name) && (self == null || !g.get("id").equals(self.get("id")))) throw new Fail("已存在相同分组名的分组");
	}
}
