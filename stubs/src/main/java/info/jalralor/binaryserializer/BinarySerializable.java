package info.jalralor.binaryserializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's binary serializer library, which no registry serves: marks a class
 * whose {@link Serialize}-annotated fields (its superclasses' included) {@link BinarySerializer}
 * writes and reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BinarySerializable {
}
