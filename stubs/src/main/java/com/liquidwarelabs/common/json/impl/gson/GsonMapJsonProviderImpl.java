// Stand-in: replaces the outside vendor's JSON-to-map provider that no registry serves. It is
// written from its one caller (APIV1ReportExportDaoImpl), which reads a stored JSON query into a
// map it then changes and writes back out with Gson.
package com.liquidwarelabs.common.json.impl.gson;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Reads a JSON object into a map of its members through Gson. The map may be changed by the
 * caller; nested objects become maps, arrays lists, and numbers doubles.
 */
public class GsonMapJsonProviderImpl {

	private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
	}.getType();

	private final Gson gson = new Gson();

	/**
	 * @param json a JSON object as text
	 * @return its members by name, or null when the text is null or empty
	 */
	public Map<String, Object> toMap(String json) {
		return gson.fromJson(json, MAP_TYPE);
	}
}
