package com.bellator.identity.common.data.annotations;

import java.lang.reflect.Field;

public class EnumIntegerIdUtil
{
    /**
     * Returns the database ID associated with the given enum object. If the 
     * given enum object does not have an {@link EnumIntegerId} annotation, 
     * an {@link IllegalStateException} is thrown. If no matching field is 
     * found, -1 is returned.
     * 
     * @param enumObj the object whose database ID to retrieve
     * @return the database ID, or -1 if one was not found
     */
    public static final int getDatabaseId (Enum enumObj)
    {
        int dbId = -1;
        
        // getFields also returns inherited public fields, so a constant with its own body still
        // finds its field by name.
        Field[] fields = (enumObj.getClass()).getFields();
        for (Field field: fields) {
            if (enumObj.name().equals(field.getName())) {
                EnumIntegerId dbIdAnnot = field.getAnnotation(EnumIntegerId.class);
                if (dbIdAnnot == null) {
                    throw new IllegalStateException(
                            "Enum type " + enumObj.getClass() + 
                            ", value " + enumObj + 
                            " does not have an EnumDatabaeId annotation"
                    );
                }
                
                dbId = dbIdAnnot.id();
                break;
            }
        }
        
        return dbId;
    }
    

    /**
     * Returns the enum object that corresponds to the given database id. If 
     * an enum constant does not exist for the given ID, null is returned. 
     *  
     * @param enumType the enum type
     * @param id the database ID
     * 
     * @return enum value, or null if one doesn't exist
     */
    @SuppressWarnings("unchecked")
	public static final <T extends Enum> T forDatabaseId (Class<? extends Enum> enumType, int id)
    {
    	T value = null;
        
        for (Field field: enumType.getFields()) {
            // Check if we have a database ID for this enum value
            EnumIntegerId dbIdAnnot = field.getAnnotation(EnumIntegerId.class);
            // Fields without the annotation, including any public non-constant fields, never match
            // an id.
            if (dbIdAnnot == null) {
                continue;
            }
            
            // If we have found the value, look up the constant by name
            // and exit the loop
            if (id == dbIdAnnot.id()) {
            	// The annotated field must be an enum constant, because valueOf throws
            	// IllegalArgumentException for any other field name.
            	value = (T)Enum.valueOf(enumType, field.getName());
                break;
            }
        }
        
        return value;
    }
}
