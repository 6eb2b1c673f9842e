/*
 * Holds fixed integer identifiers grouped by kind in nested holder classes, and integer arrays
 * with index constants that go with them. The values in each holder class fall in a numeric range
 * of their own, and these ranges do not overlap from one class to the next.
 */
package ids;

public final class AppResources
{
	/**
	 * The private constructor keeps this holder from being instantiated; the nested classes do the
	 * same.
	 */
	private AppResources(){}
	
	/**
	 * Each of these twelve values appears as an entry in exactly one of the arrays in Styleable.
	 */
	public static final class Attr
	{
		private Attr(){}

		/**
		 * Fields are public static but not final, so any code can reassign them at runtime.
		 */
		public static int attrA = 2130968619;
		public static int attrB = 2130968959;
		public static int attrC = 2130968961;
		public static int attrD = 2130968962;
		public static int attrE = 2130968963;
		public static int attrF = 2130968964;
		public static int attrG = 2130968965;
		public static int attrH = 2130968966;
		public static int attrI = 2130968968;
		public static int attrJ = 2130968969;
		public static int attrK = 2130968970;
		public static int attrL = 2130969479;
	}
	public static final class Color2
	{
		private Color2(){}

		public static int colorA = 2131099855;
		public static int colorB = 2131099856;
		public static int colorC = 2131099872;
		public static int colorD = 2131099874;
	}
	public static final class Dimen
	{
		private Dimen(){}

		public static int dimenA = 2131165274;
		public static int dimenB = 2131165275;
		public static int dimenC = 2131165276;
		public static int dimenD = 2131165277;
		public static int dimenE = 2131165278;
		public static int dimenF = 2131165279;
		public static int dimenG = 2131165280;
		public static int dimenH = 2131165636;
		public static int dimenI = 2131165637;
		public static int dimenJ = 2131165638;
		public static int dimenK = 2131165639;
		public static int dimenL = 2131165640;
		public static int dimenM = 2131165641;
		public static int dimenN = 2131165642;
		public static int dimenO = 2131165643;
		public static int dimenP = 2131165644;
		public static int dimenQ = 2131165645;
		public static int dimenR = 2131165646;
		public static int dimenS = 2131165647;
		public static int dimenT = 2131165648;
		public static int dimenU = 2131165649;
		public static int dimenV = 2131165650;
	}
	/**
	 * Values ascend by one but skip one number between drawableH and drawableI.
	 */
	public static final class Drawable2
	{
		private Drawable2(){}

		public static int drawableA = 2131231343;
		public static int drawableB = 2131231344;
		public static int drawableC = 2131231345;
		public static int drawableD = 2131231346;
		public static int drawableE = 2131231347;
		public static int drawableF = 2131231348;
		public static int drawableG = 2131231349;
		public static int drawableH = 2131231350;
		public static int drawableI = 2131231352;
		public static int drawableJ = 2131231353;
		public static int drawableK = 2131231354;
		public static int drawableL = 2131231355;
	}
	/**
	 * idUpperA and idUpperB come first but hold the two largest values; the rest ascend.
	 */
	public static final class Id
	{
		private Id(){}

		public static int idUpperA = 2131297417;
		public static int idUpperB = 2131297421;
		public static int idA = 2131296313;
		public static int idB = 2131296315;
		public static int idC = 2131296316;
		public static int idD = 2131296325;
		public static int idE = 2131296326;
		public static int idF = 2131296379;
		public static int idG = 2131296459;
		public static int idH = 2131296605;
		public static int idI = 2131296753;
		public static int idJ = 2131296793;
		public static int idK = 2131296799;
		public static int idL = 2131296837;
		public static int idM = 2131296842;
		public static int idN = 2131296905;
		public static int idO = 2131296906;
		public static int idP = 2131297026;
		public static int idQ = 2131297030;
		public static int idR = 2131297031;
		public static int idS = 2131297032;
		public static int idT = 2131297152;
		public static int idU = 2131297154;
		public static int idV = 2131297290;
		public static int idW = 2131297291;
		public static int idX = 2131297292;
		public static int idY = 2131297302;
		public static int idZ = 2131297303;
	}
	public static final class Anim
	{
		private Anim(){}

