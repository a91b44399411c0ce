package com.pelvarel.app;

/**
 * The attribute sets the app's custom views read by index; each is the styleable of the same name
 * declared in res/values/attrs.xml.
 */
public final class StyleResources {

	private StyleResources() {
	}

	public static final class Styleables {

		/** 0: font name. */
		public static final int[] StitcherTextView = R.styleable.StitcherTextView;

		/** 0: maximum width, 1: maximum height. */
		public static final int[] BoundedView = R.styleable.BoundedView;

		/** 0: side to align to, 1: height, 2: width of the aligned image. */
		public static final int[] RoboImageView = R.styleable.RoboImageView;

		private Styleables() {
		}
	}
}
