/*
 * Saved state that carries per-child states keyed by int id in a SparseArray. writeToParcel writes
 * the parcelable l, the entry count, the key array and the value array; the Parcel constructor
 * reads count, keys and values in that same order after its superclass has read its part.
 */
package app.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.appcompat.widget.n3_2;

public final class CoordinatorSavedState extends r0.b_2{
	public static final Parcelable.Creator<CoordinatorSavedState> CREATOR = new n3_2(2);
		
	public SparseArray childStates;
	
	public CoordinatorSavedState(Parcel in, ClassLoader classLoader) {
		super(in, classLoader);
		int count = in.readInt();
		// readIntArray needs an array of the written length, so the count read first sizes both
		// arrays.
		int[] arr = new int[count];
		in.readIntArray(arr);
		Parcelable[] arr1 = in.readParcelableArray(classLoader);
		this.childStates = new SparseArray(count);
		for(int i = 0; i < count; ++i) {
			this.childStates.append(arr[i], arr1[i]);
		}
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		Parcelable sp = l;
		out.writeParcelable(sp, flags);
		// A null childStates is written as count 0, which reads back as an empty, non-null
		// SparseArray.
		int size = 0;
		if(this.childStates != null) {
			size = this.childStates.size();
		}
		out.writeInt(size);
		
		int[] arr = new int[size];
		Parcelable[] arr1 = new Parcelable[size];
		for(int i = 0; i < size; ++i) {
			arr[i] = this.childStates.keyAt(i);
			arr1[i] = (Parcelable) this.childStates.valueAt(i);
		}
		
		out.writeIntArray(arr);
		out.writeParcelableArray(arr1, flags);
	}
}
