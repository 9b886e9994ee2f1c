package app.dialog;

/**
 * Answer of a dialog, passed on by DialogButtonClickListener kinds 2 to 4.
 */
public enum DialogAnswer {
    Yes,
    No,
    Cancel
}
