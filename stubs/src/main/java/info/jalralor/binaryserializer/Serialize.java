package info.jalralor.binaryserializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's binary serializer library, which no registry serves: places a field
 * at a byte offset of its class's record (see {@link BinarySerializer} for the rules).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialize {

    /** Byte offset of the field in the record. */
    int offset();

    /**
     * For an array, its fixed element count; for a string, its fixed byte size including the
     * terminating zero. 0 means the field runs to the end of the record (last field only).
     */
    int length() default 0;
}
