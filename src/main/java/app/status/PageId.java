package app.status;

/**
 * Pages of the status screen; StatusActivity.showPage and switchToPage rely on this order, and
 * the bottom navigation maps its items to it.
 */
public enum PageId {
    Status, Position, SatList, Terminal
}
