/*
 * Lays out rectangular models on a square-cell grid and lets the user select, rubber-band select,
 * drag-move and resize them. The children list holds the grid pane at index 0, then one Dalle node
 * per model in the same order as dalleModels; drag shadows and the selection rectangle are
 * appended to the end only for the length of a gesture. The selection lives in selectedDalles and
 * is mirrored into selectedDalleModel, which is non-null only when exactly one dalle is selected,
 * and changes reach listeners through the handler fields. layoutChildren turns model cell
 * coordinates into pixels from getCellSize, except while a drag or resize is in progress.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.RectangularArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

public class DallePane<T extends RectangularArea> extends Pane {

	/**
	 * Set by disableDragging and checked in addDalleImpl, so dalles added later also come up
	 * unable to resize.
	 */
	private boolean draggingDisabled;

	private final DalleResizingEventHandler resizingEventHandler = new DalleResizingEventHandler();
	// used for dragging
	private final List<Dalle> dragShadows = new ArrayList<Dalle>();
	/**
	 * Position of the grabbed dalle within selectedDalles; shadows are created in the same
	 * iteration order, so the same index finds its shadow in dragShadows.
	 */
	private int dragSourceIdx;

	/**
	 * While either mode is on, layoutChildren leaves node positions alone, so shadows and resized
	 * nodes stay where the pointer put them.
	 */
	private boolean inResizingMode;
	private boolean inDraggingMode;

	private final ToggleGroup toggleGroup = new ToggleGroup();

	/**
	 * getCellSize, drawGrid and computePref* divide by these counts, so a zero count gives
	 * infinite or NaN sizes.
	 */
	private int cellCountX = 1;
	private int cellCountY = 1;

	private final ObservableList<T> dalleModels = FXCollections
			.observableArrayList();

	private EventHandler<DalleSelectedEvent<T>> onDalleSelectedHandler;
	private EventHandler<DalleResizedEvent<T>> onDalleResizedHandler;
	private EventHandler<DalleMovedEvent<T>> onDalleMoved;
	private EventHandler<DalleEditRequestEvent<T>> onDalleEditRequested;
	/**
	 * Holds a model only when exactly one dalle is selected; with zero or several it is null.
	 */
	private final ObjectProperty<T> selectedDalleModel = new SimpleObjectProperty<T>();

	/**
	 * Drives only the preferred size; placement uses getCellSize, which comes from the actual size
	 * the parent gives this pane.
	 */
	private double cellSizePx = 30;
	private static final double CELL_SIZE_MIN = 7;
	private static final double CELL_SIZE_MAX = 100;

	private final List<Dalle> selectedDalles = new LinkedList<Dalle>();
	private final Rectangle selection = new Rectangle();
	private boolean inSelectionMode = false;
	/**
	 * True from drag detection until the first drag-enter, so the anchor is recorded once and a
	 * re-entry after leaving the pane resumes from the same anchor.
	 */
	private boolean firstSelectionDragEnter = false;

	private final double selectionAnchor[] = new double[2];

	private EventHandler<DalleGroupMovedEvent<T>> dalleGroupMovedEventHandler;

	private final Pane gridPane = new Pane();

	public DallePane() {
		initializeDragging();

		gridPane.setMouseTransparent(true);

		// The grid is rebuilt whenever the grid pane changes size; layoutChildren sets that pane's
		// preferred size from the cell size.
		ChangeListener<Number> gridRepainter = (observable, oldValue,
				newValue) -> {
			drawGrid();
		};

		gridPane.widthProperty().addListener(
				gridRepainter);
		gridPane.heightProperty()
				.addListener(gridRepainter);
		getChildren().add(gridPane);

		// Zoom by a tenth of the scroll delta, clamped to 7..100; for example a cell size of 30
		// with deltaY 40 gives 34.
		setOnScroll(event -> {
			double dy = event.getDeltaY();
			double newCellSize = getCellSize() + dy / 10;
			if (newCellSize < CELL_SIZE_MIN) {
				newCellSize = CELL_SIZE_MIN;
			}
			if (newCellSize > CELL_SIZE_MAX) {
				newCellSize = CELL_SIZE_MAX;
			}
			setCellSize(newCellSize);
			event.consume();
		});

		// A press on the pane empties the selection, and dalleSelectionChanged then reports a null
		// selection.
		setOnMousePressed(event -> {
			clearDalleSelection();
			dalleSelectionChanged();
		});
	}

	/**
	 * Removing the drag-detected handler stops the pane from starting full drags, so rubber-band
	 * selection also ends, and existing dalles lose resizing.
	 */
	public void disableDragging() {
		draggingDisabled = true;
		setOnDragDetected(null);
		for (Node n : getChildren()) {
			if (n instanceof Dalle) {
				((Dalle) n).disableResizing();
			}
		}
	}

	/**
	 * Builds a new list in selection order, so callers can change it without touching the pane.
	 */
	public List<T> getSelectedDalles() {
		List<T> result = new ArrayList<T>();
		for (Dalle d : selectedDalles) {
			result.add((T) d.getModel());
		}
		return result;
	}

	public void setCellCountX(int v) {
		cellCountX = v;
		setPrefWidth(cellSizePx * cellCountX);
	}

	public void setCellCountY(int v) {
		cellCountY = v;
		setPrefHeight(cellSizePx * cellCountY);
	}

	public final void setCellSize(double s) {
		cellSizePx = s;
		setPrefWidth(cellSizePx * cellCountX);
		setPrefHeight(cellSizePx * cellCountY);
		this.requestLayout();
	}

	public int getCellCountX() {
		return cellCountX;
	}

	public int getCellCountY() {
		return cellCountY;
	}

	public void setOnDalleSelected(EventHandler<DalleSelectedEvent<T>> handler) {
		this.onDalleSelectedHandler = handler;
	}

	public void setOnDalleResized(EventHandler<DalleResizedEvent<T>> handler) {
		this.onDalleResizedHandler = handler;
	}

	public void setOnDalleMoved(EventHandler<DalleMovedEvent<T>> handler) {
		this.onDalleMoved = handler;
	}

	public T getSelectedDalle() {
		return selectedDalleModel.get();
	}

	public ReadOnlyObjectProperty<T> selectedDalleProperty() {
		return selectedDalleModel;
	}

	/**
	 * Does nothing unless exactly one dalle is selected; it fires no events and relies on the
	 * relayout to move the node.
	 */
	public void transformSelectedDalle(int x, int y, int w, int h) {
		RectangularArea d = getSelectedDalle();
		if (d == null)
			return;
		d.setX(x);
		d.setY(y);
		d.setWidth(w);
		d.setHeight(h);
		requestLayout();
	}

	/**
	 * Replaces the whole selection with this one dalle; a model that is not in the pane is
	 * ignored.
	 */
	public void selectDalle(T model) {
		int idx = dalleModels.indexOf(model);
		if (idx != -1) {
			// child 0 is the grid pane, dalles follow in model order
			Dalle selectedDalle = (Dalle) getChildren().get(idx + 1);
			clearDalleSelection();
			selectedDalles.add(selectedDalle);
			markSelectedDalles();
			dalleSelectionChanged();
		}
	}

	public void addDalle(T model) {
		addDalleImpl(model);
	}

	/**
	 * The model and its node are appended together, which keeps child index = model index + 1; the
	 * node is returned so addAllDallesAndSelect can select it.
	 */
	private Dalle addDalleImpl(T model) {
		dalleModels.add(model);

		Dalle newDalle = new Dalle(model);
		if (draggingDisabled) {
			newDalle.disableResizing();
		}

		// double click requests editing of the dalle
		newDalle.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				if (onDalleEditRequested != null) {
					onDalleEditRequested.handle(new DalleEditRequestEvent<T>(
							model));
				}
			}
		});

		newDalle.setOnResizing(resizingEventHandler);
		// A plain click after some dalle was selected always leaves only the target selected;
		// otherwise the target takes the selected state carried by the event. For example, with
		// two dalles selected, a plain click on one of them keeps just that one instead of
		// toggling it off.
		newDalle.setOnSelection(event -> {

			boolean wasAnyDalleSelected = !selectedDalles.isEmpty();
			if (!event.isAddToSelection()) {
				for (Dalle d : selectedDalles) {
					d.setSelected(false);
				}
				selectedDalles.clear();
			}

			if (!event.isAddToSelection() && wasAnyDalleSelected) {
				event.getTargetDalle().setSelected(true);
				selectedDalles.add(event.getTargetDalle());
			} else {
				event.getTargetDalle().setSelected(event.isSelected());
				if (event.isSelected()) {
					selectedDalles.add(event.getTargetDalle());
				} else {
					selectedDalles.remove(event.getTargetDalle());
				}
			}
			dalleSelectionChanged();
		});

		// Bound to the model's properties, so the tooltip shows the current x, y, width and height
		// after moves and resizes.
		Tooltip t = new Tooltip();
		t.textProperty().bind(
				Bindings.format("(%d, %d; %d, %d)", model.xProperty(),
						model.yProperty(), model.widthProperty(),
						model.heightProperty()));
		Tooltip.install(newDalle, t);

		getChildren().add(newDalle);
		return newDalle;
	}

	/**
	 * Notifies on every call, even when the single selected model did not change.
	 */
	private void dalleSelectionChanged() {
		T previouslySelectedDalle = selectedDalleModel.get();
		selectedDalleModel
				.set(selectedDalles.size() == 1 ? (T) selectedDalles.get(0)
						.getModel() : null);

		if (onDalleSelectedHandler != null) {
			onDalleSelectedHandler.handle(new DalleSelectedEvent<T>(
					selectedDalleModel.get(), previouslySelectedDalle));
		}
	}

	private void clearDalleSelection() {
		selectedDalles.clear();
		for (Node n : getChildren()) {
			if (n instanceof Dalle) {
				((Dalle) n).setSelected(false);
			}
		}
	}

	private void markSelectedDalles() {
		for (Dalle d : selectedDalles) {
			d.setSelected(true);
		}
	}

	/**
	 * If the removed model is the single selection, listeners hear (null, model) here and then
	 * (null, null) from dalleSelectionChanged. The node is looked up before any child is removed,
	 * and the child goes last, so index + 1 still points at the right node.
	 */
	public void removeDalle(T model) {
		int dalleIdx = dalleModels.indexOf(model);
		if (dalleIdx != -1) {
			if (selectedDalleModel.get() == model) {
				if (onDalleSelectedHandler != null) {
					onDalleSelectedHandler.handle(new DalleSelectedEvent<T>(
							null, selectedDalleModel.get()));
				}
				selectedDalleModel.set(null);
			}
			dalleModels.remove(dalleIdx);
			Dalle d = (Dalle) getChildren().get(dalleIdx + 1);
			selectedDalles.remove(d);
			dalleSelectionChanged();
			getChildren().remove(dalleIdx + 1);
		}
	}

	/**
	 * Iterates a copy because removeDalle removes entries from selectedDalles.
	 */
	public List<T> removeSelectedDalles() {
		List<T> result = new ArrayList<T>();
		for (Dalle d : new ArrayList<Dalle>(selectedDalles)) {
			result.add((T) d.getModel());
			removeDalle((T) d.getModel());
		}
		// Fires only if a single selection somehow survives the removals, then forces the
		// selection to null.
		if (selectedDalleModel.get() != null && onDalleSelectedHandler != null) {
			onDalleSelectedHandler.handle(new DalleSelectedEvent<T>(null,
					selectedDalleModel.get()));
		}
		selectedDalleModel.set(null);
		return result;
	}

	/**
	 * Removes from the front one by one, so each removal sends its own selection events.
	 */
	public void removeAllDalles() {
		while (!dalleModels.isEmpty()) {
			removeDalle(dalleModels.get(0));
		}
	}

	public void addAllDalles(Collection<T> models) {
		for (T model : models) {
			addDalle(model);
		}
	}

	/**
	 * Replaces the selection with the new dalles and sends one event for the whole batch; an empty
	 * collection just clears the selection.
	 */
	public void addAllDallesAndSelect(Collection<T> models) {
		T previouslySelectedDalle = selectedDalleModel.get();

		for (Dalle d : selectedDalles) {
			d.setSelected(false);
		}
		selectedDalles.clear();

		for (T t : models) {
			Dalle d = addDalleImpl(t);
			selectedDalles.add(d);
			d.setSelected(true);
		}

		selectedDalleModel
				.set(selectedDalles.size() == 1 ? (T) selectedDalles.get(0)
						.getModel() : null);
		if (onDalleSelectedHandler != null) {
			onDalleSelectedHandler.handle(new DalleSelectedEvent<T>(
					selectedDalleModel.get(), previouslySelectedDalle));
		}
	}

	public ObservableList<T> getDalles() {
		return dalleModels;
	}

	/**
	 * Offset of the pointer inside the grabbed dalle, so the dalle keeps its grab point under the
	 * cursor while moving and on drop.
	 */
	private void initializeDragging() {
		// fields used for dragging
		final double[] dragDiff = new double[2];

		// Children turn mouse-transparent so the full drag's events reach the pane rather than the
		// dalles.
		setOnDragDetected(event -> {
			setDallesMouseTransparent(true);
			selection.setOpacity(0.5);
			firstSelectionDragEnter = true;
			startFullDrag();
		});

		// A gesture from the pane itself is a rubber-band selection; one from a Dalle child is a
		// group move, and any other source is ignored.
		setOnMouseDragEntered(event -> {
			if (event.getGestureSource() == this && !inSelectionMode) {
				if (firstSelectionDragEnter) {
					selectionAnchor[0] = event.getX();
					selectionAnchor[1] = event.getY();
					firstSelectionDragEnter = false;
				}
				resumeRectangularSelection();
				correctSelectionRectangle(event);
				return;
			} else {
				boolean suitableSource = event.getGestureSource() instanceof Dalle
						&& getChildren().contains(
								event.getGestureSource());
				if (!suitableSource)
					return;
			}
			setDallesMouseTransparent(true);
			Dalle source = (Dalle) event.getGestureSource();
			Point2D diff = source
					.sceneToLocal(event.getSceneX(), event.getSceneY());
			dragDiff[0] = diff.getX();
			dragDiff[1] = diff.getY();
			// One shadow per selected dalle, placed over its original with the same size, while
			// the originals fade to half opacity.
			int i = 0;
			for (Dalle d : selectedDalles) {
				if (d == source) {
					dragSourceIdx = i;
				}
				i++;
				d.setOpacity(0.5);
				Dalle s = new Dalle();
				s.setLayoutX(d.getLayoutX());
				s.setLayoutY(d.getLayoutY());
				s.setPrefHeight(d.getPrefHeight());
				s.setPrefWidth(d.getPrefWidth());
				s.setVisible(true);
				getChildren().add(s);
				dragShadows.add(s);
			}
			inDraggingMode = true;
		});

		// Leaving the pane drops the selection rectangle or cancels the move without changing any
		// model.
		setOnMouseDragExited(event -> {
			if(inSelectionMode) {
				stopRectangularSelection();
			}
			if (!inDraggingMode)
				return;
			Dalle source = (Dalle) event.getGestureSource();
			cancelDragging(source);
		});

		// The source shadow goes to the pointer minus the grab offset; every other shadow keeps
		// its pixel offset from the source's original position. For example, with the source at
		// (60,30), another dalle at (120,30) and the pointer giving (90,60), that shadow goes to
		// (150,60).
		setOnMouseDragOver(event -> {
			if (inSelectionMode) {
				correctSelectionRectangle(event);
				return;
			}

			if (!inDraggingMode)
				return;

			Point2D point = this.sceneToLocal(event
					.getSceneX(), event.getSceneY());
			double dx = point.getX() - dragDiff[0];
			double dy = point.getY() - dragDiff[1];

			int i = 0;
			Dalle orig = selectedDalles.get(dragSourceIdx);
			for (Dalle d : dragShadows) {
				if (i == dragSourceIdx) {
					d.setLayoutX(dx);
					d.setLayoutY(dy);
				} else {
					Dalle src = selectedDalles.get(i);
					double diffX = src.getLayoutX() - orig.getLayoutX();
					double diffY = src.getLayoutY() - orig.getLayoutY();
					d.setLayoutX(dx + diffX);
					d.setLayoutY(dy + diffY);
				}
				i++;
			}
		});

		// Pixel bounds are rounded to cells; with a cell of 30, x=44 and width 100 give left 1 and
		// width 3. Every dalle whose model overlaps that cell rectangle becomes selected.
		setOnMouseDragReleased(event -> {
			if(inSelectionMode) {
				stopRectangularSelection();
				int selLeft  = (int)Math.round(selection.getX()/cellSizePx);
				int selWidth  = (int)Math.round(selection.getWidth()/cellSizePx);
				int selTop = (int)Math.round(selection.getY()/cellSizePx);
				int selHeight = (int)Math.round(selection.getHeight()/cellSizePx);
				info.jalralor.editor.domain.Rectangle selRect = new info.jalralor.editor.domain.Rectangle(
						selLeft, selTop, selWidth, selHeight);
				clearDalleSelection();
				
				for(Node n: getChildren()) {
					if(n instanceof Dalle) {
						Dalle d = (Dalle)n;
						info.jalralor.editor.domain.Rectangle model = d.getModel();
						if(selRect.overlap(model)) {
							selectedDalles.add(d);
						}
					}
				}
				
				markSelectedDalles();
				dalleSelectionChanged();
				
				return;
			}
			
			if (!inDraggingMode)
				return;

			Dalle source = (Dalle) event.getGestureSource();
			cancelDragging(source);

			RectangularArea model = source.getModel();

			// Group extent relative to the source's top-left cell, with right and bottom made
			// exclusive by the +1. For example, a source at x=4 of width 2 and another dalle
			// spanning x=2..3 give groupMinX -2 and groupMaxX 2.
			int groupMaxX = Integer.MIN_VALUE;
			int groupMaxY = Integer.MIN_VALUE;
			int groupMinX = Integer.MAX_VALUE;
			int groupMinY = Integer.MAX_VALUE;
			for (Dalle d : selectedDalles) {
				RectangularArea a = d.getModel();
				int relLeft = a.getLeftX() - model.getLeftX();
				int relTop = a.getTopY() - model.getTopY();
				int relRight = a.getRightX() - model.getLeftX() + 1;
				int relBottom = a.getBottomY() - model.getTopY() + 1;

				groupMinX = Math.min(relLeft, groupMinX);
				groupMaxX = Math.max(relRight, groupMaxX);
				groupMinY = Math.min(relTop, groupMinY);
				groupMaxY = Math.max(relBottom, groupMaxY);
			}

			double cellSize = getCellSize();
			Point2D dropLocation = sceneToLocal(event.getSceneX(), event
					.getSceneY());

			// Truncation picks the cell under the dalle's new top-left corner.
			int dropCellX = (int) ((dropLocation.getX() - dragDiff[0]) / cellSize);
			int dropCellY = (int) ((dropLocation.getY() - dragDiff[1]) / cellSize);

			// The source itself gives a relative left of 0, so groupMinX <= 0, and these clamps
			// keep the group's left edge at or after column 0 and its right edge at or before
			// cellCountX. With cellCountX 10 and the extents above, a drop at 1 becomes 2 and a
			// drop at 9 becomes 8.
			if (dropCellX < Math.abs(groupMinX))
				dropCellX = Math.abs(groupMinX);
			if (dropCellY < Math.abs(groupMinY))
				dropCellY = Math.abs(groupMinY);
			if (cellCountX - dropCellX < groupMaxX)
				dropCellX = cellCountX - groupMaxX;
			if (cellCountY - dropCellY < groupMaxY)
				dropCellY = cellCountY - groupMaxY;

			// All selected models shift by the source's offset, so the group keeps its shape; the
			// old origins are taken before the change, so the group event carries the positions
			// before the move.
			int diffX = model.getX() - dropCellX;
			int diffY = model.getY() - dropCellY;

			List<Point2D> oldOrigins = new ArrayList<Point2D>();
			List<T> targets = new ArrayList<T>();
			for (Dalle d : selectedDalles) {
				RectangularArea a = d.getModel();
				targets.add((T) a);
				oldOrigins.add(a.getOrigin());
				a.setX(a.getX() - diffX);
				a.setY(a.getY() - diffY);
			}

			// One moved event per dalle first, then a single group event listing every target.
			if (onDalleMoved != null) {
				for (Dalle d : selectedDalles) {
					onDalleMoved
							.handle(new DalleMovedEvent<T>((T) d.getModel()));
				}
			}
			if (dalleGroupMovedEventHandler != null) {
				dalleGroupMovedEventHandler
						.handle(new DalleGroupMovedEvent<T>(targets, oldOrigins));
			}
			requestLayout();
		});
	}

	/**
	 * Builds a rectangle with positive width and height whichever way the pointer moves from the
	 * anchor.
	 */
	private void correctSelectionRectangle(MouseDragEvent event) {
		double diffX = event.getX() - selectionAnchor[0];
		double diffY = event.getY() - selectionAnchor[1];
		
		if(diffX >= 0) {
			selection.setX(selectionAnchor[0]);
			selection.setWidth(diffX);
		} else {
			selection.setX(event.getX());
			selection.setWidth(-diffX);
		}
		
		if(diffY>= 0) {
			selection.setY(selectionAnchor[1]);
			selection.setHeight(diffY);
		} else {
			selection.setY(event.getY());
			selection.setHeight(-diffY);
		}
	}

	private void stopRectangularSelection() {
		// the selection rectangle is the last child while selecting
		getChildren().remove(getChildren().size() - 1);
		// Makes the children receive mouse events again once the rubber band ends.
		setDallesMouseTransparent(false);
		inSelectionMode = false;
	}

	private void resumeRectangularSelection() {
		getChildren().add(selection);
		setDallesMouseTransparent(true);
		inSelectionMode = true;
	}

	/**
	 * Lines are spaced by the grid pane's actual size divided by the counts, and every fourth line
	 * is drawn 3 px wide; with a single row both horizontal lines are wide.
	 */
	private void drawGrid() {
		gridPane.getChildren().clear();

		double w = gridPane.getWidth();
		double h = gridPane.getHeight();

		double dx = w / this.cellCountX;
		double dy = h / this.cellCountY;

		double x = 0.0;
		for (int col = 0; col < this.cellCountX + 1; col++) {
			gridPane.getChildren().add(
					makeGridLine(x, 0, x, h, col % 4 == 0));
			x += dx;
		}

		double y = 0.0;
		for (int row = 0; row < this.cellCountY + 1; row++) {
			boolean doubleWidth = this.cellCountY == 1 ? true : row % 4 == 0;
			gridPane.getChildren().add(
					makeGridLine(0, y, w, y, doubleWidth));
			y += dy;
		}
	}

	/**
	 * Truncating and adding 0.5 puts a line on a pixel center, so a 1 px stroke in JavaFX covers
	 * one pixel row instead of blurring across two.
	 */
	private static Line makeGridLine(double x1, double y1,
			double x2, double y2, boolean doubleWidth) {
		Line result = new Line((int) x1 + 0.5, (int) y1 + 0.5, (int) x2 + 0.5,
				(int) y2 + 0.5);
		result.setStrokeWidth(doubleWidth ? 3 : 1);
		result.setStroke(GRID_COLOR);
		return result;
	}

	private static final Color GRID_COLOR = Color.rgb(148, 202, 255);

	/**
	 * Every child that is not a Canvas is switched, including the grid pane and, during selection,
	 * the selection rectangle.
	 */
	private void setDallesMouseTransparent(boolean v) {
		for (Node n : getChildren()) {
			if (n instanceof Canvas)
				continue;
			n.setMouseTransparent(v);
		}
	}

	/**
	 * Restores opacity and removes the shadows; the models keep their positions, so the next
	 * layout draws the dalles where they were.
	 */
	private void cancelDragging(Dalle source) {
		setDallesMouseTransparent(false);
		for (Dalle d : selectedDalles) {
			d.setOpacity(1D);
		}
		for (Dalle d : dragShadows) {
			getChildren().remove(d);
		}
		dragShadows.clear();
		inDraggingMode = false;
	}

	/**
	 * For each dalle, places and sizes it from its model's cells and updates its overlap marks;
	 * the only non-Dalle Pane child is the grid pane, which is sized to the whole grid.
	 */
	@Override
	protected void layoutChildren() {
		if (inDraggingMode || inResizingMode) {
			super.layoutChildren();
			return;
		}

		double cellSize = getCellSize();
		for (Node n : getChildren()) {
			if (n instanceof Dalle) {
				Dalle d = (Dalle) n;
				info.jalralor.editor.domain.Rectangle m = d.getModel();
				d.setLayoutX(m.getX() * cellSize);
				d.setLayoutY(m.getY() * cellSize);
				d.setPrefSize(m.getWidth() * cellSize, m.getHeight()
						* cellSize);

				checkOverlaps(d);
			} else if (n instanceof Pane) {
				gridPane.setLayoutX(0);
				gridPane.setLayoutY(0);
				gridPane.setPrefWidth(cellSize * cellCountX);
				gridPane.setPrefHeight(cellSize * cellCountY);
			}
		}
		super.layoutChildren();
	}

	/**
	 * Updates only the given dalle: opacity 0.8 if it overlaps any other, and the overlapped flag
	 * only if the overlap is between two visible models. Each dalle gets its own call during
	 * layout, so both sides of an overlap are marked.
	 */
	private void checkOverlaps(Dalle f) {
		boolean hasOverlaps = false;
		boolean hasOverlapsWithVisibleDalles = false;
		for (Node n : getChildren()) {
			if (n instanceof Dalle) {
				Dalle d = (Dalle) n;
				if (d == f)
					continue;
				if (f.getModel().overlap(d.getModel())) {
					if (!f.getModel().isInvisible()
							&& !d.getModel().isInvisible()) {
						f.setOverlapped(true);
						hasOverlapsWithVisibleDalles = true;
					}
					f.setOpacity(0.8);
					hasOverlaps = true;
				}
			}
		}
		if (!hasOverlaps) {
			f.setOpacity(1);
		}
		if (!hasOverlapsWithVisibleDalles) {
			f.setOverlapped(false);
		}
	}

	/**
	 * Taking the smaller ratio keeps cells square and the whole grid inside the pane; 300x200 px
	 * with 10x5 cells gives min(30, 40) = 30.
	 */
	private double getCellSize() {
		double cellWidth = getWidth() / cellCountX;
		double cellHeight = getHeight() / cellCountY;
		return Math.min(cellWidth, cellHeight);
	}

	/**
	 * Keeps the grid's aspect ratio: the height for a given width is the width per cell times the
	 * row count.
	 */
	@Override
	protected double computePrefHeight(double w) {
		double prefCellSize = w / cellCountX;
		return prefCellSize * cellCountY;
	}

	@Override
	protected double computePrefWidth(double h) {
		// The width for a given height is the height per cell times the column count.
		double prefCellSize = h / cellCountY;
		return prefCellSize * cellCountX;
	}

	/**
	 * Clamps v to [min, max], checking min first, so min wins when min > max.
	 */
	private static int bound(int v, int min, int max) {
		if (v < min)
			return min;
		if (v > max)
			return max;
		return v;
	}

	/**
	 * Events other than FINISHED only switch on resizing mode so layout does not snap the node
	 * back mid-gesture; FINISHED turns pixels into cells and writes them into the model.
	 */
	private class DalleResizingEventHandler implements
			EventHandler<Dalle.ResizingEvent> {

		@Override
		public void handle(Dalle.ResizingEvent event) {
			if (event.getEventType() == Dalle.ResizingEvent.FINISHED) {
				double cellSize = getCellSize();

				RectangularArea model = event.getSourceObject().getModel();
				Dimension2D newDimension = event.getNewDimension();

				// Copies the bounds before any change, so the resized event can report the old
				// dimensions.
				info.jalralor.editor.domain.Rectangle oldModel = new info.jalralor.editor.domain.Rectangle(
						model);

				Point2D newOrigin = event.getNewOrigin();
				int newWidth, newHeight;
				int newOriginX, newOriginY;
				// A new origin means the top or left edge moved, so the right and bottom edges
				// stay fixed and the size rounds up. For example, a right cell of 6 gives an
				// exclusive edge of 7; a raw width of 2.3 becomes 3 and the new x becomes 4.
				if (newOrigin != null) {
					int oldRightX = model.getRightX() + 1;
					int oldBottomY = model.getBottomY() + 1;
					double rawWidth = newDimension.getWidth() / cellSize;
					double rawHeight = newDimension.getHeight() / cellSize;

					newWidth = bound((int) Math.ceil(rawWidth), 1, oldRightX);
					newHeight = bound((int) Math.ceil(rawHeight), 1, oldBottomY);

					newOriginX = bound(oldRightX - newWidth, 0, cellCountX
							- newWidth);
					newOriginY = bound(oldBottomY - newHeight, 0, cellCountY
							- newHeight);

					model.setX(newOriginX);
					model.setY(newOriginY);
				} else {
					// Only the size changed; it rounds to the nearest cell and is capped at the
					// grid edge. With cellCountX 10 and x=7, a raw width of 4.6 rounds to 5 and is
					// capped to 3.
					newWidth = bound(
							(int) Math.round(newDimension.getWidth()
									/ cellSize), 1, cellCountX - model.getX());
					newHeight = bound((int) Math.round(newDimension.getHeight()
							/ cellSize), 1, cellCountY - model.getY());
					newOriginX = model.getX();
					newOriginY = model.getY();
				}

				model.setX(newOriginX);
				model.setY(newOriginY);
				model.setWidth(newWidth);
				model.setHeight(newHeight);

				// Listeners get the resized event and then the moved event, after the model
				// already holds its new bounds.
				if (onDalleResizedHandler != null) {
					onDalleResizedHandler.handle(new DalleResizedEvent<T>(
							(T) model, oldModel));
				}

				if (onDalleMoved != null) {
					onDalleMoved.handle(new DalleMovedEvent<T>((T) model));
				}

				inResizingMode = false;
				requestLayout();
			} else {
				inResizingMode = true;
			}
		}

	}

	/**
	 * Reports one model that changed position, fired after the model is updated.
	 */
	public static class DalleMovedEvent<K extends RectangularArea> extends
			Event {

		private final K model;

		public DalleMovedEvent(K model) {
			super(TYPE);
			this.model = model;
		}

		public K getSourceModel() {
			return model;
		}

		public static final EventType<DalleMovedEvent> TYPE = new EventType<DalleMovedEvent>(
				"Dalle Moved");
	}

	public static class DalleResizedEvent<K extends RectangularArea> extends
			Event {

		private final K model;
		private final info.jalralor.editor.domain.Rectangle oldModel;

		public DalleResizedEvent(K model, info.jalralor.editor.domain.Rectangle oldModel) {
			super(TYPE);
			this.model = model;
			this.oldModel = oldModel;
		}

		public K getSourceModel() {
			return model;
		}

		/**
		 * Builds a fresh copy of the model each call, so it shows the model's bounds at the time
		 * of the call rather than at the time of firing.
		 */
		public info.jalralor.editor.domain.Rectangle getNewDimensions() {
			return new info.jalralor.editor.domain.Rectangle(model);
		}

		public info.jalralor.editor.domain.Rectangle getOldDimensions() {
			return oldModel;
		}

		public static final EventType<DalleResizedEvent> TYPE = new EventType<DalleResizedEvent>(
				"Dalle Resized");
	}

	public static class DalleSelectedEvent<K extends RectangularArea> extends
			Event {

		private final K selectedDalle;
		private final K previouslySelectedDalle;

		/**
		 * Package-private, so only this file creates selection events; either side may be null.
		 */
		DalleSelectedEvent(K selectedDalle, K previouslySelectedDalle) {
			super(TYPE);
			this.selectedDalle = selectedDalle;
			this.previouslySelectedDalle = previouslySelectedDalle;
		}

		public K getSelectedDalle() {
			return selectedDalle;
		}

		public K getPreviouslySelectedDalle() {
			return previouslySelectedDalle;
		}

		public static final EventType<DalleSelectedEvent> TYPE = new EventType<DalleSelectedEvent>(
				"Dalle Selected");
	}

	public static class DalleEditRequestEvent<K extends RectangularArea> extends
			Event {

		private final K dalle;

		public DalleEditRequestEvent(K dalle) {
			super(TYPE);
			this.dalle = dalle;
		}

		public K getDalle() {
			return dalle;
		}

		public static final EventType<DalleEditRequestEvent> TYPE = new EventType<DalleEditRequestEvent>(
				"Dalle Edit Request");
	}

	/**
	 * Lists the moved models together with their origins before the move, matched by index.
	 */
	public static class DalleGroupMovedEvent<K extends RectangularArea>
			extends Event {

		private final List<K> models;
		private final List<Point2D> oldOrigins;

		public DalleGroupMovedEvent(List<K> models, List<Point2D> oldOrigins) {
			super(TYPE);
			this.models = models;
			this.oldOrigins = oldOrigins;
		}

		public List<K> getModels() {
			return models;
		}

		public List<Point2D> getOldOrigins() {
			return oldOrigins;
		}

		public static final EventType<DalleGroupMovedEvent> TYPE = new EventType<DalleGroupMovedEvent>(
				"Dalle Group Moved");
	}

	public void setDalleGroupMovedEventHandler(
			EventHandler<DalleGroupMovedEvent<T>> dalleGroupMovedEventHandler) {
		this.dalleGroupMovedEventHandler = dalleGroupMovedEventHandler;
	}

	public EventHandler<DalleGroupMovedEvent<T>> getDalleGroupMovedEventHandler() {
		return dalleGroupMovedEventHandler;
	}

	public EventHandler<DalleEditRequestEvent<T>> getOnDalleEditRequested() {
		return onDalleEditRequested;
	}

	public void setOnDalleEditRequested(
			EventHandler<DalleEditRequestEvent<T>> onDalleEditRequested) {
		this.onDalleEditRequested = onDalleEditRequested;
	}

}
