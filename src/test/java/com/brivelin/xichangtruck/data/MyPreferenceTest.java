/*
 * Checks MyPreference under Robolectric by reading each value's default, setting it and reading it
 * back. Some tests also open the "user" SharedPreferences file directly through stored(). That
 * proves the setter reached the file and not only the instance.
 */
package com.brivelin.xichangtruck.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPreferenceTest {
	private Context context;
	private MyPreference pref;

	@Before
	public void setUp() {
		// The instance keeps the first Context it saw; each test has a new application.
		MyPreference.userP = null;
		context = RuntimeEnvironment.getApplication();
		pref = MyPreference.getInstance(context);
	}

	/** What a setter stored is in the "user" file itself, so a fresh reader sees it. */
	private String stored(String key) {
		// getAll() holds typed values and String.valueOf turns them into text, so a stored boolean
		// reads "true", the float 2.5f reads "2.5" and a key never written reads "null".
		return String.valueOf(context.getSharedPreferences("user", Context.MODE_PRIVATE).getAll().get(key));
	}

	@Test
	public void sessionIsStoredInTheUserFile() {
		// rCloudToken reads "default" before it is set, while isLogin starts false.
		assertEquals("default", pref.getrCloudToken());
		assertFalse(pref.isLogin());
		pref.setToken("t1");
		pref.setUid("u1");
		pref.setLogin(true);
		pref.setBind(true);
		pref.setrCloudToken("rc");
		assertEquals("t1", pref.getToken());
		assertEquals("u1", pref.getUid());
		assertTrue(pref.isLogin());
		assertTrue(pref.isBind());
		assertEquals("rc", pref.getrCloudToken());
		assertEquals("t1", stored("token"));
		assertEquals("true", stored("bind"));
	}

	@Test
	public void profileReadsNullUntilSet() {
		assertNull(pref.getName());
		assertNull(pref.getStripeToken());
		// getVip starts at 0 and is compared with zero delta, so the default must be exactly 0.
		assertEquals(0f, pref.getVip(), 0f);
		pref.setName("Ann");
		pref.setEmail("a@b.c");
		pref.setStripeToken("st");
		pref.setVip(2.5f);
		assertEquals("Ann", pref.getName());
		assertEquals("a@b.c", pref.getEmail());
		assertEquals("st", pref.getStripeToken());
		assertEquals("2.5", stored("vip"));
	}

	@Test
	public void locationStoresNullOrEmptyAsZero() {
		assertNull(pref.getLat());
		assertNull(pref.getLng());
		pref.setLat("31.2");
		pref.setLng("121.5");
		assertEquals("31.2", pref.getLat());
		assertEquals("121.5", pref.getLng());
		// A null or empty coordinate is saved as "0", while a coordinate that was never set still
		// reads null, as the first asserts show.
		pref.setLat(null);
		pref.setLng("");
		assertEquals("0", pref.getLat());
		assertEquals("0", pref.getLng());
	}

	@Test
	public void appStateKeepsItsDefaultsUntilSet() {
		assertTrue(pref.isFirstOpen());
		// Each default is read before any setter runs, because a later set would hide it.
		assertEquals("0", pref.getH5VersionCode());
		assertEquals("1", pref.getShowTipsValue());
		assertEquals("0", pref.getHistoryNewMsgNum());
		pref.setFirstOpen(false);
		pref.setTradeIndex(2);
		pref.setShowTipsValue("0");
		assertFalse(pref.isFirstOpen());
		assertEquals(2, pref.getTradeIndex());
		assertEquals("0", pref.getShowTipsValue());
		assertEquals("false", stored("isFirstOpen"));
	}

	@Test
	public void eachKeyOrIdKeepsItsOwnValue() {
		// Keyed values have different defaults: a request count reads "0", an init flag false and
		// a comment count the empty string.
		assertEquals("0", pref.getIndexApiRequestCount("home"));
		assertFalse(pref.isInitById("p1"));
		assertEquals("", pref.getActivityCommentNum("a3"));
		pref.setIndexApiRequestCount("home", "2");
		pref.setIndexApiRequestCount("news", "5");
		pref.setInitById("p1", true);
		pref.setActivityCommentNum("a1", "3");
		pref.setActivityCommentNum("a2", "5");
		assertEquals("2", pref.getIndexApiRequestCount("home"));
		assertEquals("5", pref.getIndexApiRequestCount("news"));
		assertTrue(pref.isInitById("p1"));
		// p2 was never set, so it keeps false although p1 is true, which shows that each id has
		// its own key.
		assertFalse(pref.isInitById("p2"));
		assertEquals("3", pref.getActivityCommentNum("a1"));
		assertEquals("5", pref.getActivityCommentNum("a2"));
		assertEquals("", pref.getActivityCommentNum("a3"));
	}
}
