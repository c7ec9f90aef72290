/*
 * Binds a field to a data source: datasource, item index, format, duration item and default font,
 * each held as a JavaFX property. avaliableFormats follows the datasource through a listener. Each
 * time the datasource changes, the listener refills the list and resets format to the first entry.
 * All properties are transient, so writeObject and readObject carry them as ints and rebuild the
 * list and the listener.
 */
package info.jalralor.editor.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * 
 * Привязка к источнику данных: источник, индекс элемента, формат,
 * элемент длительности и шрифт по умолчанию.
 */
public class DataBinding implements Serializable {
	
	private transient ObjectProperty<Datasource> datasource;
	private transient IntegerProperty itemIndex;
	private transient ObjectProperty<Format> format;
	private transient IntegerProperty durationItem;
	private transient IntegerProperty defaultFont;

	private transient ObservableList<Format> avaliableFormats;

	private static final long serialVersionUID = 1L;

	public DataBinding() {

		datasource = new SimpleObjectProperty<>(Datasource.TRANSIENT_INT);
		itemIndex = new SimpleIntegerProperty(0);
		format = new SimpleObjectProperty<>(Format.INT_LEFT);
		durationItem = new SimpleIntegerProperty(0);
		defaultFont = new SimpleIntegerProperty(0);
		
		avaliableFormats = FXCollections.observableArrayList(Format.getAvailableFormatsForDatasource(this.datasource.get()));
		// The listener is added after the initial values are set, so construction does not reset
		// the format.
		setDatasourceChangeListener();
	}

	public DataBinding(DataBinding o) {

		datasource = new SimpleObjectProperty<>(o.datasource.get());
		itemIndex = new SimpleIntegerProperty(o.itemIndex.get());
		format = new SimpleObjectProperty<>(o.format.get());
		durationItem = new SimpleIntegerProperty(o.durationItem.get());
		defaultFont = new SimpleIntegerProperty(o.defaultFont.get());
		
		// The copy gets a new list and its own listener; it shares no properties with the
		// original.
		avaliableFormats = FXCollections.observableArrayList(o.avaliableFormats);
		setDatasourceChangeListener();
	}

	public DataBinding(Datasource source, int itemIndex, Format format, int durationIndex) {

		this.datasource = new SimpleObjectProperty<>(source);
		this.itemIndex = new SimpleIntegerProperty(itemIndex);
		this.format = new SimpleObjectProperty<>(format);
		durationItem = new SimpleIntegerProperty(durationIndex);
		defaultFont = new SimpleIntegerProperty(0);

		// The given format is kept even if it is not in the datasource's available formats, since
		// nothing here checks it.
		avaliableFormats = FXCollections.observableArrayList(Format.getAvailableFormatsForDatasource(this.datasource.get()));
		setDatasourceChangeListener();
	}

	public Datasource getDatasource() {
	
	    return datasource.get();
	}
	
	public void setDatasource(Datasource datasource) {
		
		// The list is refilled before the property is set. If the value actually changes, the
		// listener refills it again and resets format; setting the same datasource keeps the
		// current format.
		avaliableFormats.clear();
		avaliableFormats.addAll(Format.getAvailableFormatsForDatasource(datasource));
		this.datasource.set(datasource);
	}
	
	public ObjectProperty<Datasource> datasourceProperty() {
		
		return datasource;
	}

	public int getItemIndex() {
	
	    return itemIndex.get();
	}
	
	public void setItemIndex(int itemIndex) {
		
	    this.itemIndex.set(itemIndex);
	}
	
	public IntegerProperty itemIndexProperty() {
		
		return itemIndex;
	}

	public Format getFormat() {
	
	    return format.get();
	}
	
	public void setFormat(Format format) {
		
		this.format.set(format);
	}
	
	public int getDefaultFont() {
		
		return defaultFont.get();
	}
	
	public void setDefaultFont(int f) {
		
		this.defaultFont.set(f);
	}
	
	public ObjectProperty<Format> formatProperty() {
		
		return format;
	}

	public int getDurationItem() {
	
	    return durationItem.get();
	}
	
	public void setDurationItem(int durationItem) {
		
	    this.durationItem.set(durationItem);
	}
	
	public IntegerProperty durationItemProperty() {
		
		return durationItem;
	}
	
	public IntegerProperty defaultFontProperty() {
		
		return defaultFont;
	}
	
	public ObservableList<Format> getAvalableFormats() {
		
		// Returns a read-only view, so callers see later refills but cannot change the list.
		return FXCollections.unmodifiableObservableList(avaliableFormats);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {

		out.defaultWriteObject();
		
		// The datasource and format are stored by their ids and restored through getById, so ids
		// must stay stable across saved files.
		out.writeInt(datasource.get().getId());
		out.writeInt(itemIndex.get());
		out.writeInt(format.get().getId());
		out.writeInt(durationItem.get());
		out.writeInt(defaultFont.get());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.defaultReadObject();
		
		datasource = new SimpleObjectProperty<>(Datasource.getById(in.readInt()));
		itemIndex = new SimpleIntegerProperty(in.readInt());
		format = new SimpleObjectProperty<>(Format.getById(in.readInt()));
		durationItem = new SimpleIntegerProperty(in.readInt());
		defaultFont = new SimpleIntegerProperty(in.readInt());
		
		// A listener is not serialized, so it is registered again here after the formats list is
		// rebuilt.
		avaliableFormats = FXCollections.observableArrayList(Format.getAvailableFormatsForDatasource(this.datasource.get()));
		setDatasourceChangeListener();
	}
	
	private void setDatasourceChangeListener() {
		
		datasource.addListener((ObservableValue<? extends Datasource> src, Datasource oldValue, Datasource newValue) -> {
			
			avaliableFormats.clear();
			avaliableFormats.addAll(Format.getAvailableFormatsForDatasource(newValue));
			// The first available format becomes current, so the list for any datasource that gets
			// set must not be empty, or get(0) throws.
			format.set(avaliableFormats.get(0));
		});
	}
	
	@Override
	public String toString() {
	
		return "DataBinding{" + "datasource=" + datasource.get() + ", itemIndex=" + itemIndex.get() + ", format=" + format.get() + ", durationItem=" + durationItem.get() + '}';
	}
}
