/*
 * Holds app resource ids as static int fields, grouped by resource kind, plus styleable tables for
 * reading view attributes. Each styleable table is an int array of attribute ids with int fields
 * giving positions in that array, so code reaches an attribute through a named index instead of a
 * literal one. The per-kind classes set each field to the hex number written in its name. AttrIds
 * gives many of the 0x7f attribute ids from the styleable arrays again, this time in hex.
 */
package app.res;

public final class ResourceIds {
    /**
     * The constructor is private, and every nested class and field is static, so members are
     * reached through the class name only.
     */
    private ResourceIds() {
    }

    // Each index field is named after its array and the attribute id found at that index.
    public static final class StyleableIds {
        private StyleableIds() {
        }

        /**
         * This table has a single entry. 16842948 is 0x010100c4, the hex in its index field's
         * name, and the same id is the first entry of styleableViewAttrs.
         */
        public static int[] styleableTitleAttrs = new int[]{16842948};

        public static int styleableTitle_010100c4 = 0;

        /**
         * Entries are in ascending numeric order, with framework ids (0x0101...) before app ids
         * (0x7f...). Each index field below gives the position of the id in its name. For example,
         * 2130968933 is 0x7f040165, the fourth entry, so styleableView_7f040165 is 3. Inserting or
         * removing an id shifts every later position, so the index fields must be renumbered in
         * the same change.
         */
        public static int[] styleableViewAttrs = new int[]{16842948, 16842987, 16842993, 2130968933, 2130968934,
                2130968935, 2130968936, 2130968937, 2130969058, 2130969277, 2130969320, 2130969326};

        /**
         * These fields are public static but not final, so they are not compile-time constants and
         * cannot be used as switch case labels. Compare them in if chains instead.
         */
        public static int styleableView_010100c4 = 0;
        public static int styleableView_010100eb = 1;
        public static int styleableView_010100f1 = 2;
        /**
         * Positions 3 to 7 hold the consecutive ids 0x7f040165 to 0x7f040169, which AttrIds names
         * attrColorAccent through attrPadding.
         */
        public static int styleableView_7f040165 = 3;
        public static int styleableView_7f040166 = 4;
        public static int styleableView_7f040167 = 5;
        public static int styleableView_7f040168 = 6;
        public static int styleableView_7f040169 = 7;
        public static int styleableView_7f0401e2 = 8;
        public static int styleableView_7f0402bd = 9;
        public static int styleableView_7f0402e8 = 10;
        public static int styleableView_7f0402ee = 11;

        /**
         * Five framework ids are followed by five app ids, all ascending. For example, 2130968959
         * is 0x7f04017f at position 5, which matches styleableShape_7f04017f.
         */
        public static int[] styleableShapeAttrs = new int[]{16844082, 16844083, 16844095, 16844143, 16844144,
                2130968959, 2130968968, 2130968969, 2130968970, 2130969479};

        public static int styleableShape_01010532 = 0;
        public static int styleableShape_01010533 = 1;
        public static int styleableShape_0101053f = 2;
        public static int styleableShape_0101056f = 3;
        public static int styleableShape_01010570 = 4;
        /**
         * The ids 0x7f04017f, 0x7f040188, 0x7f040189 and 0x7f04018a are attrLabel, attrTitle,
         * attrValue and attrMargin in AttrIds. The last entry, 0x7f040387, is attrSpacing.
         */
        public static int styleableShape_7f04017f = 5;
        public static int styleableShape_7f040188 = 6;
        public static int styleableShape_7f040189 = 7;
        public static int styleableShape_7f04018a = 8;
        public static int styleableShape_7f040387 = 9;

        /**
         * This table holds seven consecutive ids, 2130968961 to 2130968967 (0x7f040181 to
         * 0x7f040187), so each position equals the id minus 2130968961. For example, 2130968964
         * sits at position 3.
         */
        public static int[] styleableIconAttrs = new int[]{2130968961, 2130968962, 2130968963, 2130968964,
                2130968965, 2130968966, 2130968967};

