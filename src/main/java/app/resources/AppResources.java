/*
 * Groups integer resource identifiers into nested holder classes, one per kind of resource, so
 * code refers to them by field instead of by literal. Every class has a private constructor and
 * only static fields, so none is instantiated and the fields are read directly. Plain ids sit in
 * numbered fields, while StyleableIds pairs int arrays of attribute ids with index fields that
 * select positions within those arrays.
 */
package app.resources;

public final class AppResources{

	private AppResources(){}

	public static final class AttrIds{

		/**
		 * Several of these values reappear in StyleableIds: attr13 and attr20 make up
		 * styleableGroup, and attr4 through attr9 open styleableRange.
		 */
		public static int attr1=0x7f04002b, attr2=0x7f0400f2, attr3=0x7f04017f, attr4=0x7f040181, attr5=0x7f040182,
			attr6=0x7f040183, attr7=0x7f040184, attr8=0x7f040185, attr9=0x7f040186, attr10=0x7f040188, attr11=0x7f040189,
			attr12=0x7f04018a, attr13=0x7f0401d5, attr14=0x7f0401e3, attr15=0x7f0401e4, attr16=0x7f0401e5, attr17=0x7f040212, 
			attr18=0x7f04021b, attr19=0x7f04021c, attr20=0x7f0402fb, attr21=0x7f040387;

		private AttrIds(){}

	}

	public static final class BoolIds{

		public static int bool1=0x7f0600cf, bool2=0x7f0600d0, bool3=0x7f0600e0, bool4=0x7f0600e2;

		private BoolIds(){}

	}

	public static final class ColorIds{

		public static int color1=0x7f07005a, color2=0x7f07005b, color3=0x7f07005c, color4=0x7f07005d, color5=0x7f07005e,
			color6=0x7f07005f, color7=0x7f070060, color8=0x7f0701c4, color9=0x7f0701c5, color10=0x7f0701c6, color11=0x7f0701c7,
			color12=0x7f0701c8, color13=0x7f0701c9, color14=0x7f0701ca, color15=0x7f0701cb, color16=0x7f0701cc, color17=0x7f0701cd,
			color18=0x7f0701ce, color19=0x7f0701cf, color20=0x7f0701d0, color21=0x7f0701d1, color22=0x7f0701d2;

		private ColorIds(){}

	}

	public static final class DimenIds{

		public static int dimen1=0x7f08026f, dimen2=0x7f080270, dimen3=0x7f080271, dimen4=0x7f080272, dimen5=0x7f080273,
			dimen6=0x7f080274, dimen7=0x7f080275, dimen8=0x7f080276, dimen9=0x7f080278, dimen10=0x7f080279, dimen11=0x7f08027a,
			dimen12=0x7f08027b;

		private DimenIds(){}

	}

	public static final class ViewIds{

		public static int view1=0x7f0903f2, view2=0x7f09040a, view3=0x7f09040b, view4=0x7f09040c, view5=0x7f090416, 
			view6=0x7f090417, view7=0x7f090489, view8=0x7f09048d, view9=0x7f0904a9, view10=0x7f090039,
			view11=0x7f09003b, view12=0x7f09003c, view13=0x7f090045, view14=0x7f090046, view15=0x7f09007b,
			view16=0x7f0900cb, view17=0x7f0900d7, view18=0x7f09015d, view19=0x7f0901cb, view20=0x7f0901f1,
			view21=0x7f090219, view22=0x7f09021f, view23=0x7f090245, view24=0x7f09024a, view25=0x7f09027f,
			view26=0x7f090289, view27=0x7f09028a, view28=0x7f090301, view29=0x7f090302, view30=0x7f090306,
			view31=0x7f090307, view32=0x7f090308, view33=0x7f09037e, view34=0x7f090380, view35=0x7f090382;

		private ViewIds(){}

	}

	public static final class IntegerIds{

		public static int integer1=0x7f0a0017;

		private IntegerIds(){}

	}

	public static final class LayoutIds{

		public static int layout1=0x7f0c00f6, layout2=0x7f0c00f7, layout3=0x7f0c00fe, layout4=0x7f0c00ff, layout5=0x7f0c0103,
			layout6=0x7f0c0104;

		private LayoutIds(){}

	}

	public static final class StyleIds{

		public static int style1=0x7f11028e;

		private StyleIds(){}

	}

	public static final class StringIds{

		/**
		 * string8 has no counterpart in LiteResources.LiteStringIds, which stops at string7.
		 */
		public static int string1=0x7f120170, string2=0x7f120171, string3=0x7f120173, string4=0x7f120176, string5=0x7f120178,
			string6=0x7f120266, string7=0x7f120267, string8=0x7f1202e5;

		private StringIds(){}

	}

	public static final class StyleableIds{

		/**
		 * The runs restart at 0 with lengths 10, 12, 2, 5, 2, 7 and 7, the same lengths as the
		 * seven arrays below, so each run indexes positions in one array; for example, index45=6
		 * is the last slot of a seven-entry array.
		 */
		public static int index1=0, index2=1, index3=2, index4=3, index5=4, index6=5, index7=6, index8=7, index9=8, index10=9,
			index11=0, index12=1, index13=2, index14=3, index15=4, index16=5, index17=6, index18=7, index19=8, index20=9, index21=10, 
			index22=11, index23=0, index24=1, index25=0, index26=1, index27=2, index28=3, index29=4, index30=0, index31=1, 
			index32=0, index33=1, index34=2, index35=3, index36=4, index37=5, index38=6, index39=0, index40=1, index41=2, 
			index42=3, index43=4, index44=5, index45=6;

		/**
		 * Entries mix ids beginning 0x0101 with ids beginning 0x7f04; 0x7f04002b matches
		 * AttrIds.attr1, while 0x7f0401d6 has no AttrIds field.
		 */
		public static int[] styleableFlags=new int[]{0x010101a5, 0x0101031f, 0x01010647, 0x7f04002b, 0x7f0401d6};
		public static int[] styleableGroup=new int[]{0x7f0401d5, 0x7f0402fb};
		/**
		 * After its first entry, this array repeats AttrIds.attr14 through attr19 in the same
		 * order.
		 */
		public static int[] styleableSpan=new int[]{0x010100b3, 0x7f0401e3, 0x7f0401e4, 0x7f0401e5, 0x7f040212, 0x7f04021b,
			0x7f04021c};
		/**
		 * Holds AttrIds.attr4 through attr9 plus 0x7f040187, a value that AttrIds skips between
		 * attr9 and attr10.
		 */
		public static int[] styleableRange=new int[]{0x7f040181, 0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185,
			0x7f040186, 0x7f040187};
		/**
		 * The five 0x7f04 entries match AttrIds.attr3, attr10, attr11, attr12 and attr21.
		 */
		public static int[] styleableLevels=new int[]{0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570,
			0x7f04017f, 0x7f040188, 0x7f040189, 0x7f04018a, 0x7f040387};
		public static int[] styleableAll=new int[]{0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3,
			0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513};
		/**
		 * Its first entry also opens styleableFlags, so the two arrays share one id.
		 */
		public static int[] styleableLimits=new int[]{0x010101a5, 0x01010514};

		private StyleableIds(){}

	}

}
