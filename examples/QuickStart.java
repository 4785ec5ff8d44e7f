import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evrovio.akula.AK;
import com.evrovio.akula.AKSession;
import com.evrovio.akula.AKUser;
import com.evrovio.akula.persistence.AKBasicModel;
import com.evrovio.akula.persistence.AKEncryptionManager;
import com.evrovio.akula.persistence.AKPersistenceManager;
import com.evrovio.akula.persistence.AKSyncCallback;
import com.evrovio.akula.persistence.AKSyncResult;
import com.evrovio.akula.persistence.AKSyncType;
import com.evrovio.akula.persistence.schema.AKField;
import com.evrovio.akula.persistence.schema.AKSchemaBuilder;
import com.evrovio.akula.server.AkulaServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Akula SDK from init to logout, against the server stand-in. Robolectric is the device here:
 * it gives the app's Context and the network state. Run it with: mvn -q test -Dtest=QuickStart
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStart {

	/** The app's model: a note with a key and a title. */
	public static class Note extends AKBasicModel {
	}

	@Test
	public void run() throws Exception {
		// Port 0 is passed, and the base URL is read back from the server instead of being fixed.
		AkulaServer server = AkulaServer.start(0);
		Context context = RuntimeEnvironment.getApplication();
		// A connected active network makes AKConnectivityManager.isConnected return true, so login
		// and sync go to the server rather than down the offline paths.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));

		AK.init(context, server.getBaseURL(), "quickstart");
		// loginSync blocks until the server answers and throws AKServerException on a refusal, as
		// AKSessionTest shows.
		AKSession.loginSync(new JSONObject().put("realm", "local").put("principal", "alice").put("secret", "alice-secret"));
		AKUser user = AKSession.getCurrentUser();
		System.out.println("Logged in as " + user.getId() + " (" + user.getInfo("name") + "), may write notes: "
				+ user.getPermissions().isPermitted("notes:write"));

		AKEncryptionManager.unlock("my pass phrase");
		// The schema has an integer key id and a string title, bound to the server path
		// /sync/notes.
		AKPersistenceManager.initSchema(Note.class, new AKSchemaBuilder()
				.addField(new AKField("id", AKField.FieldType.INTEGER, AKField.KEY))
				.addField(new AKField("title", AKField.FieldType.STRING)).toSchema(), "/sync/notes");
		AKPersistenceManager manager = AKPersistenceManager.getInstance();
		for (int id = 1; id <= 2; id++) {
			Note note = new Note();
			note.set("id", id);
			note.set("title", "Note " + id);
			manager.add(note);
		}

		// A one-element array lets the anonymous callback hand its result out, since captured
		// locals must be effectively final.
		final AKSyncResult[] result = new AKSyncResult[1];
		manager.sync(Note.class, new AKSyncCallback() {
			public void onSuccess(AKSyncResult syncResult) {
				result[0] = syncResult;
			}

			public void onFailure(Throwable t) {
				throw new IllegalStateException("Sync failed", t);
			}
		}, AKSyncType.INCREMENTAL);
		while (result[0] == null) {
			// the answer comes on the main Looper, which the app's own loop would run
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the background request thread time to progress; the loop has no time
			// limit and ends only once onSuccess has stored a result.
			Thread.sleep(10);
		}
		System.out.println("Synced (" + result[0].getResponseSyncType() + "), token " + manager.getLastSyncToken(Note.class));
		for (Note note : manager.getObjects(Note.class)) {
			System.out.println("  stored note " + note.get("id") + ": " + note.get("title"));
		}

		manager.close();
		AKSession.getCurrentSession().logoutSync();
		System.out.println("Logged out; current session: " + AKSession.getCurrentSession());
		// The server is stopped last, after logout has reached it.
		server.stop();
	}
}
