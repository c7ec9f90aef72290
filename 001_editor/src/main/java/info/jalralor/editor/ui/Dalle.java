/*
 * Shows one RectangularArea as a framed, labelled pane that can be selected, dragged and resized,
 * with its child nodes loaded from an FXML file. The constructor stores the area first and then
 * loads the FXML with this pane as root and controller, so initialize wires the resizing, drag and
 * style handlers while the model is already set. A click does not change the selection state; it
 * passes a SelectionEvent to the selection handler, which decides. The two corner markers share
 * one ResizingState and report STARTED and FINISHED ResizingEvents to the resizing handler, while
 * the style class tracks the selected and invisible flags together.
 */
package info.jalralor.editor.ui;

import info.jalralor.editor.domain.RectangularArea;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Dimension2D;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

class Dalle extends AnchorPane implements Initializable, Toggle {

    /**
     * Must hold an area before loadUi runs, because initializeToggling reads it during FXML
     * loading. The label binding and the invisible listener are attached to the area given at
     * construction.
     */
    private ObjectProperty<RectangularArea> model = new SimpleObjectProperty<>();

    private ObjectProperty<ToggleGroup> group = new SimpleObjectProperty<>();

    private BooleanProperty selected = new SimpleBooleanProperty();

    /**
     * Called directly by the marker handlers with STARTED and FINISHED events; the events are not
     * dispatched through the scene graph.
     */
    private ObjectProperty<EventHandler<? super ResizingEvent>> resizingEventHandler =
            new SimpleObjectProperty<>();

    @FXML
    private Rectangle topLeftMarker;

    @FXML
    private Rectangle topRightMarker;

    @FXML
    private Rectangle bottomLeftMarker;

    @FXML
    private Rectangle bottomRightMarker;

    @FXML
    private Label label;

    /**
     * Its width and height are bound to the pane's, so children that reach past the pane's bounds
     * are not drawn outside it.
     */
    private Rectangle clippingRect = new Rectangle();

    /**
     * May be null; clicks are then consumed and nothing else happens.
     */
    private EventHandler<? super SelectionEvent> selectionEventHandler;

    /**
     * Only changes the label colour, through setTextFill.
     */
    private boolean overlapped;

    Dalle() {
        this(new RectangularArea());
    }

    Dalle(RectangularArea area) {
        // Has to come before loadUi: initialize, which the loader calls, dereferences model.get().
        model.set(area);
        loadUi();
        // A new pane starts unselected, so only the area's invisible flag picks the starting style
        // class.
        setSclass(false, model.get().isInvisible());
        clippingRect.setLayoutX(0);
        clippingRect.setLayoutY(0);
        clippingRect.widthProperty().bind(this.widthProperty());
        clippingRect.heightProperty().bind(this.heightProperty());
        setClip(clippingRect);
        // Placed after loadUi because the label field is injected by the FXML load.
        label.textProperty().bind(area.nameProperty());
        // Consumes presses so that they do not reach handlers on parent nodes.
        setOnMousePressed(e -> e.consume());
    }