		public static int animA = 2131361815;
	}
	public static final class Layout2
	{
		private Layout2(){}

		public static int layoutA = 2131493110;
		public static int layoutB = 2131493111;
		public static int layoutC = 2131493118;
		public static int layoutD = 2131493119;
		public static int layoutE = 2131493123;
		public static int layoutF = 2131493124;
	}
	public static final class Style2
	{
		private Style2(){}

		public static int styleA = 2131821198;
	}
	public static final class Strings
	{
		private Strings(){}

		public static int stringA = 2131886448;
		public static int stringB = 2131886449;
		public static int stringC = 2131886451;
		public static int stringD = 2131886454;
		public static int stringE = 2131886456;
		public static int stringF = 2131886694;
		public static int stringG = 2131886695;
	}
	/**
	 * Each run of indices that starts again at 0 has exactly as many values as one of the arrays
	 * below has entries: 12, 2, 5, 7 and 10.
	 */
	public static final class Styleable
	{
		private Styleable(){}

		/**
		 * Twelve indices, from 0 to 11, the same count as the entries in styleableArrayZ.
		 */
		public static int styleableUpperA = 0;
		public static int styleableB = 1;
		public static int styleableC = 2;
		public static int styleableD = 3;
		public static int styleableE = 4;
		public static int styleableF = 5;
		public static int styleableG = 6;
		public static int styleableH = 7;
		public static int styleableI = 8;
		public static int styleableJ = 9;
		public static int styleableK = 10;
		public static int styleableL = 11;
		/**
		 * Two indices, the same count as the entries in styleableArrayM.
		 */
		public static int styleableN = 0;
		public static int styleableO = 1;
		/**
		 * Five indices, the same count as the entries in styleableArrayA.
		 */
		public static int styleableLowerB = 0;
		public static int styleableLowerC = 1;
		public static int styleableLowerD = 2;
		public static int styleableLowerE = 3;
		public static int styleableLowerF = 4;
		/**
		 * Seven indices, the same count as the entries in styleableArrayG.
		 */
		public static int styleableLowerH = 0;
		public static int styleableLowerI = 1;
		public static int styleableLowerJ = 2;
		public static int styleableLowerK = 3;
		public static int styleableLowerL = 4;
		public static int styleableLowerM = 5;
		public static int styleableLowerN = 6;
		/**
		 * Ten indices, the same count as the entries in styleableArrayO.
		 */
		public static int styleableLowerP = 0;
		public static int styleableLowerQ = 1;
		public static int styleableLowerR = 2;
		public static int styleableLowerS = 3;
		public static int styleableLowerT = 4;
		public static int styleableLowerU = 5;
		public static int styleableLowerV = 6;
		public static int styleableLowerW = 7;
		public static int styleableLowerX = 8;
		public static int styleableLowerY = 9;
		/**
		 * Entries are in ascending order, as in every array here. The fourth entry equals
		 * Attr.attrA.
		 */
		public static int[] styleableArrayA =
		{
			16843173,
			16843551,
			16844359,
			2130968619,
			2130969046
		};
		/**
		 * The first six entries equal attrC through attrH. The last entry has no matching field in
		 * Attr.
		 */
		public static int[] styleableArrayG =
		{
			2130968961,
			2130968962,
			2130968963,
			2130968964,
			2130968965,
			2130968966,
			2130968967
		};
		/**
		 * The last five entries equal attrB, attrI, attrJ, attrK and attrL.
		 */
		public static int[] styleableArrayO =
		{
			16844082,
			16844083,
			16844095,
			16844143,
			16844144,
			2130968959,
			2130968968,
			2130968969,
			2130968970,
			2130969479
		};
		/**
		 * None of these entries matches a field in Attr.
		 */
		public static int[] styleableArrayZ =
		{
			16843165,
			16843166,
			16843169,
			16843170,
			16843171,
			16843172,
			16843265,
			16843275,
			16844048,
			16844049,
			16844050,
			16844051
		};
		/**
		 * Its first entry is the same as the first entry of styleableArrayA.
		 */
		public static int[] styleableArrayM = {16843173, 16844052};

	}
}
