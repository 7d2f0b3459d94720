// Stand-in replacement of the app's server, for tests and tries: users, profiles, follows, projects, search, uploads.
package mrjserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class UserRoutes {
	static Store st;

	static void register(MrjServer s) {
		st = s.store;
		s.route("/user/login.aspf", q -> {
			Map<String, Object> u = st.find("users", "userName", q.need("username"));
			if (u == null || !u.get("password").equals(q.get("password"))) throw new Fail("用户名或密码错误");
			loc(q, u);
			return map("userinfo", u);
		});
		s.route("/user/getValidCode.aspf", q -> {
			String phone = q.need("username");
			boolean taken = st.find("users", "userName", phone) != null;
			if ("2".equals(q.get("type")) && !taken) throw new Fail("该手机号未注册");
			if (!"2".equals(q.get("type")) && taken) throw new Fail("该手机号已注册");
			String code = String.valueOf(100000 + new Random().nextInt(900000));
			st.insert("smsCodes", map("phone", phone, "code", code, "time", System.currentTimeMillis()));
			System.out.println("SMS " + phone + " 验证码 " + code);
			return null; // the code goes by SMS only; the app sends it back with the request it proves
		});
		s.route("/user/registerUser.aspf", q -> {
			String phone = q.need("username"), cat = q.need("category"), pw = q.need("password");
			if (!cat.matches("[123]")) throw new Fail("用户类型错误");
			if (st.find("users", "userName", phone) != null) throw new Fail("该手机号已注册");
			code(phone, q.get("validCode"));
			Map<String, Object> u = map("userName", phone, "password", pw, "name", str(q, "name"), "sex", q.get("sex") == null ? "2" : q.get("sex"),
					"category", cat, "userType", cat.equals("1") ? "0" : cat, "logoPath", "", "address", str(q, "address"),
					"phone", q.get("phone") == null ? phone : q.get("phone"), "lat", "", "lon", "", "cardno", str(q, "cardno"), "cardPosi", str(q, "cardPosi"),
					"cardNega", str(q, "cardNega"), "primit", str(q, "primit"), "storeId", "", "nationalLevel", "1", "isCome", "0", "fee", "0",
					"serveSex", "", "startTime", "", "endTime", "", "path", "", "alipay", "", "bankCard", "", "bankName", "", "createtime", now());
			st.insert("users", u).put("uid", u.get("id"));
			loc(q, u);
			return map("userinfo", u);
		});
		s.route("/user/resetPWD.aspf", q -> {
			Map<String, Object> u = st.find("users", "userName", q.need("username"));
			if (u == null) throw new Fail("该手机号未注册");
			code(q.get("username"), q.get("validCode"));
			u.put("password", q.need("newPassword"));
			return null;
		});
		s.route("/user/updateUser.aspf", q -> {
			Map<String, Object> u = user(q.need("uid"));
			put(q, u, "logoPath", "name", "sex", "address");
			return map("userinfo", u);
		});
		s.route("/user/changePhoneNumber.aspf", q -> {
			Map<String, Object> u = user(q.need("uid"));
			String phone = q.need("newUserName");
			if (st.find("users", "userName", phone) != null) throw new Fail("该手机号已注册");
			code(phone, q.get("validCode"));
			if (u.get("phone").equals(u.get("userName"))) u.put("phone", phone);
			u.put("userName", phone);
			return null;
		});
		s.route("/user/getAboutAndAgree.aspf", q -> {
			Object memo = ((Map<?, ?>) st.seed.get("texts")).get(q.need("title"));
			if (memo == null) throw new Fail("无此内容");
			return info(map("title", q.get("title"), "memo", memo));
		});
		s.route("/user/attentionMechAndStore.aspf", q -> {
			String uid = user(q.need("uid")).get("uid").toString(), mid = user(q.need("merchantUserId")).get("uid").toString();
			if (follows(uid, mid)) throw new Fail("已关注");
			st.insert("attentions", map("uid", uid, "merchantUserId", mid, "createtime", now()));
			return null;
		});
		s.route("/user/removeAttention.aspf", q -> {
			String uid = q.need("uid"), mid = q.need("merchantUserId");
			if (!st.table("attentions").removeIf(a -> a.get("uid").equals(uid) && a.get("merchantUserId").equals(mid))) throw new Fail("未关注");
			return null;
		});
		s.route("/user/userAttentionList.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> a : paged(q, st.where("attentions", "uid", q.need("uid")))) {
				Map<String, Object> u = st.find("users", "id", a.get("merchantUserId"));
				if (u == null) continue;
				Map<String, Object> m = shop(u, null);
				m.put("id", a.get("id"));
				m.put("merchantUserId", u.get("uid"));
				l.add(m);
			}
			return map("attentionlist", l);
		});
		Route up = q -> {
			File f = q.file("file");
			if (f == null) throw new Fail("请选择图片");
			String n = f.getName(), name = st.insert("uploads", map()).get("id") + (n.contains(".") ? n.substring(n.lastIndexOf('.')) : ".jpg");
			try {
				Files.copy(f.toPath(), new File(s.dir, name).toPath());
			} catch (IOException e) {
				throw new Fail("上传失败");
			}
			return map("path", "upload/" + name);
		};
		s.route("/upload/fileUpload.aspf", up);
		s.route("/upload/fileUploadByByte.aspf", up);

		// 个人设置、门店与技师
		s.route("/userInfomation/searchInfo-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId"));
			return info(map("isCome", u.get("isCome"), "fee", u.get("fee"), "path", u.get("path"), "startTime", u.get("startTime"), "endTime", u.get("endTime"),
					"sex", u.get("serveSex"), "bankCard", u.get("bankCard"), "bankName", u.get("bankName"), "alipay", u.get("alipay"), "nationalLevel", u.get("nationalLevel")));
		});
		s.route("/userInfomation/updateInfo-validate.aspf", q -> {
			Map<String, Object> u = user(q.get("userId") != null ? q.get("userId") : q.need("id"));
			put(q, u, "isCome", "fee", "path", "startTime", "endTime", "bankCard", "bankName", "alipay");
			if (q.get("sex") != null) u.put("serveSex", q.get("sex"));
			return null;
		});
		s.route("/userInfomation/searchInfoForSimple-validate.aspf", q -> {
			Map<String, Object> store = st.find("users", "id", user(q.need("userId")).get("storeId"));
			if (store == null) throw new Fail("您还没有加入门店");
			Map<String, Object> m = shop(store, null);
			m.put("userId", store.get("uid"));
			return info(m);
		});
		s.route("/userInfomation/searchMyInfomation-validate.aspf", q -> {
			Map<String, Object> m = shop(user(q.need("userId")), q);
			m.put("isAttention", follows(q.get("mUserId"), q.get("userId")) ? "0" : "1");
			return info(m);
		});
		s.route("/userInfomation/searchMyInfo-validate.aspf", q -> {
			String uid = user(q.need("userId")).get("uid").toString();
			switch (q.need("type")) {
			case "1":
				return info(grouped(uid));
			case "2":
				Map<String, Object> m = info(shops(paged(q, employees(uid)), null));
				m.put("isJoin", st.where("joins", "storeId", uid).isEmpty() ? "0" : "1");
				return m;
			case "3":
				return info(photos(uid));
			default:
				return info(paged(q, comments(uid)));
			}
		});
		s.route("/userInfomation/searchStore-validate.aspf", q -> {
			String uid = q.need("userId");
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> u : byDistance(shops(st.where("users", "category", "2"), q))) {
				u.put("id", u.get("uid"));
				u.put("statu", joinOf(uid, u.get("uid")) != null ? "0" : "1");
				l.add(u);
			}
			return info(paged(q, l));
		});
		s.route("/userInfomation/joinStore-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId")), store = user(q.need("storeId"));
			if (!"3".equals(u.get("category")) || !"2".equals(store.get("category"))) throw new Fail("只有技师可以申请加入门店");
			if ("1".equals(u.get("userType"))) throw new Fail("您已加入门店，请先退出");
			if (joinOf(q.get("userId"), q.get("storeId")) != null) throw new Fail("已申请，请等待门店同意");
			st.insert("joins", map("userId", u.get("uid"), "storeId", store.get("uid"), "statu", "0", "createtime", now()));
			return null;
		});
		s.route("/userInfomation/searchUnJoinList-validate.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> j : st.where("joins", "storeId", q.need("userId"))) l.add(shop(user(j.get("userId")), null));
			return info(paged(q, l));
		});
		s.route("/userInfomation/auditJoinStroe-validate.aspf", q -> { // status 2 同意, 1 拒绝, 0 移除
			Map<String, Object> u = user(q.need("userId")), j = joinOf(q.get("userId"), q.need("storeId"));
			String status = q.need("status");
			if (status.equals("0")) {
				if (!q.get("storeId").equals(u.get("storeId"))) throw new Fail("该技师不在您的门店");
				leave(u);
				return null;
			}
			if (j == null) throw new Fail("申请不存在");
			if (status.equals("2") && "1".equals(u.get("userType"))) throw new Fail("该技师已加入其他门店");
			st.table("joins").remove(j);
			if (status.equals("2")) {
				u.put("userType", "1");
				u.put("storeId", q.get("storeId"));
				st.table("joins").removeIf(o -> o.get("userId").equals(u.get("uid")));
			}
			return null;
		});
		s.route("/userInfomation/exitStore-validate.aspf", q -> {
			Map<String, Object> u = user(q.need("userId"));
			if (!"1".equals(u.get("userType"))) throw new Fail("您还没有加入门店");
			leave(u);
			return null;
		});
		s.route("/userInfomation/deleteOrSavePhoto-validate.aspf", q -> { // type 1 添加 logPaths, 2 删除 ids
			String uid = user(q.need("userId")).get("uid").toString();
			if (q.need("type").equals("1")) {
				for (String p : q.need("logPaths").split(","))
					if (!p.isEmpty()) st.insert("photos", map("uid", uid, "logopath", p));
			} else for (String id : q.need("ids").split(","))
				st.table("photos").removeIf(p -> p.get("id").equals(id) && p.get("uid").equals(uid));
			return null;
		});

		// 项目
		s.route("/project/initType-validate.aspf", q -> {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> c : q.get("coreId") == null ? cats() : children(q.get("coreId"))) l.add(map("id", c.get("id"), "name", c.get("name")));
			return info(l);
		});
		s.route("/project/saveNewProject-validate.aspf", q -> {
			Map<String, Object> p = map("uid", user(q.need("userId")).get("uid"), "userId", q.get("userId"), "createtime", now());
			setProject(q, p);
			st.insert("projects", p).put("projectId", p.get("id"));
			return info(p);
		});
		s.route("/project/saveModify-validate.aspf", q -> {
			Map<String, Object> p = project(q.need("id"));
			if (!p.get("uid").equals(q.need("userId"))) throw new Fail("无权修改该项目");
			setProject(q, p);
			return info(p);
		});
		s.route("/project/deleteProject-validate.aspf", q -> {
			st.table("projects").remove(project(q.need("id")));
			return null;
		});
		s.route("/project/copyProject-validate.aspf", q -> {
			String uid = user(q.need("userId")).get("uid").toString();
			Map<String, Object> p = new LinkedHashMap<>(project(q.need("projectId")));
			for (Map<String, Object> o : st.where("projects", "uid", uid))
				if (o.get("projectName").equals(p.get("projectName"))) throw new Fail("您已有同名项目");
			p.remove("id");
			p.put("uid", uid);
			p.put("userId", uid);
			p.put("createtime", now());
			st.insert("projects", p).put("projectId", p.get("id"));
			return info(p);
		});
		s.route("/project/searchProjectDetail-validate.aspf", q -> info(out(project(q.need("id")), null)));
		s.route("/project/share.aspf", q -> {
			String id = q.need("coreId");
			if ("1".equals(q.get("type"))) {
				Map<String, Object> p = project(id);
				return page(p.get("projectName") + " ¥" + p.get("price"), user(p.get("uid")).get("name") + "<br>" + p.get("memo"));
			}
			Map<String, Object> u = user(id);
			return page(u.get("name").toString(), u.get("address") + "<br>电话：" + u.get("phone"));
		});
		s.route("/views/share.jsp", q -> page("美容街", "预约美容、美甲、理疗服务，门店与技师在线管理。请在应用市场搜索“美容街”下载。"));

		// 搜索
		s.route("/search/searchByHomePage.aspf", q -> {
			String key = q.need("searchname"), type = q.need("type");
			if (type.equals("1")) {
				List<Map<String, Object>> l = new ArrayList<>();
				for (Map<String, Object> p : st.table("projects"))
					if (p.get("projectName").toString().contains(key)) l.add(out(p, q));
				return map("projectlist", paged(q, l));
			}
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> u : type.equals("2") ? st.where("users", "category", "2") : techs(q))
				if (u.get("name").toString().contains(key)) l.add(u);
			return map(type.equals("2") ? "storelist" : "mechlist", paged(q, shops(l, q)));
		});
		s.route("/search/searchAround.aspf", q -> {
			boolean store = "2".equals(q.get("type"));
			return map(store ? "storelist" : "mechlist", paged(q, byDistance(shops(store ? st.where("users", "category", "2") : techs(q), q))));
		});
		s.route("/search/searchAppointment.aspf", q -> { // type 1 距离, 2 热度, 3 等级
			List<Map<String, Object>> l = shops(techs(q), q);
			String type = q.get("type");
			if ("2".equals(type)) l.sort(Comparator.comparing((Map<String, Object> m) -> Integer.parseInt(m.get("orders").toString())).reversed());
			else if ("3".equals(type)) l.sort(Comparator.comparing((Map<String, Object> m) -> m.get("nationalLevel").toString() + m.get("starLevel")).reversed());
			else byDistance(l);
			return map("mechlist", paged(q, l));
		});
		Route details = q -> {
			String uid = user(q.need("uid")).get("uid").toString();
			return map("project", grouped(uid), "mechlist", shops(paged(q, employees(uid)), q), "commentlist", paged(q, comments(uid)), "photolist", photos(uid));
		};
		s.route("/search/searchStoreDetails.aspf", details);
		s.route("/search/searchMechanicDetails.aspf", details);
		s.route("/advert/searchAdvertList.aspf", q -> {
			List<Object> l = new ArrayList<>();
			for (Object a : (List<?>) st.seed.get("adverts"))
				if (q.get("type") == null || q.get("type").equals(((Map<?, ?>) a).get("type"))) l.add(a);
			return info(l);
		});
		s.route("/appversion/searchNewAppVersion.aspf", q -> info(st.seed.get("appVersion")));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> info(Object v) {
		return map("info", v);
	}

	static String str(Req q, String name) {
		return q.get(name) == null ? "" : q.get(name);
	}

	static void put(Req q, Map<String, Object> row, String... names) {
		for (String n : names)
			if (q.get(n) != null) row.put(n, q.get(n));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + body + "</p></body></html>";
	}

	static List<Map<String, Object>> paged(Req q, List<Map<String, Object>> rows) {
		return Store.page(rows, q.num("pages", q.num("page", 1)), q.num("pageSize", 10));
	}

	static Map<String, Object> user(Object uid) throws Fail {
		Map<String, Object> u = st.find("users", "id", uid);
		if (u == null) throw new Fail("用户不存在");
		return u;
	}

	static Map<String, Object> project(String id) throws Fail {
		Map<String, Object> p = st.find("projects", "id", id);
		if (p == null) throw new Fail("项目不存在");
		return p;
	}

	static void code(String phone, String code) throws Fail {
		for (Map<String, Object> c : st.where("smsCodes", "phone", phone))
			if (c.get("code").equals(code) && System.currentTimeMillis() - (Long) c.get("time") < 600000) {
				st.delete("smsCodes", "phone", phone);
				return;
			}
		throw new Fail("验证码错误或已过期");
	}

	/** keeps the device's position on the user when it is known */
	static void loc(Req q, Map<String, Object> u) {
		if (located(q.get("lat"), q.get("lon"))) put(q, u, "lat", "lon");
	}

	static boolean follows(String uid, Object mid) {
		for (Map<String, Object> a : st.where("attentions", "uid", uid))
			if (a.get("merchantUserId").equals(mid)) return true;
		return false;
	}

	static Map<String, Object> joinOf(Object userId, Object storeId) {
		for (Map<String, Object> j : st.where("joins", "userId", userId))
			if (j.get("storeId").equals(storeId)) return j;
		return null;
	}

	static void leave(Map<String, Object> u) {
		u.put("userType", "3");
		u.put("storeId", "");
	}

	static List<Map<String, Object>> employees(String storeId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : st.where("users", "storeId", storeId))
			if ("1".equals(u.get("userType"))) l.add(u);
		return l;
	}

	/** technicians serving the asking user's sex (serveSex 1 男, 2 女, 3 both, empty = not set) */
	static List<Map<String, Object>> techs(Req q) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : st.where("users", "category", "3")) {
			String ss = u.get("serveSex").toString();
			if (ss.isEmpty() || ss.equals("3") || q.get("sex") == null || ss.equals(q.get("sex"))) l.add(u);
		}
		return l;
	}

	static List<Map<String, Object>> shops(List<Map<String, Object>> users, Req q) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> u : users) l.add(shop(u, q));
		return l;
	}

	/** a store or technician as the app's ShopOrTechnician reads it */
	static Map<String, Object> shop(Map<String, Object> u, Req q) {
		String uid = u.get("uid").toString();
		Map<String, Object> m = map("uid", uid, "name", u.get("name"), "address", u.get("address"), "logoPath", u.get("logoPath"), "phone", u.get("phone"),
				"starLevel", star(uid), "nationalLevel", u.get("nationalLevel"), "isCome", u.get("isCome"), "fee", u.get("fee"), "userType",
				u.get("userType"), "orders", String.valueOf(orders(uid)), "distance", dist(q, u), "storename", "");
		Map<String, Object> store = st.find("users", "id", u.get("storeId"));
		if ("1".equals(u.get("userType")) && store != null) {
			m.put("storeid", store.get("uid"));
			m.put("storename", store.get("name"));
		}
		return m;
	}

	/** metres from the asking position, "" with no request, 0 when either side is unknown (byDistance puts such users last) */
	static String dist(Req q, Map<String, Object> u) {
		if (q == null) return "";
		String qlon = q.get(q.get("lon") != null ? "lon" : "lng");
		if (!located(q.get("lat"), qlon) || !located(u.get("lat"), u.get("lon"))) return "0";
		double la1 = Math.toRadians(Double.parseDouble(q.get("lat"))), la2 = Math.toRadians(Double.parseDouble(u.get("lat").toString()));
		double dl = Math.toRadians(Double.parseDouble(u.get("lon").toString()) - Double.parseDouble(qlon));
		double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl);
		return String.valueOf(Math.round(6371000 * Math.acos(Math.min(1, c))));
	}

	/** a position is known once set: the app sends 0.0 / 0.0 without a fix, a new user has "" */
	static boolean located(Object lat, Object lon) {
		return BookingRoutes.number(lat) != 0 && BookingRoutes.number(lon) != 0;
	}

	/** nearest first; rows of a user (uid) with no known position last */
	static List<Map<String, Object>> byDistance(List<Map<String, Object>> l) {
		l.sort(Comparator.comparing(m -> {
			Map<String, Object> u = st.find("users", "id", m.get("uid"));
			return u != null && located(u.get("lat"), u.get("lon")) ? Long.parseLong(m.get("distance").toString()) : Long.MAX_VALUE;
		}));
		return l;
	}

	/** comments on a technician or store, written by the booking routes */
	static List<Map<String, Object>> comments(String uid) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> c : st.table("comments"))
			if (uid.equals(String.valueOf(c.get("mechid"))) || uid.equals(String.valueOf(c.get("storeId"))))
				l.add(map("id", c.get("id"), "uid", c.get("uid"), "username", c.get("username"), "comment", c.get("comment"), "starLevel", c.get("starLevel"),
						"createtime", c.get("createtime")));
		return l;
	}

	static String star(String uid) {
		int n = 0;
		double sum = 0;
		for (Map<String, Object> c : comments(uid))
			try {
				sum += Double.parseDouble(c.get("starLevel").toString());
				n++;
			} catch (Exception e) {
			}
		return String.valueOf(n == 0 ? 0 : Math.round(sum / n));
	}

	static int orders(String uid) {
		int n = 0;
		for (Map<String, Object> o : st.table("orders"))
			if ((uid.equals(String.valueOf(o.get("mechid"))) || uid.equals(String.valueOf(o.get("storeId")))) && !String.valueOf(o.get("st")).matches("-1|0")) n++;
		return n;
	}

	static List<Map<String, Object>> photos(String uid) {
		return st.where("photos", "uid", uid);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> cats() {
		return (List<Map<String, Object>>) st.seed.get("categories");
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> children(Object id) {
		for (Map<String, Object> c : cats())
			if (c.get("id").equals(id)) return (List<Map<String, Object>>) c.get("children");
		return new ArrayList<>();
	}

	static String catName(List<Map<String, Object>> l, Object id) {
		for (Map<String, Object> c : l)
			if (c.get("id").equals(id)) return c.get("name").toString();
		return "其他";
	}

	static void setProject(Req q, Map<String, Object> p) throws Fail {
		put(q, p, "projectName", "price", "time", "brand", "memo", "logoPath", "produectTypeId", "produectTypeSecondId");
		if (p.get("projectName") == null || p.get("price") == null) throw new Fail("项目名和价格不能为空");
		p.put("projectTime", p.get("time"));
		String first = catName(cats(), p.get("produectTypeId")), second = catName(children(p.get("produectTypeId")), p.get("produectTypeSecondId"));
		p.putAll(map("firstname", first, "oneName", first, "secondname", second, "secondName", second));
	}

	/** a project with its owner's name (and distance when the request has a position) */
	static Map<String, Object> out(Map<String, Object> p, Req q) {
		Map<String, Object> m = new LinkedHashMap<>(p), u = st.find("users", "id", p.get("uid"));
		m.put("name", u == null ? "" : u.get("name"));
		if (q != null && u != null) m.put("distance", dist(q, u));
		return m;
	}

	/** a user's projects grouped by first category, as the app's ProjectList */
	static List<Map<String, Object>> grouped(String uid) {
		Map<Object, List<Map<String, Object>>> g = new LinkedHashMap<>();
		for (Map<String, Object> p : st.where("projects", "uid", uid)) g.computeIfAbsent(p.get("firstname"), k -> new ArrayList<>()).add(out(p, null));
		List<Map<String, Object>> l = new ArrayList<>();
		g.forEach((k, v) -> l.add(map("firstname", k, "projectlist", v)));
		return l;
	}
}
