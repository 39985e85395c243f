/*
 * Robolectric tests that drive the HiSuspend service through its lifecycle and broadcasts. They
 * cover the setup flag it writes on create, the partial wake lock it takes on screen-off and drops
 * on screen-on, its self-stop two seconds after create when a named process is running, and its
 * cleanup on destroy.
 */
package com.selnelor.hisuspend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HiSuspendTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idling the main looper delivers the queued broadcast to the service's receiver, so callers
	 * can assert wake-lock state right after.
	 */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * A result of -1 means the setting was never written.
	 */
	private int setupComplete() {
		return Settings.Secure.getInt(app.getContentResolver(), "tv_user_setup_complete", -1);
	}

	@Test
	public void startWritesSetupFlagOnlyWhenBuildNameIsEmpty() {
		// Order matters: settings persist across both services in this test, so running the
		// empty-name case first would already leave 1 and hide a wrong write here.
		ShadowSystemProperties.override("ro.config.build.name", "custom");
		Robolectric.buildService(HiSuspend.class).create();
		assertEquals(-1, setupComplete());
		ShadowSystemProperties.override("ro.config.build.name", "");
		Robolectric.buildService(HiSuspend.class).create();
		assertEquals(1, setupComplete());
	}

	@Test
	public void screenOffHoldsPartialWakeLockAndScreenOnReleasesIt() {
		Robolectric.buildService(HiSuspend.class).create();
		broadcast(Intent.ACTION_SCREEN_OFF);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// WakeLock offers no public getter for its flags, so the field is read by reflection.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
		broadcast(Intent.ACTION_SCREEN_ON);
		assertFalse(lock.isHeld());
		// A second screen-on with nothing held must not throw.
		broadcast(Intent.ACTION_SCREEN_ON); // no lock left to release
	}

	@Test
	public void stopsItselfTwoSecondsAfterStartOnlyWhenRmServiceRuns() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("com.selnelor.android.hiRMService", 2, null)));
		HiSuspend withRm = Robolectric.buildService(HiSuspend.class).create().get();
		// Stepping 1999 ms and then 1 ms pins the delay at exactly 2000 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertFalse(shadowOf(withRm).isStoppedBySelf());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(shadowOf(withRm).isStoppedBySelf());

		// The second constructor argument is the pid; only the process name affects the self-stop.
		shadowOf(am).setProcesses(Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("com.other", 3, null)));
		HiSuspend without = Robolectric.buildService(HiSuspend.class).create().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shadowOf(without).isStoppedBySelf());
	}

	@Test
	public void destroyStopsListeningAndReleasesWakeLock() {
		ServiceController<HiSuspend> service = Robolectric.buildService(HiSuspend.class).create();
		broadcast(Intent.ACTION_SCREEN_OFF);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		service.destroy();
		assertFalse(lock.isHeld());
		// A later screen-off leaves the latest wake lock the same object, so no receiver is still
		// registered.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
	}
}
