/*
 * Integer field carrying a minimum and a maximum, both starting at 0; the bounds are stored as
 * given, without checking their order and without clamping the value.
 */
package de.eltarix.lib.mvvm.binding.livedata;

/**
 * Live Model Variable with Range
 */
public final class LiveRangeIntField extends LiveDataField<Integer>
{
	private int rangeMin;
	private int rangeMax;

	public final int getRangeMax() { return rangeMax; }
	public final int getRangeMin() { return rangeMin; }

	public final void setRange(int minValue, int maxValue)
	{
		rangeMin = minValue;
		rangeMax = maxValue;
	}

	public final void setRangeMax(int maxValue)
	{
		rangeMax = maxValue;
	}

	public final void setRangeMin(int minValue)
	{
		rangeMin = minValue;
	}
}
