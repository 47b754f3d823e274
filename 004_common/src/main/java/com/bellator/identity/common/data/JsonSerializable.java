/*
 * Declares conversion of a T to and from JSON text, and access to its Gson JsonElement form.
 */
package com.bellator.identity.common.data;

import com.google.gson.JsonElement;

public interface JsonSerializable<T> {

    public String toJson();

    public T fromJson(final String json);

    public JsonElement getJsonElement();
    
    public void setJsonElement(final JsonElement elem);
    
}