        public static int styleableIcon_7f040181 = 0;
        public static int styleableIcon_7f040182 = 1;
        public static int styleableIcon_7f040183 = 2;
        public static int styleableIcon_7f040184 = 3;
        public static int styleableIcon_7f040185 = 4;
        public static int styleableIcon_7f040186 = 5;
        public static int styleableIcon_7f040187 = 6;

        /**
         * 16843173 (0x010101a5) at position 0 is also the first entry of styleableTintAttrs, so
         * one id can sit in several tables, each with its own index field. Position 3, 2130968619,
         * is 0x7f04002b, which AttrIds names attrTheme.
         */
        public static int[] styleableColorAttrs = new int[]{16843173, 16843551, 16844359, 2130968619, 2130969046};

        public static int styleableColor_010101a5 = 0;
        public static int styleableColor_0101031f = 1;
        public static int styleableColor_01010647 = 2;
        public static int styleableColor_7f04002b = 3;
        public static int styleableColor_7f0401d6 = 4;

        /**
         * All twelve entries are framework ids, ascending. For example, 16843265 is 0x01010201 at
         * position 6.
         */
        public static int[] styleableTextAttrs = new int[]{16843165, 16843166, 16843169, 16843170, 16843171,
                16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

        public static int styleableText_0101019d = 0;
        public static int styleableText_0101019e = 1;
        public static int styleableText_010101a1 = 2;
        public static int styleableText_010101a2 = 3;
        public static int styleableText_010101a3 = 4;
        public static int styleableText_010101a4 = 5;
        public static int styleableText_01010201 = 6;
        public static int styleableText_0101020b = 7;
        public static int styleableText_01010510 = 8;
        public static int styleableText_01010511 = 9;
        public static int styleableText_01010512 = 10;
        public static int styleableText_01010513 = 11;

        /**
         * 16843173 is shared with styleableColorAttrs at the same position 0. 16844052 is
         * 0x01010514.
         */
        public static int[] styleableTintAttrs = new int[]{16843173, 16844052};

        public static int styleableTint_010101a5 = 0;
        public static int styleableTint_01010514 = 1;
    }

    public static final class StyleIds {
        private StyleIds() {
        }

        /**
         * Each value equals the hex in its field's name. Within a class the byte after 0x7f is
         * shared (0x12 here), following Android's packing of package, type and entry into one int,
         * so a value's type byte shows which class it belongs in.
         */
        public static int style_7f120170 = 0x7f120170;
        public static int style_7f120171 = 0x7f120171;
        public static int style_7f120173 = 0x7f120173;
        public static int style_7f120176 = 0x7f120176;
        public static int style_7f120178 = 0x7f120178;
        public static int style_7f120266 = 0x7f120266;
        public static int style_7f120267 = 0x7f120267;

    }

    public static final class RawIds {
        private RawIds() {
        }

        public static int raw_7f11028e = 0x7f11028e;
    }

    public final static class DimenIds {
        private DimenIds() {
        }

        public static int dimen_7f0c0051 = 0x7f0c0051;
        public static int dimen_7f0c00f6 = 0x7f0c00f6;
        public static int dimen_7f0c00f7 = 0x7f0c00f7;
        public static int dimen_7f0c00fe = 0x7f0c00fe;
        public static int dimen_7f0c00ff = 0x7f0c00ff;
        public static int dimen_7f0c0103 = 0x7f0c0103;
        public static int dimen_7f0c0104 = 0x7f0c0104;
    }

    public static final class ColorIds {
        private ColorIds() {
        }

        public static int color_7f0a0017 = 0x7f0a0017;
    }

    public static final class StringIds {
        private StringIds() {
        }