    //Loads the UI hierarchy of this component
    private void loadUi() {
        // The FXML path is resolved relative to this class's package.
        FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_FILE));
        loader.setController(this);
        // Because this pane is both controller and root, the FXML must use fx:root, and the loader
        // injects the @FXML fields and then calls initialize.
        loader.setRoot(this);
        try {
            loader.load();
        } catch (IOException e) {
            // Wrapped unchecked so that the constructors do not declare IOException; a missing or
            // broken FXML fails construction.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeResizing();
        initializeDragAndDrop();
        initializeToggling();
    }

    //Detach component from resizing and moving functionality
    void disableResizing() {
        // Removing the pane's drag-detected handler also turns off moving, because that handler is
        // what starts a full drag.
        setOnDragDetected(null);
        // The visibility is bound to the selection and a bound property cannot be set, so unbind
        // has to come before setVisible(false).
        topLeftMarker.visibleProperty().unbind();
        bottomRightMarker.visibleProperty().unbind();
        topLeftMarker.setVisible(false);
        bottomRightMarker.setVisible(false);
    }

    // Basic properties
    RectangularArea getModel() {
        return model.get();
    }

    /**
     * Only replaces the property value; the label binding and invisible listener set up at
     * construction are not moved to the new area.
     */
    void setModel(RectangularArea area) {
        model.set(area);
    }

    ObjectProperty<RectangularArea> modelProperty() {
        return model;
    }

    private void initializeToggling() {
        // Selection changes recompute the style class against the model's current invisible flag.
        selected.addListener((obs, old, curr) -> {
            setSclass(curr, model.get().isInvisible());
        });
        // Invisibility changes both the style class and the label colour, because an invisible
        // area is never shown in red.
        model.get().invisibleProperty().addListener((obs, old, curr) -> {
            setSclass(selected.get(), curr);
            setTextFill();
        });
    }

    private void setSclass(boolean selected, boolean invisible) {
        String sclass;
        if (selected) {
            sclass = invisible ? INVISIBLE_SELECTED_STYLE_CLASS : SELECTED_STYLE_CLASS;
        } else {
            sclass = invisible ? INVISIBLE_UNSELECTED_STYLE_CLASS : UNSELECTED_STYLE_CLASS;
        }
        // Clearing first leaves exactly one of the four classes, which also drops any classes the
        // FXML added.
        getStyleClass().clear();
        getStyleClass().add(sclass);
    }

    public boolean getOverlapped() {
        return overlapped;
    }

    public void setOverlapped(boolean value) {
        overlapped = value;
        // Refreshes the colour at once so the label follows the flag.
        setTextFill();
    }

    private void setTextFill() {
        // Red only when overlapped and visible; for example, overlapped=true with an invisible
        // model gives black.
        if (overlapped && !model.get().isInvisible()) {
            label.setTextFill(Color.RED);
        } else {
            label.setTextFill(Color.BLACK);
        }
    }

    // Implements Toggle.
    @Override
    public ToggleGroup getToggleGroup() {
        return group.get();
    }

    @Override
    public void setToggleGroup(ToggleGroup toggleGroup) {
        this.group.set(toggleGroup);
    }

    public ObjectProperty<ToggleGroup> toggleGroupProperty() {
        return group;
    }

    @Override
    public boolean isSelected() {
        return selected.get();
    }

    @Override
    public void setSelected(boolean value) {
        selected.set(value);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    // Dragging
    private void initializeDragAndDrop() {
        // The event carries the toggled state (true when the pane is currently unselected) and
        // whether Ctrl was held, which the handler reads as adding to the selection.
        setOnMouseClicked(me -> {
            if (selectionEventHandler != null) {
                selectionEventHandler.handle(
                        new SelectionEvent(
                                this,
                                !isSelected(),
                                me.isControlDown()
                        )
                );
            }
            me.consume();
        });
        setOnDragDetected(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only a selected pane starts a move. Making it mouse-transparent lets the nodes
                // underneath receive the drag events of the full press-drag-release gesture.
                if (isSelected()) {
                    setMouseTransparent(true);
                    mouseEvent.consume();
                    startFullDrag();
                }
            }
        });
    }

    // Resizing
    private void initializeResizing() {

        // One state object is captured by all six marker handlers; isResizing ties a release to a
        // drag detected earlier on the same marker.
        ResizingState resizingState = new ResizingState();

        bottomRightMarker.setOnDragDetected(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                resizingState.eventOrigin = new Point2D(event.getSceneX(), event.getSceneY());
                // Uses the current laid-out size as the baseline, while the STARTED event reports
                // the preferred size.
                resizingState.initialDimension = new Dimension2D(getWidth(), getHeight());
                resizingState.isResizing = true;
                if (getOnResizing() != null) {
                    getOnResizing().handle(ResizingEvent.newResizingStartedEvent(Dalle.this));
                }
                event.consume();
            }
        });

        bottomRightMarker.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (resizingState.isResizing) {
                    // Example: initial 100x50, drag started at scene (200,100) and now at (230,90)
                    // gives dw=30, dh=-10, so the preferred size becomes 130x40.
                    Dimension2D newDimension = resizingState.getNewDimensionIncrement(event);
                    setPrefWidth(newDimension.getWidth());
                    setPrefHeight(newDimension.getHeight());
                }
                event.consume();
            }
        });

        bottomRightMarker.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The bottom-right corner leaves the origin unchanged, so the FINISHED event
                // carries a null origin.
                if (resizingState.isResizing && getOnResizing() != null) {
                    getOnResizing().handle(ResizingEvent.newResizingFinishedEvent(
                            Dalle.this,
                            resizingState.getNewDimensionIncrement(event),
                            null
                    ));
                }
                // Reset even when no handler is set, so a later release without a new drag
                // detection sends no event.
                resizingState.isResizing = false;
                event.consume();
            }
        });

        topLeftMarker.setOnDragDetected(event -> {
            resizingState.eventOrigin = new Point2D(event.getSceneX(), event.getSceneY());
            resizingState.initialDimension = new Dimension2D(getWidth(), getHeight());
            // Only the top-left marker records the origin, because only it moves the pane.
            resizingState.initialOrigin = new Point2D(getLayoutX(), getLayoutY());
            resizingState.isResizing = true;
            if (getOnResizing() != null) {
                getOnResizing().handle(ResizingEvent.newResizingStartedEvent(this));
            }
            event.consume();
        });

        topLeftMarker.setOnMouseDragged((event) -> {
            if (resizingState.isResizing) {
                Dimension2D newDimension = resizingState.getNewDimensionDecrement(event);
                // Example: origin (10,20), size 100x50, pointer moved by (5,10) gives origin
                // (15,30) and size 95x40, so the bottom-right corner stays at (110,70).
                Point2D newOrigin = resizingState.getNewOrigin(event);
                setLayoutX(newOrigin.getX());
                setLayoutY(newOrigin.getY());
                setPrefWidth(newDimension.getWidth());
                setPrefHeight(newDimension.getHeight());
            }
            event.consume();
        });

        topLeftMarker.setOnMouseReleased((event) -> {
            if (resizingState.isResizing && getOnResizing() != null) {
                getOnResizing().handle(ResizingEvent.newResizingFinishedEvent(
                        this,
                        resizingState.getNewDimensionDecrement(event),
                        resizingState.getNewOrigin(event)
                ));
            }
            resizingState.isResizing = false;
            event.consume();
        });

        // The markers show only while the pane is selected; disableResizing undoes these bindings.
        bottomRightMarker.visibleProperty().bind(selectedProperty());
        topLeftMarker.visibleProperty().bind(selectedProperty());
    }

    EventHandler<? super ResizingEvent> getOnResizing() {
        return resizingEventHandler.get();
    }

    void setOnResizing(EventHandler<? super ResizingEvent> handler) {
        resizingEventHandler.set(handler);
    }

    ObjectProperty<EventHandler<? super ResizingEvent>> onResizingProperty() {
        return resizingEventHandler;
    }

    EventHandler<? super SelectionEvent> getOnSelection() {
        return selectionEventHandler;
    }

    void setOnSelection(EventHandler<? super SelectionEvent> handler) {
        selectionEventHandler = handler;
    }

    private static final String UNSELECTED_STYLE_CLASS = "dalle";

    private static final String SELECTED_STYLE_CLASS = "dalleSelected";

    private static final String INVISIBLE_UNSELECTED_STYLE_CLASS =
            "dalleInvisibleNotSelected";

    private static final String INVISIBLE_SELECTED_STYLE_CLASS =
            "dalleInvisibleSelected";

    private static final String FXML_FILE = "fxml/Dalle.fxml";

    /**
     * Used for tracking changes of resizing state.
     */
    private static class ResizingState {
        Point2D eventOrigin;
        Dimension2D initialDimension;
        Point2D initialOrigin;
        boolean isResizing;

        /**
         * Pointer movement since the drag started is added to the starting size; used by the
         * bottom-right marker.
         */
        Dimension2D getNewDimensionIncrement(MouseEvent e) {
            double dw = e.getSceneX() - eventOrigin.getX();
            double dh = e.getSceneY() - eventOrigin.getY();
            return new Dimension2D(
                    initialDimension.getWidth() + dw,
                    initialDimension.getHeight() + dh
            );
        }

        /**
         * Pointer movement is subtracted from the starting size so that the opposite corner stays
         * fixed while the origin follows the pointer.
         */
        Dimension2D getNewDimensionDecrement(MouseEvent e) {
            double dw = e.getSceneX() - eventOrigin.getX();
            double dh = e.getSceneY() - eventOrigin.getY();
            return new Dimension2D(
                    initialDimension.getWidth() - dw,
                    initialDimension.getHeight() - dh
            );
        }

        /**
         * Pointer movement is added to the starting layout position; initialOrigin is set only by
         * the top-left marker's drag detection.
         */
        Point2D getNewOrigin(MouseEvent e) {
            double dx = e.getSceneX() - eventOrigin.getX();
            double dy = e.getSceneY() - eventOrigin.getY();
            return new Point2D(
                    initialOrigin.getX() + dx,
                    initialOrigin.getY() + dy
            );
        }
    }

    /**
     * Represents a change in Dalle.
     */
    static class ResizingEvent extends Event {
        static ResizingEvent newResizingStartedEvent(Dalle sourceObject) {
            // Reports the pane's preferred size and layout position from before any change, taken
            // when the drag is detected.
            return new ResizingEvent(STARTED, sourceObject,
                    new Dimension2D(sourceObject.getPrefWidth(), sourceObject.getPrefHeight()),
                    new Point2D(sourceObject.getLayoutX(), sourceObject.getLayoutY())
            );
        }

        static ResizingEvent newResizingFinishedEvent(Dalle sourceObject, Dimension2D newDimension,
                                                      Point2D newOrigin) {
            // newOrigin is null when the size changed from the bottom-right corner.
            return new ResizingEvent(FINISHED, sourceObject, newDimension, newOrigin);
        }

        private ResizingEvent(EventType<ResizingEvent> type, Dalle sourceObject,
                              Dimension2D newDimension, Point2D newOrigin) {
            super(type);
            this.sourceObject = sourceObject;
            this.newDimension = newDimension;
            this.newOrigin = newOrigin;
        }

        Dalle getSourceObject() {
            return sourceObject;
        }

        Dimension2D getNewDimension() {
            return newDimension;
        }

        Point2D getNewOrigin() {
            return newOrigin;
        }

        private Dalle sourceObject;

        private Dimension2D newDimension;

        private Point2D newOrigin;

        /**
         * Each type is made with only a name, so it sits directly under the root event type.
         */
        public static EventType<ResizingEvent> FINISHED = new EventType("FINISHED");

        public static EventType<ResizingEvent> STARTED = new EventType("STARTED");
    }

    /**
     * Represents a selection event.
     */
    static class SelectionEvent extends Event {
        /**
         * selected is the state the click asks for, not the current one; addToSelection is true
         * when Ctrl was held.
         */
        public SelectionEvent(Dalle target, boolean selected, boolean addToSelection) {
            super(SELECTION_EVENT);
            this.targetDalle = target;
            this.selected = selected;
            this.addToSelection = addToSelection;
        }

        public Dalle getTargetDalle() {
            return targetDalle;
        }

        public void setTargetDalle(Dalle targetDalle) {
            this.targetDalle = targetDalle;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean isSelected) {
            this.selected = isSelected;
        }

        public boolean isAddToSelection() {
            return addToSelection;
        }

        public void setAddToSelection(boolean addToSelection) {
            this.addToSelection = addToSelection;
        }

        private boolean selected;

        private boolean addToSelection;

        private Dalle targetDalle;

        // Event type.
        static EventType<SelectionEvent> SELECTION_EVENT = new EventType<>("Selection");
    }
}
