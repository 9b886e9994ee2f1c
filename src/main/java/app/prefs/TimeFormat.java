package app.prefs;

/**
 * Time display format (pref_lvw_time_format: "hms24", "hms12", "hm24", "hm12"); StatusViewModel
 * picks the pattern by this order.
 */
public enum TimeFormat {
	HMS24,
	HMS12,
	HM24,
	HM12
}
