/*
 * Keeps a date text and a SimpleDate in step: text written through setValue or postValue is parsed
 * into the date with the current format, while setDate and setToday update the date first and then
 * store its formatted text.
 */
package de.eltarix.lib.mvvm.binding.livedata;

import de.eltarix.lib.utils.time.SimpleDate;

public final class LiveErrorDate extends LiveErrorField<String> {
    private SimpleDate.Format dateFormat;
    private SimpleDate dateValue;

    public LiveErrorDate() {
        super("");
        this.dateFormat = SimpleDate.Format.YMD;
        this.dateValue = new SimpleDate();
    }

    public final SimpleDate.Format getDateFormat() {
        return this.dateFormat;
    }

    public final SimpleDate getDateValue() {
        return this.dateValue;
    }

    public final void setDate(SimpleDate date) {
        this.dateValue.setDate(date);
        // Calling the parent's setValue directly skips this class's override, so the text just
        // formatted from the date is not parsed back into it.
        super.setValue(this.dateValue.asText(this.dateFormat));
    }

    /**
     * Changing the format does not re-render the current text; it only applies to the next parse
     * or format.
     */
    public final void setDateFormat(SimpleDate.Format dateFormat) {
        this.dateFormat = dateFormat;
    }

    public final void setDateValue(SimpleDate dateValue) {
        this.dateValue = dateValue;
    }

    public final void setToday() {
        this.dateValue.today();
        super.setValue(this.dateValue.asText(this.dateFormat));
    }

    @Override
    public void postValue(String value) {
        super.postValue(value);
        // Unlike setValue, the value is posted before it is parsed into the date.
        this.dateValue.parse(value, this.dateFormat);
    }

    @Override
    public void setValue(String value) {
        this.dateValue.parse(value, this.dateFormat);
        super.setValue(value);
    }
}
