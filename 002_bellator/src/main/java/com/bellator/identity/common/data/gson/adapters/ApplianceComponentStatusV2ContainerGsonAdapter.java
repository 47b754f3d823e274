/*
 * Turns a component-status container into one JSON object with one member per component, keyed by
 * a camel-cased form of its name. Each value comes from passing the component back through the
 * Gson context, so the serializer registered for ApplianceComponentStatusV2 decides its shape.
 */
package com.bellator.identity.common.data.gson.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.bellator.identity.common.data.ApplianceComponentStatusV2;
import com.bellator.identity.common.data.ApplianceComponentStatusV2Container;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public class ApplianceComponentStatusV2ContainerGsonAdapter implements JsonSerializer <ApplianceComponentStatusV2Container> {
	@Override
	public JsonElement serialize(ApplianceComponentStatusV2Container container,  Type type,  JsonSerializationContext context) {
		JsonObject obj = new JsonObject();

		// Names that camel-case to the same key collide, and JsonObject.add keeps only the later
		// component.
		for(ApplianceComponentStatusV2 x : container.getApplianceComponentStatusV2Collection()) {
			// each component status is keyed by its name in camel case
			obj.add(toCamelCase(x.getName()), context.serialize(x, ApplianceComponentStatusV2.class));
		}

		return obj;
	}
	
	/**
	 * Lower-cases the name, splits it on single spaces and capitalises the first letter of each
	 * later non-empty piece, so "Disk  Usage" becomes "diskUsage". A leading space leaves an empty
	 * first piece, so " disk usage" gives "DiskUsage". A null name throws at toLowerCase.
	 */
	private String toCamelCase(String str) {
		String camelCaseString = "";
		String lowerCase = str.toLowerCase();
		String[] spaceSeperatedAtoms = lowerCase.split(" ");
		
		camelCaseString = camelCaseString.concat(spaceSeperatedAtoms[0]);
		for(int i=1; i<spaceSeperatedAtoms.length; i++) {
			String sAtom = spaceSeperatedAtoms[i];
			if(StringUtils.isNotEmpty(sAtom)) {
				char first = sAtom.charAt(0);
				sAtom = sAtom.replaceFirst(String.valueOf(first), String.valueOf(first).toUpperCase());
				camelCaseString = camelCaseString.concat(sAtom);
			}
		}
		
		return camelCaseString;
	}
}
