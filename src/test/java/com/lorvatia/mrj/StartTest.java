package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	@Test
	public void launcherShowsHomeWithTabsAndStartsLocation() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		for (String tab : new String[] { "首页", "预约", "钱包", "我的" }) {
			assertTrue(tab, shows(main.getWindow().getDecorView(), tab));
		}
		assertEquals(LocationService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}
}
