package de.eltarix.lib.core;

public final class R {

	public static final class drawable {

		public static int ic_gnss_auto = 2131230881;

		public static int ic_gnss_dgps = 2131230882;

		public static int ic_gnss_gps = 2131230883;

		public static int ic_gnss_nofix = 2131230884;

		public static int ic_gnss_rtkfix = 2131230885;

		public static int ic_gnss_rtkfloat = 2131230886;


		private drawable() {
		}
	}

	public static final class string {

		public static int lib_name = 2131886197;

		private string() {
		}
	}

	public static final class xml {

		public static int usb_vendors = 2132082703;


		private xml() {
		}
	}

	private R() {

	}
}
