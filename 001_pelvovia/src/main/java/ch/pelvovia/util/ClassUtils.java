/*
 * Reads a named field from an object through reflection, with Java access checks switched off for
 * that field, and logs the read and its value at debug level.
 */
package ch.pelvovia.util;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClassUtils {


    private static Log mLogger = LogFactory.getFactory().getInstance(ClassUtils.class);

    public <T> T readField(Object object, String fieldName, Class<T> fieldClass) {
        try {
            mLogger.debug(String.format("Reading field %s of %s from object %s", fieldName, fieldClass, object));
            // Only the object's runtime class is searched, not its superclasses; a missing field,
            // a null object or any other failure is rethrown as an IllegalArgumentException.
            Field f = object.getClass().getDeclaredField(fieldName);
            f.setAccessible(true);
            // The cast is unchecked and fieldClass only appears in messages, so a type mismatch
            // surfaces later at the caller.
            T value = (T) f.get(object);
            mLogger.debug("Value read: " +  value);
            return value;
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    String.format("Failed to read field %s of %s from object %s", fieldName, fieldClass, object), e);
        }
    }

}
