/*
 * Undoable record of a change to one named property on one or more objects, read and written
 * through public get and set methods found by reflection. The constructor snapshots each target's
 * current value as the new value, so it must be built after the change is applied. Old values come
 * from the caller, in the same order as the targets. Undo and redo write the old or new values
 * back by index and then run the optional callback, such as a relayout.
 */
package info.jalralor.editor.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PropertyChangeAction implements UserAction {
    private final List<? extends Object> target;
    private final List<? extends Object> oldValue;
    private final List<Object> newValue;

    private final Class<?> valueClass;

    private String propName;

    private Runnable onChangeAction;

    /**
     * Wraps one target and its old value in single-element lists. valueClass is the setter's
     * parameter type, for example Rectangle.class for setCoordinates.
     */
    public static PropertyChangeAction forSingleObject(Object target, String propName, Object oldValue, Class<?> valueClass, Runnable onChangeAction) {
        List<Object> targetList = new ArrayList<>();
        targetList.add(target);

        List<Object> oldValueList = new ArrayList<>();
        oldValueList.add(oldValue);

        return new PropertyChangeAction(targetList, propName, oldValueList, valueClass, onChangeAction);
    }

    public PropertyChangeAction(List<? extends Object> target, String propName, List<? extends Object> oldValue,
                                Runnable onChangeAction) {
        // Takes the setter type from the first old value's runtime class, so the list must be
        // non-empty and its first element non-null; a setter taking int would not match Integer.
        this(target, propName, oldValue, oldValue.get(0).getClass(), onChangeAction);
    }

    public PropertyChangeAction(List<? extends Object> target, String propName, List<? extends Object> oldValue,
                                Class<?> valueClass, Runnable onChangeAction) {
        this.oldValue = oldValue;
        newValue = new ArrayList<>();

        for (Object o: target) {
            newValue.add(getPropertyValue(o, propName));
        }

        this.target = target;
        this.valueClass = valueClass;
        this.propName = propName;
        this.onChangeAction = onChangeAction;
    }

    @Override
    public void undo() {
        setTargetValues(true);
    }

    @Override
    public void redo() {
        setTargetValues(false);
    }

    private void setTargetValues(boolean setOld) {
        for (int i = 0; i < target.size(); i++) {
            setPropertyValue(target.get(i), propName, setOld ? oldValue.get(i) : newValue.get(i), valueClass);
        }

        if (onChangeAction != null) {
            onChangeAction.run();
        }
    }

    public static Object getPropertyValue(Object o, String propName) {
        try {
            // For the property name "coordinates" this looks up a public getCoordinates();
            // reflection failures are rethrown unchecked.
            Method m = o.getClass().getMethod("get" + capitalizeFirstChar(propName));
            m.setAccessible(true);

            return m.invoke(o);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setPropertyValue(Object o, String propName, Object value, Class<?> clazz) {
        try {
            // The setter is matched by its exact parameter type, so int.class and Integer.class
            // find different methods.
            Method m = o.getClass().getMethod("set" + capitalizeFirstChar(propName), clazz);
            m.setAccessible(true);

            m.invoke(o, value);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private static String capitalizeFirstChar(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