        /**
         * These fields are not in numeric order; for example, 0x7f090307 follows 0x7f09000f.
         * Unlike in the styleable arrays, declaration order here has no effect, so a new id can go
         * anywhere as long as its value matches its name.
         */
        public static int string_7f09000f = 0x7f09000f;
        public static int string_7f090307 = 0x7f090307;
        public static int string_7f090010 = 0x7f090010;
        public static int string_7f090308 = 0x7f090308;
        public static int string_7f090029 = 0x7f090029;
        public static int string_7f09002a = 0x7f09002a;
        public static int string_7f09002b = 0x7f09002b;
        public static int string_7f09002c = 0x7f09002c;
        public static int string_7f09002d = 0x7f09002d;
        public static int string_7f09002e = 0x7f09002e;
        public static int string_7f09002f = 0x7f09002f;
        public static int string_7f090039 = 0x7f090039;
        public static int string_7f09003b = 0x7f09003b;
        public static int string_7f09003c = 0x7f09003c;
        public static int string_7f090045 = 0x7f090045;
        public static int string_7f090046 = 0x7f090046;
        public static int string_7f09007b = 0x7f09007b;
        public static int string_7f0900cb = 0x7f0900cb;
        public static int string_7f09015d = 0x7f09015d;
        public static int string_7f09019c = 0x7f09019c;
        public static int string_7f0901f1 = 0x7f0901f1;
        public static int string_7f090219 = 0x7f090219;
        public static int string_7f09021f = 0x7f09021f;
        public static int string_7f090245 = 0x7f090245;
        public static int string_7f09024a = 0x7f09024a;
        public static int string_7f09024b = 0x7f09024b;
        public static int string_7f090289 = 0x7f090289;
        public static int string_7f09028a = 0x7f09028a;
        public static int string_7f090302 = 0x7f090302;
        public static int string_7f090306 = 0x7f090306;
        public static int string_7f090011 = 0x7f090011;
        public static int string_7f090380 = 0x7f090380;
        public static int string_7f090012 = 0x7f090012;
        public static int string_7f090382 = 0x7f090382;
        public static int string_7f090013 = 0x7f090013;
        public static int string_7f090401 = 0x7f090401;
        public static int string_7f090014 = 0x7f090014;
        public static int string_7f090402 = 0x7f090402;
        public static int string_7f090015 = 0x7f090015;
        public static int string_7f090403 = 0x7f090403;
        public static int string_7f090016 = 0x7f090016;
        public static int string_7f090404 = 0x7f090404;
        public static int string_7f090017 = 0x7f090017;
        public static int string_7f090408 = 0x7f090408;
        public static int string_7f090018 = 0x7f090018;
        public static int string_7f09040a = 0x7f09040a;
        public static int string_7f090019 = 0x7f090019;
        public static int string_7f09040b = 0x7f09040b;
        public static int string_7f09001a = 0x7f09001a;
        public static int string_7f09040c = 0x7f09040c;
        public static int string_7f09001b = 0x7f09001b;
        public static int string_7f090416 = 0x7f090416;
        public static int string_7f09001c = 0x7f09001c;
        public static int string_7f090417 = 0x7f090417;
        public static int string_7f09001d = 0x7f09001d;
        public static int string_7f090489 = 0x7f090489;
        public static int string_7f09001e = 0x7f09001e;
        public static int string_7f09048d = 0x7f09048d;
        public static int string_7f09001f = 0x7f09001f;
        public static int string_7f090020 = 0x7f090020;
        public static int string_7f090021 = 0x7f090021;
        public static int string_7f090022 = 0x7f090022;
        public static int string_7f090023 = 0x7f090023;
        public static int string_7f090024 = 0x7f090024;
        public static int string_7f090025 = 0x7f090025;
        public static int string_7f090026 = 0x7f090026;
        public static int string_7f090027 = 0x7f090027;
        public static int string_7f090028 = 0x7f090028;
    }

    public static final class LayoutIds {
        private LayoutIds() {
        }

