package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Stands in for org.askerov.dynamicgrid.DynamicGridView (the DynamicGrid library, not served by Maven
 * Central): a GridView with an edit mode. In edit mode a finger dragged from one cell to another moves
 * that item there (through an adapter implementing {@link DynamicGridAdapterInterface}) and reports the
 * move to the drag listener; a tap on a cell asks the remove listener to remove that item.
 */
public class DynamicGridView extends GridView {

    /** Told when a drag starts and each time the dragged item takes a new position. */
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    /** Told when a cell is tapped in edit mode. */
    public interface OnItemRemoveListener {
        void onItemRemove(int position);
    }

    private boolean editMode;
    private OnDragListener dragListener;
    private OnItemRemoveListener removeListener;
    private int dragPosition = INVALID_POSITION;
    private boolean moved;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setOnItemRemoveListener(OnItemRemoveListener listener) {
        removeListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Enters edit mode with the item at position picked up. */
    public void startEditMode(int position) {
        editMode = true;
        dragPosition = position;
        if (dragListener != null && position != INVALID_POSITION) {
            dragListener.onDragStarted(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!editMode) {
            return super.onTouchEvent(ev);
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                if (position != INVALID_POSITION) {
                    dragPosition = position;
                    if (dragListener != null) {
                        dragListener.onDragStarted(position);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
                    ListAdapter adapter = getAdapter();
                    if (adapter instanceof DynamicGridAdapterInterface) {
                        ((DynamicGridAdapterInterface) adapter).reorderItems(dragPosition, position);
                    }
                    if (dragListener != null) {
                        dragListener.onDragPositionsChanged(dragPosition, position);
                    }
                    dragPosition = position;
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && position != INVALID_POSITION && removeListener != null) {
                    removeListener.onItemRemove(position);
                }
                dragPosition = INVALID_POSITION;
                break;
            default:
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
