/*
 * Abstract base for a physical field: a rectangular area that also owns a second rectangle, its
 * bounds on the wiring diagram, and a module type. The wiring-diagram rectangle is an inner class
 * instance whose height and name read and write through to the enclosing field, so only its
 * position and width are its own. Both extra values live in transient JavaFX properties.
 * writeObject and readObject therefore store them by hand after the default fields, the bounds as
 * an object and the module type as its numeric id, and must keep that order.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * Физическое поле
 */
public abstract class PhysicalField extends RectangularArea {

	/**
	 * Отображаемые на схеме границы физического поля
	 */
	private class WiringDiagramBounds extends RectangularArea {
		private static final long serialVersionUID = 1L;

		public WiringDiagramBounds(RectangularArea o) {
			super(o);
		}

		public WiringDiagramBounds(String name, int x, int y, int width, int height) {
			super(name, x, y, width, height);
		}

		/**
		 * Height always comes from the enclosing field, so a value set here would never be read
		 * back.
		 */
		@Override
		public void setHeight(int height) {
			// у данного прямоугольника нет возможности изменить высоту
		}

		@Override
		public int getHeight() {
			return PhysicalField.this.getHeight();
		}

		@Override
		public IntegerProperty heightProperty() {
			return PhysicalField.this.heightProperty();
		}

		@Override
		public String getName() {
			return PhysicalField.this.getName();
		}

		@Override
		public void setName(String name) {
			PhysicalField.this.setName(name);
		}

		@Override
		public StringProperty nameProperty() {
			return PhysicalField.this.nameProperty();
		}
	}

	private transient ObjectProperty<WiringDiagramBounds> boundsOnWiringDiagram = new SimpleObjectProperty<>();
	private transient ObjectProperty<ModuleType> moduleType = new SimpleObjectProperty<>();
	private static final long serialVersionUID = 1L;

	public PhysicalField() {
		boundsOnWiringDiagram.set(new WiringDiagramBounds("", 0, 0, 1, 1));
		moduleType = new SimpleObjectProperty<>(ModuleType.ITS120);
	}

	public PhysicalField(PhysicalField o) {
		super(o);
		// A new bounds object is built so that its delegated height and name follow this copy, not
		// the source field.
		boundsOnWiringDiagram.set(new WiringDiagramBounds(o.getBoundsOnWiringDiagram()));
		moduleType.set(o.getModuleType());
	}

	public RectangularArea getBoundsOnWiringDiagram() {
		return boundsOnWiringDiagram.get();
	}

	public abstract int getModuleCount();

	public ModuleType getModuleType() {
		return moduleType.get();
	}

	public void setModuleType(ModuleType t) {
		moduleType.set(t);
	}

	public ObjectProperty<ModuleType> moduleTypeProperty() {
		return moduleType;
	}

	public abstract String getLabel();

	@Override
	public String toString() {
		return getName();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(boundsOnWiringDiagram.get());
		out.writeInt(moduleType.get().getId());
	}

	/**
	 * Field initializers do not run when an object is deserialized, so both transient properties
	 * are recreated here from the values writeObject stored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		boundsOnWiringDiagram = new SimpleObjectProperty<>((WiringDiagramBounds)in.readObject());
		moduleType = new SimpleObjectProperty<>(ModuleType.getById(in.readInt()));
	}
}
