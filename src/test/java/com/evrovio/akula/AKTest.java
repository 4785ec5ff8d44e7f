/*
 * Checks AK's global setup: init stores the context, base URL and identifier, getters called
 * before init fail, and preference storage is kept separately for each identifier. setUp writes
 * AK's static fields back to their empty state directly, because they are static and would
 * otherwise carry over from one test to the next.
 */
package com.evrovio.akula;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContextWrapper;

import com.evrovio.akula.exceptions.AKRuntimeException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AKTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AK.context = null;
		AK.identifier = null;
		// baseURL is reset to an empty string, not null, to match gettersBeforeInitThrow, which
		// expects getBaseURL to return an empty string rather than throw.
		AK.baseURL = "";
		AK.preferenceStorage = null;
	}

	@Test
	public void initSetsWhatTheGettersReadBack() {
		AK.init(app, "https://akula.example.com", "my-app");
		AK.setLoggingEnabled(true);

		assertSame(app, AK.getContext());
		assertEquals("https://akula.example.com", AK.getBaseURL());
		assertEquals("my-app", AK.getIdentifier());
		assertEquals(app.getPackageName(), AK.getApplicationName(app));
		assertEquals(Version.VERSION, AK.getClientSDKVersion());
		assertTrue(AK.isLoggingEnabled());
		assertNotNull(AK.getServerAgent());
		AK.setLoggingEnabled(false);
		assertFalse(AK.isLoggingEnabled());
	}

	@Test
	public void initRefusesEachNullArgument() {
		try {
			AK.init(null, "u", "i");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			AK.init(app, null, "i");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			AK.init(app, "u", null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void gettersBeforeInitThrow() {
		try {
			AK.getContext();
			fail();
		} catch (AKRuntimeException expected) {
		}
		try {
			AK.getIdentifier();
			fail();
		} catch (AKRuntimeException expected) {
		}
		try {
			AK.getPreferenceStorage();
			fail();
		} catch (AKRuntimeException expected) {
		}
		assertEquals("", AK.getBaseURL());
	}

	@Test
	public void applicationNameFallsBackWhenThePackageIsUnknown() {
		ContextWrapper unknown = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "no.such.package";
			}
		};
		// A package the package manager cannot find makes getApplicationName return
		// DEFAULT_APP_NAME instead of throwing.
		assertEquals(AK.DEFAULT_APP_NAME, AK.getApplicationName(unknown));
	}

	@Test
	public void preferenceStorageStoresReadsAndRemovesValues() {
		AK.init(app, "u", "my-app");
		PreferenceStorage storage = AK.getPreferenceStorage();

		storage.storeData("colour", "blue");
		assertEquals("blue", storage.getData("colour"));
		// Storing null removes the value, so getData afterwards returns null, just as for a key
		// that was never stored.
		storage.storeData("colour", null);
		assertNull(storage.getData("colour"));
		assertNull(storage.getData("never-stored"));
	}

	@Test
	public void aSecondInitStoresUnderTheNewIdentifier() {
		AK.init(app, "u", "first");
		AK.getPreferenceStorage().storeData("k", "v");

		AK.init(app, "u", "second");
		// Under the new identifier the key is absent, and switching back shows that the first
		// identifier's value was kept, not overwritten.
		assertNull(AK.getPreferenceStorage().getData("k"));
		AK.init(app, "u", "first");
		assertEquals("v", AK.getPreferenceStorage().getData("k"));
	}
}
