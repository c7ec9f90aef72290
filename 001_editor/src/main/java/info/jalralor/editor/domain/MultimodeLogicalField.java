/*
 * Keeps a separate observable list of data bindings for each board mode, created on first request
 * through getDataBindings and dropped by removeBindings. The map of JavaFX properties cannot be
 * serialized, so writeObject copies it into a HashMap of ArrayLists and readObject wraps each list
 * back into an observable list inside a new property.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class MultimodeLogicalField extends LogicalField {

	/**
	 * Transient and reassigned in readObject, because deserialization does not run this
	 * initializer.
	 */
	private transient Map<BoardMode,ObjectProperty<ObservableList<DataBinding>>> dataBindings = new HashMap<>();

	private static final long serialVersionUID = 1L;

	public MultimodeLogicalField() {
		super();
	}

	public MultimodeLogicalField(MultimodeLogicalField o) {
		super(o);
		for (Map.Entry<BoardMode, ObjectProperty<ObservableList<DataBinding>>> e: o.dataBindings.entrySet()) {
			ObjectProperty<ObservableList<DataBinding>> t = new SimpleObjectProperty<>(FXCollections.observableArrayList());
			for (DataBinding b: e.getValue().get()) {
				// Each binding is copied with its copy constructor, so edits to the copy's
				// bindings leave the original's untouched.
				t.get().add(new DataBinding(b));
			}
			dataBindings.put(e.getKey(), t);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Map<BoardMode, List<DataBinding>> t = new HashMap<>();
		for (Map.Entry<BoardMode, ObjectProperty<ObservableList<DataBinding>>> e: dataBindings.entrySet()) {
			t.put(e.getKey(), new ArrayList<>(e.getValue().get()));
		}
		out.writeObject(t);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Map<BoardMode, List<DataBinding>> t = (Map<BoardMode, List<DataBinding>>) in.readObject();
		dataBindings = new HashMap<>();
		for (Map.Entry<BoardMode, List<DataBinding>> e: t.entrySet()) {
			dataBindings.put(e.getKey(), new SimpleObjectProperty<>(FXCollections.observableList(e.getValue())));
		}
	}

	@Override
	public ObjectProperty<ObservableList<DataBinding>> getDataBindings(BoardMode m) {
		// A lookup for a mode with no entry inserts an empty list, so even an unused mode is then
		// present in the map and gets serialized.
		ObjectProperty<ObservableList<DataBinding>> result = dataBindings.get(m);
		if (result == null) {
			result = new SimpleObjectProperty(FXCollections.observableArrayList());
			dataBindings.put(m, result);
		}
		return result;
	}

	public void removeBindings(BoardMode m) {
		dataBindings.remove(m);
	}

	@Override
	public String toString() {
		// identityHashCode is appended so that two copies with equal content still print
		// differently.
		return "MultimodeLogicalField{" + "name=" + getName() + ", dataBindings=" + dataBindings + '}' + System.identityHashCode(this);
	}
	

}
