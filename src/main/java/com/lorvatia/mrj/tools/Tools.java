/*
 * Shared helpers for local date strings, server image URLs, a phone number check, an MD5 hex
 * digest, black error text and dp conversion through DensityUtil.
 */
package com.lorvatia.mrj.tools;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

	/** 当前时间 yyyy-MM-dd HH:mm:ss */
	public static String getTimeNow() {
		// Locale.CHINA fixes the format's locale, while the time zone stays the device default.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/** 今天加 offset 天的日期 yyyy-MM-dd */
	public static String getDay(int offset) {
		Calendar c = Calendar.getInstance();
		// offset may be negative, so -1 gives yesterday. Calendar rolls months and years over, so
		// the last day of a month plus 1 gives the first day of the next.
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
	}

	/** years 年后的今天 yyyy-MM-dd */
	public static String getTimeAfterYear(int years) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
	}

	/** 服务器上的图片地址 */
	public static String getImgPath(String path) {
		// The two parts are joined with a slash, so a path that already starts with a slash gives
		// a double slash.
		return Config.URL + "/" + path;
	}

	/** 手机号: 1 开头的 11 位数字 */
	public static boolean isMobileNo(String phone) {
		// For example, 13900000000 passes, while a second digit of 0 to 2, a +86 prefix or a
		// 10-digit number fails.
		return phone.matches("^1[3-9]\\d{9}$");
	}

	/** 32 位小写 MD5 */
	public static String getMD5(String str) throws NoSuchAlgorithmException {
		// getBytes() uses the default charset for non-ASCII input. Each byte becomes two lowercase
		// hex digits, so the result is always 32 characters.
		byte[] b = MessageDigest.getInstance("MD5").digest(str.getBytes());
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** setError 的黑色提示文字 */
	public static CharSequence addColor(String text) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static int dip2px(Context context, float dp) {
		return DensityUtil.dip2px(context, dp);
	}
}
