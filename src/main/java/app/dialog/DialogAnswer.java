package app.dialog;

/**
 * The button a user answered a dialog with.
 */
public enum DialogAnswer {
    Yes, No, Cancel
}
