package androidx.cardview;

public final class R {
	private R() {} // Prevent instantiation

	public static final class attr {
		private attr() {}

		public static final int cardBackgroundColor = 0x7F03007D,
		cardCornerRadius = 0x7F03007E,
		cardElevation = 0x7F03007F,
		cardMaxElevation = 0x7F030081,
		cardPreventCornerOverlap = 0x7F030082,
		cardUseCompatPadding = 0x7F030083,
		cardViewStyle = 0x7F030084,
		contentPadding = 0x7F0300DE,
		contentPaddingBottom = 0x7F0300DF,
		contentPaddingLeft = 0x7F0300E1,
		contentPaddingRight = 0x7F0300E2,
		contentPaddingTop = 0x7F0300E4;
	}

	public static final class color {
		private color() {}

		public static final int cardview_dark_background = 0x7F050034,
		cardview_light_background = 0x7F050035,
		cardview_shadow_end_color = 0x7F050036,
		cardview_shadow_start_color = 0x7F050037;
	}

	public static final class dimen {
		private dimen() {}

		public static final int cardview_compat_inset_shadow = 0x7F060055,
		cardview_default_elevation = 0x7F060056,
		cardview_default_radius = 0x7F060057;
	}

	public static final class style {
		private style() {}

		public static final int Base_CardView = 0x7F0F000E,
		CardView = 0x7F0F00E3,
		CardView_Dark = 0x7F0F00E4,
		CardView_Light = 0x7F0F00E5;
	}

	public static final class styleable {
		private styleable() {}

		public static final int[] CardView = { 0x0101013F, 0x01010140,
				0x7F03007D, 0x7F03007E, 0x7F03007F, 0x7F030081, 0x7F030082,
				0x7F030083, 0x7F0300DE, 0x7F0300DF, 0x7F0300E1, 0x7F0300E2, 0x7F0300E4 };
		public static final int CardView_android_minHeight = 1;
		public static final int CardView_android_minWidth = 0;
		public static final int CardView_cardBackgroundColor = 2;
		public static final int CardView_cardCornerRadius = 3;
		public static final int CardView_cardElevation = 4;
		public static final int CardView_cardMaxElevation = 5;
		public static final int CardView_cardPreventCornerOverlap = 6;
		public static final int CardView_cardUseCompatPadding = 7;
		public static final int CardView_contentPadding = 8;
		public static final int CardView_contentPaddingBottom = 9;
		public static final int CardView_contentPaddingLeft = 10;
		public static final int CardView_contentPaddingRight = 11;
		public static final int CardView_contentPaddingTop = 12;
	}
}
