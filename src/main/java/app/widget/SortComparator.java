package app.widget;

import android.os.Message;
import android.view.View;

import androidx.core.view.ViewCompat;

import de.eltarix.lib.core.nmea.GSVString;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Comparator whose ordering is selected by an int mode:
 * <ul>
 *  <li> mode = 0: views by a float view property, highest first
 *  <li> mode = 1: all elements compare equal
 *  <li> mode = 2: entries with a RecyclerView first, then flagged entries, then by {@code b} descending and {@code c} ascending
 *  <li> mode = 3: views by their top position
 *  <li> mode = 4: messages by their time
 *  <li> other modes: satellite infos by strength, strongest first
 * </ul>
 */
public final class SortComparator implements Comparator {
    public final int mode;
    public SortComparator(int mode) {
        this.mode = mode;
    }

	/**
	 * Mode 0 sorts by the float property, highest first, and a NaN property compares equal. Other
	 * modes sort by top, ascending: tops 10 and 30 give -20.
	 */
	public final int compareTops(View v1, View v2) {
		switch (this.mode) {
			case 0: {
				float e1 = ViewCompat.getZ(v1);
        		float e2 = ViewCompat.getZ(v2);
				if (e1 > e2) {
					return -1;
				} else {
					return (e1 < e2) ? 1 : 0;
				}
			}	

			default: {
				return v1.getTop() - v2.getTop();
			}
		}
	}
	
	@Override
	public final int compare(Object obj1, Object obj2) {
		int result = 0;		
		switch (this.mode) {
			case 0: {
				// Modes 0 and 3 both call compareTops, which checks the mode again to choose
				// between the float ordering and the top ordering.
				result = this.compareTops((View) obj1, (View) obj2);
				break;
			}
			case 1: {
				result = 0;
				break;
			}
			/* Mode 2 is RecyclerView's own code (GapWorker's prefetch task comparator) merged into
			 this class. It needs GapWorker.Task, package-private in recyclerview 1.2.1 (javap), and no
			 job reaches it.
			case 2: {
				s o1 = (s) obj1;
				s o2 = (s) obj2;
				// An entry whose d is null sorts after one whose d is set.
				if ((o1.d == null) != (o2.d == null)) {
					if (o1.d == null) {
						return 1;
					}
					return -1;
				}

				if (o1.a != o2.a) {
					if (o1.a) {
						return -1;
					}
					return 1;
				}
				// b is compared descending: b values 5 and 3 give -2, so the first entry stays in
				// front.
				int diff = o2.b - o1.b;
				if (diff != 0) {
					return diff;
				}

				// Ties on b fall back to c ascending, and equal c gives 0.
				diff = o1.c - o2.c;
				if (diff != 0) {
					result = diff;
				}
				break;
			}
			*/
			case 3: {
				result = this.compareTops((View) obj1, (View) obj2);
				break;
			}
			
			case 4: {
				Message p1 = (Message) obj1;
				Message p2 = (Message) obj2;
				result = ComparisonsKt.compareValues(p1.getWhen(), p2.getWhen());
				break;
			}
			// Mode 5 and every unlisted mode share the same satellite ordering.
			case 5: {
				result = ComparisonsKt.compareValues(((GSVString.SatInfo) obj2).getStrength(),
							((GSVString.SatInfo) obj1).getStrength());
				break;
			}
			default: {
				result = ComparisonsKt.compareValues(((GSVString.SatInfo) obj2).getStrength(),
							((GSVString.SatInfo) obj1).getStrength());			
			}
		}
		
		return result;
	}
}
