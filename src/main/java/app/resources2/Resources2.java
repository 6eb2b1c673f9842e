/*
 * Groups fixed int values into nested holder classes, one per kind: attr, color, dimen, drawable,
 * id, integer, layout, string, style and styleable. Code reads them as static fields, such as
 * Resources2.id.idA. The outer class and every holder have private constructors, so nothing is
 * ever instantiated. The styleable holder pairs seven int arrays with runs of zero-based index
 * fields whose run lengths match the array lengths, and several array entries repeat values held
 * in attr.
 */
package app.resources2;

/**
 * Final with a private constructor, so it only serves as a namespace for the nested holders.
 */
public final class Resources2 {
  private Resources2() {
  }

  /**
   * Values here recur in the styleable arrays: attrA is in styleableAttrsA, attrM and attrT make
   * up styleableAttrsG, and attrN through attrS follow the first entry of styleableAttrsJ. The
   * arrays hold their own literal copies, so reassigning a field here leaves them unchanged.
   */
  public static final class attr {
    /**
     * The fields are not final, so they are not compile-time constants: they cannot be switch case
     * labels, and any code may reassign them at runtime.
     */
    public static int attrA = 2130968619;
    public static int attrB = 2130968818;
    public static int attrC = 2130968959;
    public static int attrD = 2130968961;
    public static int attrE = 2130968962;
    public static int attrF = 2130968963;
    public static int attrG = 2130968964;
    /**
     * attrD through attrI equal six of the seven entries of styleableAttrsR; its last entry,
     * 2130968967, falls between attrI and attrJ and has no field here.
     */
    public static int attrH = 2130968965;
    public static int attrI = 2130968966;
    public static int attrJ = 2130968968;
    public static int attrK = 2130968969;
    public static int attrL = 2130968970;
    public static int attrM = 2130969045;
    public static int attrN = 2130969059;
    public static int attrO = 2130969060;
    public static int attrP = 2130969061;
    public static int attrQ = 2130969106;
    public static int attrR = 2130969115;
    public static int attrS = 2130969116;
    public static int attrT = 2130969339;
    /**
     * attrU is the last entry of styleableAttrsZ, which also holds attrC and attrJ through attrL.
     */
    public static int attrU = 2130969479;

    private attr() {
    }
  }

  public static final class color {
    public static int colorA = 2131099855;
    public static int colorB = 2131099856;
    public static int colorC = 2131099872;
    public static int colorD = 2131099874;

    private color() {
    }
  }

  public static final class dimen {
    /**
     * dimenA to dimenG (274 to 280 in the low digits) and dimenH to dimenV (636 to 650) are each
     * runs of consecutive values.
     */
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

    private dimen() {
    }
  }

  public static final class drawable {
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

    private drawable() {
    }
  }

  /**
   * Each idUpper field holds a larger value than every field from idA to idZ, so declaration order
   * here is not numeric order.
   */
  public static final class id {
    public static int idUpperA = 2131297266;
    public static int idUpperB = 2131297290;
    public static int idUpperC = 2131297291;
    public static int idUpperD = 2131297292;
    public static int idUpperE = 2131297302;
    public static int idUpperF = 2131297303;
    public static int idUpperG = 2131297417;
    public static int idUpperH = 2131297421;
    public static int idUpperI = 2131297449;
    public static int idA = 2131296313;
    public static int idB = 2131296315;
    public static int idC = 2131296316;
    public static int idD = 2131296325;
    public static int idE = 2131296326;
    public static int idF = 2131296379;
    public static int idG = 2131296459;
    public static int idH = 2131296471;
    public static int idI = 2131296605;
    public static int idJ = 2131296715;
    public static int idK = 2131296753;
    public static int idL = 2131296793;
    public static int idM = 2131296799;
    public static int idN = 2131296837;
    public static int idO = 2131296842;
    public static int idP = 2131296895;
    public static int idQ = 2131296905;
    public static int idR = 2131296906;
    public static int idS = 2131297025;
    public static int idT = 2131297026;
    public static int idU = 2131297030;
    public static int idV = 2131297031;
    public static int idW = 2131297032;
    public static int idX = 2131297150;
    public static int idY = 2131297152;
    public static int idZ = 2131297154;

    private id() {
    }
  }

  public static final class integer {
    public static int integerA = 2131361800;
    public static int integerB = 2131361815;

    private integer() {
    }
  }

  public static final class layout {
    public static int layoutA = 2131493110;
    public static int layoutB = 2131493111;
    public static int layoutC = 2131493118;
    public static int layoutD = 2131493119;
    public static int layoutE = 2131493123;
    public static int layoutF = 2131493124;

