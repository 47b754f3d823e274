/*
 * Writes one component status as a flat JSON object holding only its status, details and name,
 * whatever other state the object carries.
 */
package com.bellator.identity.common.data.gson.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bellator.identity.common.data.ApplianceComponentStatusV2;

import java.lang.reflect.Type;

public class ApplianceComponentStatusV2GsonAdapter implements JsonSerializer <ApplianceComponentStatusV2> {
	@Override
	public JsonElement serialize(ApplianceComponentStatusV2 compStatus,  Type type,  JsonSerializationContext jsonSerializationContext) {
		JsonObject obj = new JsonObject();
		
		// A null getter result is stored as JSON null, which Gson leaves out of the output unless
		// null serialization is enabled.
		obj.addProperty("status", compStatus.getStatus());
		obj.addProperty("details", compStatus.getDetails());
		obj.addProperty("name", compStatus.getName());
		
		return obj;
	}
}
