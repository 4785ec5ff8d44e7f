/*
 * Converts between AKModel instances and org.json objects or plain maps, copying each property
 * through the model's get and set. The array form of fromJSON calls the object form once per
 * element; toJSON and toMap walk the keys from getProperties.
 */
package com.evrovio.akula.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AKModelUtil {
	public static <M extends AKModel>M fromJSON(JSONObject obj, Class<M> modelClass) throws InstantiationException, IllegalAccessException {
		// modelClass needs an accessible no-argument constructor, or the reflection exception
		// reaches the caller.
		M model = modelClass.newInstance();
		
		Iterator<?> keyIterator = obj.keys();
		while (keyIterator.hasNext()) {
			String key = String.valueOf(keyIterator.next());
			try {
				// nested objects and arrays are not copied into the model
				Object value;
				if ((value = obj.get(key)) instanceof JSONObject || value instanceof JSONArray)
					continue;
				
				model.set(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return model;
	}
	
	public static <M extends AKModel>List<M> fromJSON(JSONArray arr, Class<M> modelClass) throws JSONException, InstantiationException, IllegalAccessException {
		List<M> models = new ArrayList<M>(arr.length());
		for (int i = 0; i < arr.length(); i++) {
			// A non-object element makes getJSONObject throw, which aborts the whole list.
			M model = AKModelUtil.fromJSON(arr.getJSONObject(i), modelClass);
			models.add(model);
		}
		return models;
	}
	
	public static <M extends AKModel>JSONObject toJSON(M model) {
		JSONObject obj = new JSONObject();
		
		Set<String> props = model.getProperties();
		for (String prop : props) {
			try {
				obj.put(prop, model.get(prop));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return obj;
	}
	
	public static <M extends AKModel>Map<String, Object> toMap(M model) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		Set<String> props = model.getProperties();
		for (String prop : props) {
			map.put(prop, model.get(prop));
		}
		
		return map;
	}
}