    private layout() {
    }
  }

  public static final class string {
    public static int stringA = 2131820624;
    public static int stringB = 2131821198;

    private string() {
    }
  }

  public static final class style {
    public static int styleA = 2131886448;
    public static int styleB = 2131886449;
    public static int styleC = 2131886451;
    public static int styleD = 2131886454;
    public static int styleE = 2131886456;
    public static int styleF = 2131886694;
    public static int styleG = 2131886695;
    public static int styleH = 2131886821;

    private style() {
    }
  }

  /**
   * Each run of index fields restarts at 0 and counts up by one, with lengths of 10, 12, 2, 5, 2,
   * 7 and 7; the seven arrays below have lengths of 5, 2, 7, 7, 10, 12 and 2.
   */
  public static final class styleable {
    /**
     * With no initializer this is 0 by Java default; the run styleableIndexUpperA to
     * styleableIndexUpperJ covers 0 to 9, ten values, the length of styleableAttrsZ.
     */
    public static int styleableIndexUpperA;
    public static int styleableIndexUpperB = 1;
    public static int styleableIndexUpperC = 2;
    public static int styleableIndexUpperD = 3;
    public static int styleableIndexUpperE = 4;
    public static int styleableIndexUpperF = 5;
    public static int styleableIndexUpperG = 6;
    public static int styleableIndexUpperH = 7;
    public static int styleableIndexUpperI = 8;
    public static int styleableIndexUpperJ = 9;
    /**
     * Starts a new run at 0: styleableIndexUpperL to styleableIndexUpperW covers 0 to 11, twelve
     * values, the length of styleableAttrsUpperK.
     */
    public static int styleableIndexUpperL;
    public static int styleableIndexUpperM = 1;
    public static int styleableIndexUpperN = 2;
    public static int styleableIndexUpperO = 3;
    public static int styleableIndexUpperP = 4;
    public static int styleableIndexUpperQ = 5;
    public static int styleableIndexUpperR = 6;
    public static int styleableIndexUpperS = 7;
    public static int styleableIndexUpperT = 8;
    public static int styleableIndexUpperU = 9;
    public static int styleableIndexUpperV = 10;
    public static int styleableIndexUpperW = 11;
    /**
     * A run of two, 0 and 1, the length of both styleableAttrsUpperX and styleableAttrsG.
     */
    public static int styleableIndexUpperY;
    public static int styleableIndexUpperZ = 1;
    /**
     * styleableIndexB to styleableIndexF covers 0 to 4, five values, the length of
     * styleableAttrsA.
     */
    public static int styleableIndexB;
    public static int styleableIndexC = 1;
    public static int styleableIndexD = 2;
    public static int styleableIndexE = 3;
    public static int styleableIndexF = 4;
    public static int styleableIndexH;
    public static int styleableIndexI = 1;
    /**
     * styleableIndexK to styleableIndexQ covers 0 to 6, seven values, as does the run from
     * styleableIndexS; styleableAttrsJ and styleableAttrsR both have seven entries.
     */
    public static int styleableIndexK;
    public static int styleableIndexL = 1;
    public static int styleableIndexM = 2;
    public static int styleableIndexN = 3;
    public static int styleableIndexO = 4;
    public static int styleableIndexP = 5;
    public static int styleableIndexQ = 6;
    public static int styleableIndexS;
    public static int styleableIndexT = 1;
    public static int styleableIndexU = 2;
    public static int styleableIndexV = 3;
    public static int styleableIndexW = 4;
    public static int styleableIndexX = 5;
    public static int styleableIndexY = 6;
    /**
     * Every array lists its values in ascending order, with the smaller values first and then
     * values from the attr range. The arrays are public and not final, so both the references and
     * their contents can be changed by any caller.
     */
    public static int[] styleableAttrsA =
    { 16843173, 16843551, 16844359, 2130968619, 2130969046 };
    public static int[] styleableAttrsG =
    { 2130969045, 2130969339 };
    public static int[] styleableAttrsJ =
    { 16842931, 2130969059, 2130969060, 2130969061, 2130969106, 2130969115, 2130969116 };
    /**
     * Entries 0 to 5 equal attrD through attrI in order; only the final entry lacks a matching
     * attr field.
     */
    public static int[] styleableAttrsR =
    { 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967 };
    public static int[] styleableAttrsZ =
    { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968959, 2130968968, 2130968969,
      2130968970, 2130969479 };
    public static int[] styleableAttrsUpperK =
    { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051 };
    public static int[] styleableAttrsUpperX =
    { 16843173, 16844052 };

    private styleable() {
    }
  }
}
