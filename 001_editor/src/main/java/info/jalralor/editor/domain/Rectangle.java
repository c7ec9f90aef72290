/*
 * Integer rectangle whose coordinates, size and invisible flag sit in JavaFX properties. Edges are
 * inclusive: the right and bottom edges are the last covered cell, and overlap relies on this. The
 * properties are transient, so writeObject stores them as four ints and a boolean. readObject
 * rebuilds them in that order, clamping position to at least 0 and size to at least 1.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Point2D;

/**
 * Прямоугольник
 */
public class Rectangle implements Serializable {

	private transient IntegerProperty x;
	private transient IntegerProperty y;
	private transient IntegerProperty width;
	private transient IntegerProperty height;
	// у некоторых прямоугольников возможно свойство "Невидимый"
	private transient BooleanProperty invisibleProperty;
	private static final long serialVersionUID = 1L;

	public Rectangle() {
		this(0, 0, 1, 1);
	}

	public Rectangle(Rectangle o) {
		// Reads the source's own properties directly rather than through the overridable getters.
		this(o.x.get(), o.y.get(), o.width.get(), o.height.get() );
		invisibleProperty = new SimpleBooleanProperty(o.isInvisible());
	}

	public Point2D getOrigin() {
		return new Point2D(getX(), getY());
	}

	public void setOrigin(Point2D v) {
		// The casts truncate toward zero, so 3.7 becomes 3 and -0.5 becomes 0.
		setX((int) v.getX());
		setY((int) v.getY());
	}

	/**
	 * Изменение координат данного прямоугольника на соответствующие прямоугольника, переданного в качестве аргумента
	 */
	public void setCoordinates(Rectangle o) {
		// Goes through the overridable setters, so a subclass that redirects them receives the
		// values; the invisible flag is not copied.
		setX(o.getX());
		setY(o.getY());
		setWidth(o.getWidth());
		setHeight(o.getHeight());
	}

	/**
	 * Вернуть прямоугольник с теми же координатами и свойством "Невидимый", что и данный
	 */
	public Rectangle getCoordinates() {
		// Always a plain Rectangle, even when called on a subclass, built through the getters that
		// subclasses such as SingleFieldContainer override.
		Rectangle r = new Rectangle(getX(), getY(), getWidth(), getHeight());
		r.setInvisible(isInvisible());
		return r;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(x.get());
		out.writeInt(y.get());
		out.writeInt(width.get());
		out.writeInt(height.get());
		out.writeBoolean(isInvisible());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Out-of-range stored values are clamped; for example, an x of -3 becomes 0 and a width of
		// 0 becomes 1.
		x = new SimpleIntegerProperty(Math.max(in.readInt(), 0));
		y = new SimpleIntegerProperty(Math.max(in.readInt(), 0));
		width = new SimpleIntegerProperty(Math.max(in.readInt(), 1));
		height = new SimpleIntegerProperty(Math.max(in.readInt(), 1));
		invisibleProperty = new SimpleBooleanProperty(in.readBoolean());
	}

	public Rectangle(int x, int y, int width, int height) {
		this.x = new SimpleIntegerProperty(x);
		this.y = new SimpleIntegerProperty(y);
		this.width = new SimpleIntegerProperty(width);
		this.height = new SimpleIntegerProperty(height);
		invisibleProperty = new SimpleBooleanProperty(false);
	}

	public int getX() {
		return x.get();
	}

	public int getY() {
		return y.get();
	}
	
	public int getWidth() {
		return width.get();
	}
	
	public int getHeight() {
		return height.get();
	}

	public final int getLeftX() {
		return getX();
	}

	/**
	 * For x 2 and width 3 the covered columns are 2, 3 and 4, so the right edge is 4.
	 */
	public final int getRightX() {
		return getX() + getWidth() - 1;
	}

	public final int getTopY() {
		return getY();
	}

	public final int getBottomY() {
		return getY() + getHeight() - 1;
	}

	public void setX(int x) {
		this.x.set(x);
	}
	
	public void setY(int y) {
		this.y.set(y);
	}
	
	public void setWidth(int width) {
		this.width.set(width);
	}
	
	public void setHeight(int height) {
		this.height.set(height);
	}
	
	public IntegerProperty xProperty() {
		return x;
	}
	
	public IntegerProperty yProperty() {
		return y;
	}
	
	public IntegerProperty widthProperty() {
		return width;
	}
	
	public IntegerProperty heightProperty() {
		return height;
	}

	public boolean isInvisible() {
		return invisibleProperty.get();
	}

	public void setInvisible(boolean v) {
		invisibleProperty.set(v);
	}

	public BooleanProperty invisibleProperty() {
		return invisibleProperty;
	}

	public final boolean overlap(Rectangle o) {
		// Two rectangles are apart only if one lies wholly above, below, left or right of the
		// other. With inclusive edges, columns 0 to 4 and 5 to 9 do not overlap, while 0 to 5 and
		// 5 to 9 share column 5.
		boolean notOverlap = getTopY() > o.getBottomY() || getBottomY() < o.getTopY() || getRightX() < o.getLeftX() || getLeftX() > o.getRightX();
		return !notOverlap;
	}

}
