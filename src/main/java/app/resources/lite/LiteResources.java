/*
 * Holds a smaller set of the integer resource identifiers in AppResources, split into static
 * holder classes that are never instantiated. Values that appear in both files are identical, but
 * the field numbering differs: attr2 here is AppResources' attr3, so field names cannot be swapped
 * between the two files. LiteStyleableIds keeps five of the seven arrays, with index fields that
 * point into them.
 */
package app.resources.lite;

public final class LiteResources{

	private LiteResources(){}

	public static final class LiteAttrIds{

		/**
		 * Every value is also in AppResources.AttrIds, renumbered from 1 in the same order, with
		 * nine of its ids left out.
		 */
		public static int attr1=0x7f04002b, attr2=0x7f04017f, attr3=0x7f040181, attr4=0x7f040182, attr5=0x7f040183,
			attr6=0x7f040184, attr7=0x7f040185, attr8=0x7f040186, attr9=0x7f040188, attr10=0x7f040189,
			attr11=0x7f04018a, attr12=0x7f040387;

		private LiteAttrIds(){}

	}

	public static final class LiteBoolIds{

		public static int bool1=0x7f0600cf, bool2=0x7f0600d0, bool3=0x7f0600e0, bool4=0x7f0600e2;

		private LiteBoolIds(){}

	}

	public static final class LiteColorIds{

		public static int color1=0x7f07005a, color2=0x7f07005b, color3=0x7f07005c, color4=0x7f07005d,
			color5=0x7f07005e, color6=0x7f07005f, color7=0x7f070060, color8=0x7f0701c4, color9=0x7f0701c5,
			color10=0x7f0701c6, color11=0x7f0701c7, color12=0x7f0701c8, color13=0x7f0701c9, color14=0x7f0701ca,
			color15=0x7f0701cb, color16=0x7f0701cc, color17=0x7f0701cd, color18=0x7f0701ce, color19=0x7f0701cf,
			color20=0x7f0701d0, color21=0x7f0701d1, color22=0x7f0701d2;

		private LiteColorIds(){}

	}

	public static final class LiteDimenIds{

		public static int dimen1=0x7f08026f, dimen2=0x7f080270, dimen3=0x7f080271, dimen4=0x7f080272,
			dimen5=0x7f080273, dimen6=0x7f080274, dimen7=0x7f080275, dimen8=0x7f080276, dimen9=0x7f080278,
			dimen10=0x7f080279, dimen11=0x7f08027a, dimen12=0x7f08027b;

		private LiteDimenIds(){}

	}

	public static final class LiteViewIds{

		/**
		 * A subset of AppResources.ViewIds in another order: the ids from 0x7f09040a to 0x7f090417
		 * come last here but early there.
		 */
		public static int view1=0x7f090489, view2=0x7f09048d, view3=0x7f090039, view4=0x7f09003b, view5=0x7f09003c,
			view6=0x7f090045, view7=0x7f090046, view8=0x7f09007b, view9=0x7f0900cb, view10=0x7f09015d,
			view11=0x7f0901f1, view12=0x7f090219, view13=0x7f09021f, view14=0x7f090245, view15=0x7f09024a,
			view16=0x7f090289, view17=0x7f09028a, view18=0x7f090302, view19=0x7f090306, view20=0x7f090307,
			view21=0x7f090308, view22=0x7f090380, view23=0x7f090382, view24=0x7f09040a, view25=0x7f09040b,
			view26=0x7f09040c, view27=0x7f090416, view28=0x7f090417;

		private LiteViewIds(){}

	}

	public static final class LiteIntegerIds{

		public static int integer1=0x7f0a0017;

		private LiteIntegerIds(){}

	}

	public static final class LiteLayoutIds{

		public static int layout1=0x7f0c00f6, layout2=0x7f0c00f7, layout3=0x7f0c00fe, layout4=0x7f0c00ff,
			layout5=0x7f0c0103, layout6=0x7f0c0104;

		private LiteLayoutIds(){}

	}

	public static final class LiteStyleIds{

		public static int style1=0x7f11028e;

		private LiteStyleIds(){}

	}

	public static final class LiteStringIds{

		/**
		 * Same values as AppResources.StringIds without string8.
		 */
		public static int string1=0x7f120170, string2=0x7f120171, string3=0x7f120173, string4=0x7f120176,
			string5=0x7f120178, string6=0x7f120266, string7=0x7f120267;

		private LiteStringIds(){}

	}

	public static final class LiteStyleableIds{

		/**
		 * The runs restart at 0 with lengths 12, 2, 5, 7 and 10, matching the lengths of the five
		 * arrays below, so each run indexes one of them; index36=9 is the last slot of
		 * styleableSpan, the only ten-entry array.
		 */
		public static int index1=0, index2=1, index3=2, index4=3, index5=4, index6=5, index7=6, index8=7, index9=8,
			index10=9, index11=10, index12=11, index13=0, index14=1, index15=0, index16=1, index17=2, index18=3, index19=4,
			index20=0, index21=1, index22=2, index23=3, index24=4, index25=5, index26=6, index27=0, index28=1, index29=2,
			index30=3, index31=4, index32=5, index33=6, index34=7, index35=8, index36=9;

		/**
		 * Identical to AppResources.StyleableIds.styleableFlags, including 0x7f0401d6, which has
		 * no LiteAttrIds field.
		 */
		public static int[] styleableFlags=new int[]{0x010101a5, 0x0101031f, 0x01010647, 0x7f04002b, 0x7f0401d6};
		/**
		 * Same ids as AppResources.StyleableIds.styleableRange under another name, so array names
		 * do not carry over between the two files.
		 */
		public static int[] styleableGroup=new int[]{0x7f040181, 0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185,
			0x7f040186, 0x7f040187};
		/**
		 * Same ids as AppResources.StyleableIds.styleableLevels.
		 */
		public static int[] styleableSpan=new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
			0x7f04017f, 0x7f040188, 0x7f040189, 0x7f04018a, 0x7f040387};
		/**
		 * Same ids as AppResources.StyleableIds.styleableAll.
		 */
		public static int[] styleableRange=new int[]{0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3,
			0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
		public static int[] styleableLimits=new int[]{0x010101a5, 0x01010514};

		private LiteStyleableIds(){}

	}

}
