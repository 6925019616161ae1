package org.askerov.dynamicgrid;

/**
 * Stands in for the DynamicGrid library's adapter contract: an adapter that {@link DynamicGridView} can
 * reorder when an item is dragged to another cell.
 */
public interface DynamicGridAdapterInterface {
    /** Moves the item at originalPosition to newPosition, shifting the items between. */
    void reorderItems(int originalPosition, int newPosition);
}
