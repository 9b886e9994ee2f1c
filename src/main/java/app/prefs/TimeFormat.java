package app.prefs;

/**
 * Time display format (pref_lvw_time_format: "hm24", "hm12", "hms12", "hms24").
 */
public enum TimeFormat {
	HM24,
	HM12,
	HMS12,
	HMS24
}