        /**
         * The type byte is 0x07. As with strings, declaration order is not numeric (0x7f0701d1
         * follows 0x7f07005b) and has no effect.
         */
        public static int layout_7f07005a = 0x7f07005a;
        public static int layout_7f07005b = 0x7f07005b;
        public static int layout_7f0701d1 = 0x7f0701d1;
        public static int layout_7f0701d2 = 0x7f0701d2;
        public static int layout_7f07005c = 0x7f07005c;
        public static int layout_7f07005d = 0x7f07005d;
        public static int layout_7f07005e = 0x7f07005e;
        public static int layout_7f07005f = 0x7f07005f;
        public static int layout_7f070060 = 0x7f070060;
        public static int layout_7f0700b2 = 0x7f0700b2;
        public static int layout_7f0700b3 = 0x7f0700b3;
        public static int layout_7f0700b4 = 0x7f0700b4;
        public static int layout_7f0700c9 = 0x7f0700c9;
        public static int layout_7f0700ca = 0x7f0700ca;
        public static int layout_7f0700cb = 0x7f0700cb;
        public static int layout_7f0701c4 = 0x7f0701c4;
        public static int layout_7f0701c5 = 0x7f0701c5;
        public static int layout_7f0701c6 = 0x7f0701c6;
        public static int layout_7f0701c7 = 0x7f0701c7;
        public static int layout_7f0701c8 = 0x7f0701c8;
        public static int layout_7f0701c9 = 0x7f0701c9;
        public static int layout_7f0701ca = 0x7f0701ca;
        public static int layout_7f0701cb = 0x7f0701cb;
        public static int layout_7f0701cc = 0x7f0701cc;
        public static int layout_7f0701cd = 0x7f0701cd;
        public static int layout_7f0701ce = 0x7f0701ce;
        public static int layout_7f0701cf = 0x7f0701cf;
        public static int layout_7f0701d0 = 0x7f0701d0;

    }

    public static final class DrawableIds {
        private DrawableIds() {
        }

        public static int drawable_7f08026f = 0x7f08026f;
        public static int drawable_7f080270 = 0x7f080270;
        public static int drawable_7f080271 = 0x7f080271;
        public static int drawable_7f080272 = 0x7f080272;
        public static int drawable_7f080273 = 0x7f080273;
        public static int drawable_7f080274 = 0x7f080274;
        public static int drawable_7f080275 = 0x7f080275;
        public static int drawable_7f080276 = 0x7f080276;
        public static int drawable_7f080278 = 0x7f080278;
        public static int drawable_7f080279 = 0x7f080279;
        public static int drawable_7f08027a = 0x7f08027a;
        public static int drawable_7f08027b = 0x7f08027b;
    }

    public static final class BoolIds {
        private BoolIds() {
        }

        /**
         * The type byte is 0x06. Like every class here, this holds only ids and not the resource
         * values.
         */
        public static int bool_7f0600cf = 0x7f0600cf;
        public static int bool_7f0600d0 = 0x7f0600d0;
        public static int bool_7f0600e0 = 0x7f0600e0;
        public static int bool_7f0600e2 = 0x7f0600e2;
    }

    public static final class AttrIds {
        private AttrIds() {
        }

        /**
         * These are hex forms of attribute ids that also appear in decimal in the styleable
         * arrays; for example, attrTheme 0x7f04002b is 2130968619 at styleableColorAttrs[3]. To
         * find an attribute's index, look for the styleable field whose name ends in the same hex
         * digits, such as styleableColor_7f04002b.
         */
        public static int attrTheme = 0x7f04002b;
        public static int attrColorAccent = 0x7f040165;
        public static int attrColorPrimary = 0x7f040166;
        public static int attrHeight = 0x7f040167;
        public static int attrWidth = 0x7f040168;
        public static int attrPadding = 0x7f040169;
        public static int attrLabel = 0x7f04017f;
        public static int attrIcon = 0x7f040181;
        public static int attrShape = 0x7f040182;
        public static int attrSize = 0x7f040183;
        public static int attrStyle = 0x7f040184;
        public static int attrText = 0x7f040185;
        public static int attrTint = 0x7f040186;
        public static int attrTitle = 0x7f040188;
        public static int attrValue = 0x7f040189;
        public static int attrMargin = 0x7f04018a;
        public static int attrElevation = 0x7f0401e2;
        /**
         * 0x7f0402b8 appears in none of the styleable arrays here, so it has no index field to
         * pair with.
         */
        public static int attrGravity = 0x7f0402b8;
        public static int attrRadius = 0x7f0402bd;
        public static int attrAlpha = 0x7f0402e8;
        public static int attrOrientation = 0x7f0402ee;
        public static int attrSpacing = 0x7f040387;
    }
}
