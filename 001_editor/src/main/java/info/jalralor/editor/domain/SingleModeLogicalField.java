/*
 * Logical field with one list of data bindings, used whatever the board mode. The list is
 * transient; it is written as an ArrayList copy and wrapped again as an observable list on
 * reading.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Логическое поле режима
 */
public class SingleModeLogicalField extends LogicalField {
	private transient ObjectProperty<ObservableList<DataBinding>> dataBindings = new SimpleObjectProperty<>(FXCollections.observableArrayList());
	private static final long serialVersionUID = 1L;


	public SingleModeLogicalField() {
	}

	public SingleModeLogicalField(SingleModeLogicalField o) {
		super(o);
		// Each binding is copied, so the two fields hold separate DataBinding objects.
		for (DataBinding b: o.getDataBindings())
			dataBindings.get().add(new DataBinding(b));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(new ArrayList<>(getDataBindings()));
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		ArrayList<DataBinding> t = (ArrayList<DataBinding>)in.readObject();
		// The observable list wraps the deserialized ArrayList directly and is backed by it.
		dataBindings = new SimpleObjectProperty<>(FXCollections.observableList(t));
	}

	public ObservableList<DataBinding> getDataBindings() {
		return dataBindings.get();
	}

	@Override
	public ObjectProperty<ObservableList<DataBinding>> getDataBindings(BoardMode m) {
		// The mode is ignored; every mode, including null, gets the same property.
		return dataBindingsProperty();
	}

	public void setDataBindings(ObservableList<DataBinding> e) {
		dataBindings.set(e);
	}

	public ObjectProperty<ObservableList<DataBinding>> dataBindingsProperty() {
		return dataBindings;
	}
}
