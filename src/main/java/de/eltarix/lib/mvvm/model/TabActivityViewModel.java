package de.eltarix.lib.mvvm.model;

import de.eltarix.lib.mvvm.binding.livedata.LiveDataField;
import de.eltarix.lib.tracelog.FbCrashLogger;
import de.eltarix.lib.tracelog.Logger;

/**
 * Base View-Model for Tab-Activity-Models
 */
public class TabActivityViewModel extends BaseViewModel {
    private final LiveDataField<Integer> currentPage = new LiveDataField<>();

    public final LiveDataField<Integer> getCurrentPage() { return currentPage; }

    /**
     * Set current page
     * @param newPage Number of page
     * @return true if the page changed, false if it was already the current page
     */
    public boolean switchToPage(int newPage) {
        String info = "newPage=" + newPage + "  current=" + currentPage.getValue();
        Logger.INSTANCE.d(info);
        FbCrashLogger.INSTANCE.logMsg("[TabActVM:switchToPage] " + info);
        Integer cur = currentPage.getValue();
        // An unset page never matches, so the first switch always sets the value, even to page 0.
        if (cur != null && cur == newPage) {
            return false;
        }
        currentPage.setValue(newPage);
        return true;
    }

    /**
     * Switch to the previous page, if there is one.
     * @return true if switched, false if already on the first page
     */
    public boolean switchToPreviousPage() {
        String info = "current=" + currentPage.getValue();
        Logger.INSTANCE.d(info);
        FbCrashLogger.INSTANCE.logMsg("[TabActVM:switchToPreviousPage] " + info);

        // An unset page counts as 0, so there is no previous page.
        int newPage = currentPage.getValue() == null ? 0 : currentPage.getValue();

        if (newPage > 0) {
            // Goto previous page.
            switchToPage(newPage - 1);
            return true;
        }
        return false;
    }
}
