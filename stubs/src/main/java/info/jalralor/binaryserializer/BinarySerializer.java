package info.jalralor.binaryserializer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's binary serializer library, which no registry serves: writes and reads
 * the {@link Serialize}-annotated fields of a {@link BinarySerializable} class, its superclasses'
 * fields included, each at its offset. Rules:
 * <ul>
 * <li>byte, short, int take 1, 2, 4 bytes, little-endian;</li>
 * <li>a String is its windows-1251 bytes and a zero; with a length it takes exactly that many
 * bytes (zero-padded), without one it runs to the end of the record;</li>
 * <li>an array of byte, short, int or of a {@link BinarySerializable} class (a record of fixed
 * size) holds its elements one after another; with a length it has exactly that many (missing
 * ones zero), without one it has as many as the value holds and, when read, as many as the rest
 * of the data holds;</li>
 * <li>bytes no field covers are zero.</li>
 * </ul>
 */
public final class BinarySerializer {

    public static final Charset CHARSET = Charset.forName("windows-1251");

    private BinarySerializer() {
    }

    public static byte[] serialize(Object o) {
        List<Field> fields = fields(o.getClass());
        int size = 0;
        for (Field f : fields) {
            size = Math.max(size, offset(f) + size(f.getType(), length(f), get(f, o)));
        }
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (Field f : fields) {
            write(buf, offset(f), f.getType(), length(f), get(f, o));
        }
        return buf.array();
    }

    public static <T> T deserialize(byte[] data, Class<T> type) {
        return read(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 0, data.length, type);
    }

    private static <T> T read(ByteBuffer buf, int base, int end, Class<T> type) {
        T o;
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            o = c.newInstance();
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create " + type.getName(), ex);
        }
        for (Field f : fields(type)) {
            try {
                f.set(o, read(buf, base + offset(f), end, f.getType(), length(f)));
            }
            catch (IllegalAccessException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        return o;
    }

    private static Object read(ByteBuffer buf, int pos, int end, Class<?> t, int length) {
        if (t == byte.class) {
            return buf.get(pos);
        }
        if (t == short.class) {
            return buf.getShort(pos);
        }
        if (t == int.class) {
            return buf.getInt(pos);
        }
        if (t == String.class) {
            int limit = length > 0 ? pos + length : end;
            int stop = pos;
            while (stop < limit && buf.get(stop) != 0) {
                stop++;
            }
            byte[] bytes = new byte[stop - pos];
            buf.get(pos, bytes);
            return new String(bytes, CHARSET);
        }
        if (t.isArray()) {
            Class<?> e = t.getComponentType();
            int es = size(e);
            int n = length > 0 ? length : (end - pos) / es;
            Object a = Array.newInstance(e, n);
            for (int i = 0; i < n; i++) {
                Array.set(a, i, e.isPrimitive() ? read(buf, pos + i * es, end, e, 0) : read(buf, pos + i * es, pos + (i + 1) * es, e));
            }
            return a;
        }
        throw new IllegalArgumentException("Unsupported field type " + t.getName());
    }

    private static void write(ByteBuffer buf, int pos, Class<?> t, int length, Object v) {
        if (t == byte.class) {
            buf.put(pos, (Byte) v);
        }
        else if (t == short.class) {
            buf.putShort(pos, (Short) v);
        }
        else if (t == int.class) {
            buf.putInt(pos, (Integer) v);
        }
        else if (t == String.class) {
            byte[] bytes = ((String) v).getBytes(CHARSET);
            if (length > 0 && bytes.length >= length) {
                throw new IllegalArgumentException("String longer than " + (length - 1) + " bytes: " + v);
            }
            buf.put(pos, bytes);
        }
        else if (t.isArray()) {
            Class<?> e = t.getComponentType();
            int es = size(e);
            if (length > 0 && Array.getLength(v) > length) {
                throw new IllegalArgumentException("Array longer than " + length + " elements");
            }
            for (int i = 0; i < Array.getLength(v); i++) {
                Object ev = Array.get(v, i);
                if (e.isPrimitive()) {
                    write(buf, pos + i * es, e, 0, ev);
                }
                else {
                    for (Field f : fields(e)) {
                        write(buf, pos + i * es + offset(f), f.getType(), length(f), get(f, ev));
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported field type " + t.getName());
        }
    }

    // Bytes a field takes with this value.
    private static int size(Class<?> t, int length, Object v) {
        if (t == String.class) {
            return length > 0 ? length : ((String) v).getBytes(CHARSET).length + 1;
        }
        if (t.isArray()) {
            return (length > 0 ? length : Array.getLength(v)) * size(t.getComponentType());
        }
        return size(t);
    }

    // Bytes a number or a fixed-size record takes.
    private static int size(Class<?> t) {
        if (t == byte.class) {
            return 1;
        }
        if (t == short.class) {
            return 2;
        }
        if (t == int.class) {
            return 4;
        }
        int size = 0;
        for (Field f : fields(t)) {
            Class<?> ft = f.getType();
            int n = ft == String.class ? length(f) : ft.isArray() ? length(f) * size(ft.getComponentType()) : size(ft);
            if (n == 0) {
                throw new IllegalArgumentException("Record field without a length: " + f);
            }
            size = Math.max(size, offset(f) + n);
        }
        return size;
    }

    private static List<Field> fields(Class<?> type) {
        if (!type.isAnnotationPresent(BinarySerializable.class)) {
            throw new IllegalArgumentException(type.getName() + " is not @BinarySerializable");
        }
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> result = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Serialize.class)) {
                    f.setAccessible(true);
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static int offset(Field f) {
        return f.getAnnotation(Serialize.class).offset();
    }

    private static int length(Field f) {
        return f.getAnnotation(Serialize.class).length();
    }

    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        }
        catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
