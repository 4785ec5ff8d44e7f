/*
 * Tests AKBasicModel and AKBasicCollection events, plus AKModelUtil conversion between models,
 * JSON and maps. Two listeners write readable strings to a shared list: one for collection adds,
 * removes and resets, one for property changes. Each test then compares that list with the exact
 * sequence it expects. The tests rely on the fact that model identity, for equality and for
 * lookup, comes from the local key.
 */
package com.evrovio.akula.persistence;

import static org.junit.Assert.*;

import com.evrovio.akula.model.AKCollectionModifiedEvent;
import com.evrovio.akula.model.AKCollectionModifiedListener;
import com.evrovio.akula.model.AKCollectionResetEvent;
import com.evrovio.akula.model.AKModelChangedEvent;
import com.evrovio.akula.model.AKModelChangedListener;
import com.evrovio.akula.model.AKModelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Models, collections and their listeners, and AKModelUtil's JSON and map conversion.
 */
@RunWith(RobolectricTestRunner.class)
public class AKBasicCollectionTest {

	private final List<String> events = new ArrayList<String>();

	private final AKCollectionModifiedListener collectionListener = new AKCollectionModifiedListener() {
		public void onModelAdded(AKCollectionModifiedEvent event) {
			// Events name the affected model by its "name" property, which is how removals of a
			// renamed model show the name at that time.
			events.add("added " + event.getModel().get("name"));
		}

		public void onModelRemoved(AKCollectionModifiedEvent event) {
			events.add("removed " + event.getModel().get("name"));
		}

		public void onCollectionReset(AKCollectionResetEvent event) {
			// A reset reports only the number of models it replaced, not one event per model.
			events.add("reset from " + event.getOldModels().size());
		}
	};

	private final AKModelChangedListener changeListener = new AKModelChangedListener() {
		public void onModelChanged(AKModelChangedEvent event) {
			events.add(event.getChangedProperty() + " " + event.getOldValue() + " -> " + event.getNewValue());
		}
	};

	private static AKBasicModel model(String name) {
		AKBasicModel model = new AKBasicModel();
		model.set("name", name);
		return model;
	}

	@Test
	public void aModelTellsItsListenersOfRealChangesOnly() {
		AKBasicModel model = model("a");
		model.addModelChangedListener(changeListener);
		// Setting the current value again sends nothing, and so does setting null on an absent
		// property.
		model.set("name", "a");
		model.set("name", "b");
		model.set("count", null);
		model.removeModelChangedListener(changeListener);
		// After the listener is removed, later changes go unreported, so only "name a -> b" is
		// recorded.
		model.set("name", "c");

		assertEquals(Arrays.asList("name a -> b"), events);
		AKBasicModel other = new AKBasicModel();
		assertNotEquals(model, other);
		other.setLocalKey(model.getLocalKey());
		// Equality depends on the local key alone: an empty model with a's key equals a.
		assertEquals(model, other);
	}

	@Test
	public void aCollectionTellsOfAddsRemovesResetsAndItsModelsChanges() {
		AKBasicModel a = model("a");
		AKBasicModel b = model("b");
		// A model passed to the constructor raises no "added" event, but its later changes still
		// reach the collection's change listener.
		AKBasicCollection<AKBasicModel> collection = new AKBasicCollection<AKBasicModel>(a);
		collection.addCollectionModifiedListener(collectionListener);
		collection.addModelChangedListener(changeListener);

		collection.add(b);
		// Adding a model already present returns false and sends no event.
		assertFalse(collection.add(b));
		assertSame(b, collection.getByLocalKey(b.getLocalKey()));
		assertEquals(1, collection.indexOfLocalKey(b.getLocalKey()));
		a.set("name", "a2");
		// Removal detaches the collection from the model, so renaming a to a3 afterwards is not
		// reported.
		assertSame(a, collection.removeByLocalKey(a.getLocalKey()));
		a.set("name", "a3");
		collection.reset(Arrays.asList(a, model("c")));

		// The reset counts 1 old model because only b remained after a was removed.
		assertEquals(Arrays.asList("added b", "name a -> a2", "removed a2", "reset from 1"), events);
		assertEquals(2, collection.size());
		assertNull(collection.getByLocalKey(b.getLocalKey()));

		events.clear();
		AKBasicModel c = collection.get(1);
		assertTrue(collection.retainAll(Arrays.asList(a)));
		// retainAll returns true only when it removed something, so the second call with the same
		// list returns false.
		assertFalse(collection.retainAll(Arrays.asList(a)));
		c.set("name", "c2");
		assertEquals(Arrays.asList("removed c"), events);
		assertNull(collection.getByLocalKey(c.getLocalKey()));
		assertEquals(1, collection.size());

		events.clear();
		AKBasicModel copy = model("copy");
		copy.setLocalKey(a.getLocalKey());
		assertTrue(collection.remove(copy));
		a.set("name", "a4");
		// remove matches by local key, so a copy with a's key removes a itself, and the event
		// shows a's current name a3.
		assertEquals(Arrays.asList("removed a3"), events);
		try {
			// A null model is refused with IllegalArgumentException rather than added.
			collection.add(null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void modelsConvertToAndFromJsonAndMaps() throws Exception {
		JSONObject json = new JSONObject().put("name", "a").put("count", 3).put("nested", new JSONObject());

		AKBasicModel model = AKModelUtil.fromJSON(json, AKBasicModel.class);
		assertEquals("a", model.get("name"));
		assertEquals(3, model.get("count"));
		// fromJSON copies plain values but skips a nested JSON object, so only name and count
		// become properties.
		assertFalse(model.getProperties().contains("nested"));

		model.set("missing", null);
		JSONObject back = AKModelUtil.toJSON(model);
		assertEquals(2, back.length());
		Map<String, Object> map = AKModelUtil.toMap(model);
		// toJSON drops the null-valued property and keeps 2 entries, while toMap keeps all 3,
		// including the null.
		assertEquals(3, map.size());
		assertTrue(map.containsKey("missing"));

		List<AKBasicModel> models = AKModelUtil.fromJSON(new JSONArray().put(json).put(new JSONObject()), AKBasicModel.class);
		// Converting an array gives one model per element, including one for the empty object.
		assertEquals(2, models.size());
	}
}
