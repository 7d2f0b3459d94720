/*
 * Robolectric tests that drive the account screens against the test server reached through server.
 * Each test opens activities, clicks views and feeds camera and crop results, then checks the
 * toasts, the user held by KappApplication and the rows in server.store. Each test registers its
 * own phone numbers from newPhone. Image steps write a small generated PNG to the file each camera
 * or crop intent names, as those apps would. Uploaded files are then compared byte for byte with
 * that PNG.
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorvatia.meirongjie.R;
import com.lorvatia.mrj.activity.AboutActivity;
import com.lorvatia.mrj.activity.BaseActivity;
import com.lorvatia.mrj.activity.DiscountCouponActivity;
import com.lorvatia.mrj.activity.LoginActivity;
import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.activity.ModifyPhoneActivity;
import com.lorvatia.mrj.activity.MyDataActivity;
import com.lorvatia.mrj.activity.NearbyActivity;
import com.lorvatia.mrj.activity.OrganizingDataActivity;
import com.lorvatia.mrj.activity.RegisterActivity;
import com.lorvatia.mrj.activity.ReservationBeautyActivity;
import com.lorvatia.mrj.activity.SearchActivity;
import com.lorvatia.mrj.activity.UserProtocolActivity;
import com.lorvatia.mrj.fragment.HomeFragment;
import com.lorvatia.mrj.tools.ShareDialog;
import com.lorvatia.mrj.tools.Tools;
import com.lorvatia.mrj.view.ViewFlow;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import mrjserver.Fail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-6, 18, 19: home for a guest, register, log in and out, reset password, my data, about and share. */
public class AccountTest extends AppTest {
	private static final KappApplication APP = KappApplication.getInstance();

