package jp.dorrano.crossingsafetyalert;

/** Application resource IDs. */
public final class R {
	private R() {
	}

	/** String resources. */
	public static final class string {
		private string() {
		}

		public static int app_name = 2130837504;
	}

	/** Drawable resources. */
	public static final class drawable {
		private drawable() {
		}

		public static int ic_stat_crossing_alert = 2130771969;
		public static int app_icon_reference = 2130771968;
	}

	/** Style resources. */
	public static final class style {
		private style() {
		}

		public static int Theme_CrossingSafetyAlert = 2130903040;
	}
}
