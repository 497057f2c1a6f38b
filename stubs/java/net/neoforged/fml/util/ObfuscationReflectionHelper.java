// Stand-in for the host's ObfuscationReflectionHelper, written from the project's calls.
package net.neoforged.fml.util;

import java.lang.reflect.Field;

/** Reads private fields by their names (the stand-in's names are the plain ones). */
public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    /** The value of the field declared by the class; any failure is thrown as an unchecked exception. */
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        try {
            Field field = classToAccess.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(instance);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Failures come out as IllegalStateException, whereas the host throws its
            // UnableToFindFieldException or UnableToAccessFieldException.
            throw new IllegalStateException("cannot read field " + fieldName + " of " + classToAccess.getName(), e);
        }
    }
}
