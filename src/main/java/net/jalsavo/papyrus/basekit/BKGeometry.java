/*
 * Converts angles between degrees and radians as floats, and defines gravity and orientation
 * enums. The gravity predicates place each of the nine values on exactly one vertical band (isTop,
 * isVertCenter, isBottom) and exactly one horizontal band (isLeft, isHorzCenter, isRight). For
 * example, TopLeft is top and left, Top is top and horizontally centred, and Center is centred on
 * both axes.
 */
package net.jalsavo.papyrus.basekit;

public class BKGeometry {

	public static float degreesToRadians(float degree) {
		// The conversion is done in double and narrowed to float, so 180 gives about 3.1415927.
		return (float) Math.toRadians(degree);
	}

	public static float radiansToDegrees(float radian) {
		return (float) Math.toDegrees(radian);
	}

	public enum BKGravity {
		Center, Top, Bottom, Left, Right, TopLeft, BottomLeft, TopRight, BottomRight;

		public static boolean isBottom(BKGravity gravity) {
			return gravity == Bottom || gravity == BottomLeft || gravity == BottomRight;
		}

		/**
		 * Horizontal centring means neither a left nor a right edge, which is why Top and Bottom
		 * count here.
		 */
		public static boolean isHorzCenter(BKGravity gravity) {
			return gravity == Center || gravity == Top || gravity == Bottom;
		}

		public static boolean isLeft(BKGravity gravity) {
			return gravity == Left || gravity == TopLeft || gravity == BottomLeft;
		}

		public static boolean isRight(BKGravity gravity) {
			return gravity == Right || gravity == TopRight || gravity == BottomRight;
		}

		public static boolean isTop(BKGravity gravity) {
			return gravity == Top || gravity == TopLeft || gravity == TopRight;
		}

		/**
		 * Vertical centring means neither a top nor a bottom edge, which is why Left and Right
		 * count here.
		 */
		public static boolean isVertCenter(BKGravity gravity) {
			return gravity == Center || gravity == Left || gravity == Right;
		}
	}

	public enum BKOrientation {
		Horizontal, Vertical
	}

}
