package com.selnelor.hisuspend;

public final class R {
	public static final class attr {
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f020000;
		public static final int activity_vertical_margin = 0x7f020001;
	}

	public static final class string {
		public static final int action_settings = 0x7f030001;
		public static final int app_name = 0x7f030000;
		public static final int hello_world = 0x7f030002;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f040000;
		public static final int AppTheme = 0x7f040001;
	}
}