	@Test
	public void guestHomeShowsServerAdvertsAndOpensEntries() {
		MainActivity main = open(MainActivity.class, null);
		waitFor(() -> HomeFragment.imageUrlList.size() == 2);
		ViewFlow flow = main.findViewById(R.id.viewflow);
		assertEquals(2, flow.getViewsCount());
		assertEquals(Tools.getImgPath("upload/ad1.png"), flow.getAdapter().getItem(0));
		assertEquals(Tools.getImgPath("upload/ad2.png"), flow.getAdapter().getItem(1));
		int[] entries = { R.id.iv_topRight, R.id.iv_nearby, R.id.iv_reservation_beauty, R.id.iv_discount_coupon };
		Class<?>[] screens = { SearchActivity.class, NearbyActivity.class, ReservationBeautyActivity.class, DiscountCouponActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void customerRegistersWithSmsCodeReadsProtocolThenLogsIn() throws Exception {
		RegisterActivity reg = registerScreen(R.id.btn_topRight);
		reg.findViewById(R.id.btn_protocol).performClick();
		UserProtocolActivity protocol = open(UserProtocolActivity.class, shadowOf(reg).getNextStartedActivity());
		WebView web = protocol.findViewById(R.id.web);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("用户服务协议"));

		String phone = newPhone();
		fill(reg, phone, PASSWORD);
		waitFor(reg::isFinishing);
		assertEquals("注册成功！", lastToast());
		assertEquals("1", server.store.find("users", "userName", phone).get("category"));
		login(phone);
		assertEquals(phone, APP.getUserBean(reg).userName);
	}

	@Test
	public void storeRegistersAndCompletesProfileWithPhotoUploads() throws Exception {
		RegisterActivity reg = registerScreen(R.id.btn_topRight);
		((RadioButton) reg.findViewById(R.id.rb_store)).setChecked(true);
		String phone = newPhone();
		fill(reg, phone, PASSWORD);
		assertTrue(reg.isFinishing());
		OrganizingDataActivity data = open(OrganizingDataActivity.class, shadowOf(reg).getNextStartedActivity());
		for (int id : new int[] { R.id.ib_license, R.id.ib_idcard1, R.id.ib_idcard2 }) {
			snap(data, id);
			waitFor(() -> "图片上传成功".equals(lastToast()));
			// Cleared so that the next waitFor sees only the next upload's toast, not the one just
			// shown.
			ShadowToast.reset();
		}
		text(data, R.id.et_name, "丽人坊");
		text(data, R.id.et_addr, "南京路2号");
		text(data, R.id.et_id, "02166668888");
		data.findViewById(R.id.btn_ok).performClick();
		waitFor(data::isFinishing);
		Map<String, Object> u = server.store.find("users", "userName", phone);
		assertEquals("2", u.get("category"));
		assertEquals("丽人坊", u.get("name"));
		assertEquals("02166668888", u.get("phone"));
		for (String photo : new String[] { "primit", "cardPosi", "cardNega" }) {
			// Each server field holds an upload path, and the file behind it must equal IMAGE, so
			// the cropped bytes reached the server unchanged.
			assertArrayEquals(photo, IMAGE, Files.readAllBytes(uploaded(u.get(photo))));
		}
	}

	@Test
	public void organizingDataNeedsIdCardPhotosAndReportsAFailedPick() throws Exception {
		RegisterActivity reg = registerScreen(R.id.btn_topRight);
		((RadioButton) reg.findViewById(R.id.rb_technician)).setChecked(true);
		String phone = newPhone();
		fill(reg, phone, PASSWORD);
		OrganizingDataActivity data = open(OrganizingDataActivity.class, shadowOf(reg).getNextStartedActivity());
		assertEquals(View.GONE, data.findViewById(R.id.ll_license).getVisibility());
		data.findViewById(R.id.btn_ok).performClick();
		assertEquals("提交身份证正反面", lastToast());
		// the crop comes back without a picture
		data.findViewById(R.id.ib_idcard1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(data).getNextStartedActivityForResult();
		Files.write(output(camera).toPath(), IMAGE);
		shadowOf(data).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The second started activity is the crop, and answering it with RESULT_CANCELED leaves no
		// image.
		shadowOf(data).receiveResult(shadowOf(data).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("操作失败！", lastToast());
		assertNull(server.store.find("users", "userName", phone));
	}

	@Test
	public void loginIsKeptInSqliteRefreshedOnStartAndClearedByLogout() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		login(phone);
		assertEquals("登录成功", lastToast());
		// a new start: the login comes back from SQLite by the phone kept in SharedPreferences, then is refreshed
		APP.setUserBean(null);
		BaseActivity.user = null;
		server.store.find("users", "userName", phone).put("name", "乙");
		MainActivity main = open(MainActivity.class, null);
		waitFor(() -> "乙".equals(APP.getUserBean(main).name));
		// Clearing the cache again checks that the stored copy, not only the one in memory,
		// carries the refreshed name.
		APP.setUserBean(null);
		assertEquals("乙", APP.getUserBean(main).name);

		main.findViewById(R.id.rb_me).performClick();
		idle();
		main.findViewById(R.id.btn_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		idle();
		assertNull(APP.getUserBean(main));
		APP.setUserBean(null);
		assertNull(APP.getUserBean(main));
		assertTrue(((RadioButton) main.findViewById(R.id.rb_home)).isChecked());
	}

	@Test
	public void loginChecksEmptyPhoneAndShowsTheServersMsgForAWrongPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入手机号码", ((TextView) login.findViewById(R.id.et_phoneNumber)).getError().toString());
		assertNull(login.dlg);
		text(login, R.id.et_phoneNumber, newPhone());
		text(login, R.id.et_pwd, "wrong-password");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertFalse(login.isFinishing());
		assertNull(APP.getUserBean(login));
	}

	@Test
	public void savedLoginWithAPasswordChangedElsewhereIsDroppedOnStart() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		login(phone);
		APP.setUserBean(null);
		BaseActivity.user = null;
		server.store.find("users", "userName", phone).put("password", Tools.getMD5("other1"));
		MainActivity main = open(MainActivity.class, null);
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertNull(APP.getUserBean(main));
	}

	@Test
	public void registrationRefusesATakenPhoneNoProtocolAndAWrongCode() throws Exception {
		String taken = newPhone();
		register(taken, "1", "甲");
		RegisterActivity reg = registerScreen(R.id.btn_topRight);
		text(reg, R.id.et_phoneNumber, taken);
		reg.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> "该手机号已注册".equals(lastToast()));

		String phone = newPhone();
		text(reg, R.id.et_phoneNumber, phone);
		reg.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> "验证码已发到手机，请注意查收".equals(lastToast()));
		text(reg, R.id.et_verify, "000000");
		text(reg, R.id.et_pwd, PASSWORD);
		text(reg, R.id.et_confirm, PASSWORD);
		((CheckBox) reg.findViewById(R.id.cb_protocol)).setChecked(false);
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("请先同意用户服务协议", lastToast());
		((CheckBox) reg.findViewById(R.id.cb_protocol)).setChecked(true);
		reg.findViewById(R.id.btn_register).performClick();
		waitFor(() -> "验证码错误或已过期".equals(lastToast()));
		assertFalse(reg.isFinishing());
		assertNull(server.store.find("users", "userName", phone));
	}

	@Test
	public void resetPasswordWithSmsCode() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		RegisterActivity reset = registerScreen(R.id.btn_forgetPwd);
		assertTrue(shows(reset.findViewById(R.id.tv_topTitle), "重置密码"));
		fill(reset, phone, "654321");
		waitFor(reset::isFinishing);
		assertEquals("重置密码成功！", lastToast());
		assertEquals(Tools.getMD5("654321"), server.store.find("users", "userName", phone).get("password"));
	}

	@Test
	public void myDataUploadsAvatarAndSavesNicknameAndSex() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		login(phone);
		MyDataActivity data = open(MyDataActivity.class, null);
		snap(data, R.id.iv_icon);
		text(data, R.id.et_name, "小美");
		data.findViewById(R.id.layout_male).performClick();
		data.findViewById(R.id.btn_topRight).performClick();
		waitFor(data::isFinishing);
		assertEquals("保存成功", lastToast());
		Map<String, Object> u = server.store.find("users", "userName", phone);
		assertEquals("小美", u.get("name"));
		assertEquals("1", u.get("sex"));
		assertArrayEquals(IMAGE, Files.readAllBytes(uploaded(u.get("logoPath"))));
		APP.setUserBean(null);
		assertEquals("小美", APP.getUserBean(data).name);
	}

	@Test
	public void myDataSurvivesAFailedUploadAndAServerError() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		login(phone);
		MyDataActivity data = open(MyDataActivity.class, null);
		snap(data, R.id.iv_icon).delete(); // the picture is gone before the upload: the request fails
		data.findViewById(R.id.btn_topRight).performClick();
		waitFor(() -> !data.dlg.isShowing());
		assertFalse(data.isFinishing());
		MyDataActivity refused = open(MyDataActivity.class, null);
		snap(refused, R.id.iv_icon);
		// The upload handler throws Fail while the block runs; its message must reach the toast,
		// and the progress dialog must close.
		answering("upload/fileUploadByByte.aspf", q -> {
			throw new Fail("图片格式不支持");
		}, () -> {
			refused.findViewById(R.id.btn_topRight).performClick();
			waitFor(() -> "图片格式不支持".equals(lastToast()));
		});
		assertFalse(refused.dlg.isShowing());

		MyDataActivity again = open(MyDataActivity.class, null);
		text(again, R.id.et_name, "乙");
		server.store.table("users").remove(server.store.find("users", "userName", phone));
		again.findViewById(R.id.btn_topRight).performClick();
		waitFor(() -> "用户不存在".equals(lastToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void modifyPhoneWithSmsCode() throws Exception {
		String phone = newPhone(), next = newPhone();
		String uid = register(phone, "1", "甲");
		login(phone);
		MyDataActivity data = open(MyDataActivity.class, null);
		data.findViewById(R.id.tv_phone).performClick();
		ModifyPhoneActivity modify = open(ModifyPhoneActivity.class, shadowOf(data).getNextStartedActivity());
		text(modify, R.id.et_new_phone, next);
		modify.findViewById(R.id.btn_get_verify).performClick();
		waitFor(() -> "验证码发送成功".equals(lastToast()));
		text(modify, R.id.et_verify, "000000"); // 服务器核对, 错码不收
		modify.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> "验证码错误或已过期".equals(lastToast()));
		text(modify, R.id.et_verify, smsCode(next));
		modify.findViewById(R.id.btn_confirm).performClick();
		waitFor(modify::isFinishing);
		assertEquals(next, server.store.find("users", "id", uid).get("userName"));
		APP.setUserBean(null);
		assertEquals(next, APP.getUserBean(modify).userName);
	}

	@Test
	public void meTabOpensAboutSharesTheAppAndChecksForUpdate() throws Exception {
		String phone = newPhone();
		register(phone, "1", "甲");
		login(phone);
		MainActivity main = open(MainActivity.class, null);
		main.findViewById(R.id.rb_me).performClick();
		idle();
		main.findViewById(R.id.layout_about).performClick();
		AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
		WebView web = about.findViewById(R.id.wv_about);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("美容街"));

		main.findViewById(R.id.layout_share).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share instanceof ShareDialog && share.isShowing());
		share.findViewById(R.id.btn_wechat).performClick();
		assertFalse(share.isShowing());

		main.findViewById(R.id.layout_check_update).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- helpers ----

	private static final byte[] IMAGE = png();

	/**
	 * Builds a 4 x 4 black PNG in memory. Any failure surfaces as an error while the class
	 * initializes.
	 */
	private static byte[] png() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the register screen the way the login screen does (btn_topRight: reg, btn_forgetPwd: reset). */
	private static RegisterActivity registerScreen(int button) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		// Opens the intent the login screen started, so the register screen gets the same extras
		// it gets in the app.
		return open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
	}

	/** Asks for the SMS code, types it (read from the server, as the phone would get it) and the password, submits. */
	private static void fill(RegisterActivity reg, String phone, String password) {
		text(reg, R.id.et_phoneNumber, phone);
		reg.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> "验证码已发到手机，请注意查收".equals(lastToast()));
		text(reg, R.id.et_verify, smsCode(phone));
		text(reg, R.id.et_pwd, password);
		text(reg, R.id.et_confirm, password);
		// Nothing waits here; each caller decides whether to wait for a toast or for the screen to
		// finish.
		reg.findViewById(R.id.btn_register).performClick();
	}


	private static void text(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Camera and crop intents both name their target file in EXTRA_OUTPUT as a file Uri, and its
	 * path is the file to write.
	 */
	private static File output(ShadowActivity.IntentForResult r) {
		return new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** Takes a picture the way the camera and crop screens return it; returns the cropped file. */
	private static File snap(Activity a, int button) throws Exception {
		a.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
		File file = null;
		for (int i = 0; i < 2; i++) { // the camera, then the crop
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			file = output(r);
			// Written before the result is delivered, because the image step looks for the file
			// when the result arrives.
			Files.write(file.toPath(), IMAGE);
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		}
		return file;
	}

	private static java.nio.file.Path uploaded(Object path) {
		// Stored paths start with upload/, and the rest is resolved under server.dir, so
		// upload/a.png becomes server.dir/a.png.
		return new File(server.dir, path.toString().substring("upload/".length())).toPath();
	}
}
