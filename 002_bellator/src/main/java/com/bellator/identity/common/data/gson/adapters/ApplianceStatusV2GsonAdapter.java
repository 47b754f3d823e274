/*
 * Serializes an appliance status to a JSON object. The component statuses go back through the
 * context, so the container serializer nests its own object here, and the scalar fields are copied
 * as plain properties.
 */
package com.bellator.identity.common.data.gson.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bellator.identity.common.data.ApplianceComponentStatusV2Container;
import com.bellator.identity.common.data.ApplianceStatusV2;

import java.lang.reflect.Type;

public class ApplianceStatusV2GsonAdapter implements JsonSerializer<ApplianceStatusV2> {
	@Override
	public JsonElement serialize(ApplianceStatusV2 status, Type type, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();

		// The declared type given here picks the registered container serializer, whatever the
		// runtime class of the collection holder is.
		obj.add("componentStatusesContainer", context.serialize(status.getComponentStatuses(), ApplianceComponentStatusV2Container.class));
		obj.addProperty("generalStatus", status.getGeneralStatus());
		// Boolean.valueOf turns the getter's value into a Boolean, so this member is written as a
		// JSON true or false.
		obj.addProperty("highAvailabilityEnabled", Boolean.valueOf(status.getHighAvailabilityEnabled()));
		obj.addProperty("inline", status.getInline());
		obj.addProperty("mode", status.getMode());
		obj.addProperty("state", status.getState());

		return obj;
	}
}
