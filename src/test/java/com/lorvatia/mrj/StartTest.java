/*
 * Two start-up checks: launching MainActivity shows the four tabs and starts LocationService, and
 * an activity registered with KappApplication is no longer reachable once finished and destroyed.
 */
package com.lorvatia.mrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lorvatia.mrj.activity.MainActivity;
import com.lorvatia.mrj.service.LocationService;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

	@Test
	public void theApplicationKeepsNoFinishedScreen() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		KappApplication.getInstance().addActivity(c.get());
		// Up to 20 collections are requested; the weak reference clears only if nothing, the
		// application's activity list included, still holds the activity, and dropping c removes
		// the test's own hold.
		WeakReference<Activity> screen = new WeakReference<Activity>(c.get());
		c.get().finish();
		c.pause().stop().destroy();
		c = null;
		for (int i = 0; i < 20 && screen.get() != null; i++) {
			System.gc();
		}
		assertNull(screen.get());
		KappApplication.getInstance().closeActivity();
	}
}
