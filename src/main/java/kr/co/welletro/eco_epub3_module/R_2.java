/*
 * Groups integer identifiers into nested holder classes, one for each kind of resource:
 * animations, arrays, colors, dimensions, drawables, view ids, layouts, menus, mipmaps, strings,
 * styles and styleables. A caller reads a value by naming the outer class and a nested class, as
 * in R_2.layout.item_toc_item, and passes it wherever an int identifier is expected. There are no
 * methods and no per-instance state. The only shared state is the static fields, and they are not
 * final, so any code that assigns one changes what every later reader sees. Each nested class uses
 * its own fixed prefix in the upper half of its values, so no two fields anywhere here hold the
 * same number.
 */
package kr.co.welletro.eco_epub3_module;

/**
 * The class is final and has a private constructor, so it can be neither subclassed nor
 * instantiated. It serves only as a namespace for the nested classes below.
 */
public final class R_2 {
    /**
     * This is the only constructor, and making it private keeps the compiler from adding a default
     * public one, so new R_2() fails to compile outside this class; every nested class below
     * repeats the same pattern.
     */
    private R_2() {}
    /**
     * Animation identifiers share the prefix 0x7F01. The two from_ values are adjacent in the low
     * half (0x1E, 0x1F), and so are the two to_ values (0x3C, 0x3D).
     */
    public static final class anim {
        private anim() {}
        /**
         * These fields are static but not final, so they are not compile-time constants. None of
         * them can appear as a case label in a switch, and a caller reads R_2.anim.from_left from
         * the field at run time rather than having the number inlined.
         */
        public static int from_left = 0x7F01001E;
        public static int from_right = 0x7F01001F;
        public static int to_left = 0x7F01003C;
        public static int to_right = 0x7F01003D;
    }
    /**
     * Array identifiers under prefix 0x7F03 are numbered from 0x0000 to 0x0003 without gaps, in
     * the listed order.
     */
    public static final class array {
        private array() {}
        public static int annot_line_colors = 0x7F030000;
        public static int font_family = 0x7F030001;
        public static int font_size = 0x7F030002;
        /**
         * The id class also has a field called viewer_theme, holding 0x7F0904E3, which is a
         * different number from this one. The nested class name must therefore always be written
         * out, and statically importing the members of both classes makes a bare viewer_theme
         * ambiguous.
         */
        public static int viewer_theme = 0x7F030003;
    }
    /**
     * Color identifiers use the prefix 0x7F06. Here, as in every nested class in this file, values
     * rise in the listed order; for example bar is 0x7F060021 and black_overlay follows at
     * 0x7F060023.
     */
    public static final class color {
        private color() {}
        public static int bar = 0x7F060021;
        public static int black_overlay = 0x7F060023;
        public static int blue_theme = 0x7F060024;
        public static int blue_theme_background = 0x7F060025;
        public static int canvas = 0x7F060030;
        public static int color_black = 0x7F060037;
        public static int color_white = 0x7F060038;
        public static int info = 0x7F060076;
        public static int list_bg_1 = 0x7F060077;
        public static int list_bg_2 = 0x7F060078;
        public static int name = 0x7F0600CE;
        public static int text = 0x7F0600ED;
        public static int titlebar_background_end = 0x7F0600EE;
        public static int titlebar_background_start = 0x7F0600EF;
    }
    /**
     * Dimension identifiers use the prefix 0x7F07 and come in several runs separated by gaps, such
     * as 0x53 to 0x55 and 0xBE to 0xC3 in the low half.
     */
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin = 0x7F070052;
        public static int activity_vertical_margin = 0x7F070053;
        public static int btn_bookmark_size = 0x7F070055;
        public static int highlight_button_padding = 0x7F0700B8;
        public static int highlight_button_size = 0x7F0700B9;
        public static int highlight_button_small_padding = 0x7F0700BA;
        public static int highlight_layout_inner_margin = 0x7F0700BB;
        public static int highlight_layout_inner_padding = 0x7F0700BC;
        public static int highlight_layout_margin_top = 0x7F0700BD;
        public static int highlight_layout_padding = 0x7F0700BE;
        public static int image_bookmark_size = 0x7F0700C3;
        public static int item_book_list_author_max_height = 0x7F0700C4;
        public static int item_book_list_cover_width = 0x7F0700C5;
        public static int item_book_list_height = 0x7F0700C6;
        public static int item_book_list_text_padding = 0x7F0700C7;
        public static int item_book_list_title_max_height = 0x7F0700C8;
        public static int listview_divider_height = 0x7F0700E3;
        /**
         * setting_fintfamily_width and setting_fontsize_width take consecutive values, 0x1D8 and
         * 0x1D9. Callers refer to these fields by name, so renaming one breaks every reference at
         * compile time.
         */
        public static int setting_fintfamily_width = 0x7F0701D8;
        public static int setting_fontsize_width = 0x7F0701D9;
        public static int setting_item_image_size = 0x7F0701DA;
        public static int setting_item_margin = 0x7F0701DB;
        public static int setting_item_margin_large = 0x7F0701DC;
        public static int setting_item_padding = 0x7F0701DD;
        public static int setting_item_padding_large = 0x7F0701DE;
        public static int setting_item_size = 0x7F0701DF;
        public static int setting_item_title_font_size = 0x7F0701E0;
        public static int setting_item_title_width = 0x7F0701E1;
        public static int setting_layout_height = 0x7F0701E2;
        public static int setting_layout_padding = 0x7F0701E3;
        public static int setting_layout_size = 0x7F0701E4;
        public static int setting_layout_width = 0x7F0701E5;
        public static int text_chapter_padding = 0x7F0701F3;
        public static int topbar_height = 0x7F0701FD;
        public static int topbar_item_height = 0x7F0701FE;
        public static int topbar_item_weight = 0x7F0701FF;
        public static int view_pagebar_height = 0x7F070202;
        public static int view_pagebar_padding = 0x7F070203;
        public static int viewer_pager_width = 0x7F070204;
    }
    /**
     * Drawable identifiers use the prefix 0x7F08, and with 143 entries this is the largest nested
     * class here.
     */
    public static final class drawable {
        private drawable() {}
        public static int bookcover_default = 0x7F080079;

        public static int brightness_blue = 0x7F0800A9;

        /**
         * Many images come in pairs where the second name adds _on, and the values in a pair are
         * close but not always adjacent. btn_back is 0x7F0800B3 and btn_back_on is 0x7F0800B6,
         * while btn_bookmark 0x7F0800B8 and btn_bookmark_on 0x7F0800B9 differ by one. Code must
         * therefore look up each member of a pair by name rather than add an offset.
         */
        public static int btn_back = 0x7F0800B3;
        public static int btn_back_on = 0x7F0800B6;
        public static int btn_bookmark = 0x7F0800B8;
        public static int btn_bookmark_on = 0x7F0800B9;
        public static int btn_brightness = 0x7F0800BA;
        public static int btn_brightness_on = 0x7F0800BB;
        public static int btn_cancelline = 0x7F0800BD;
        public static int btn_cancelline_on = 0x7F0800BE;
        public static int btn_draw = 0x7F08010A;
        public static int btn_draw_free01 = 0x7F08010B;
        public static int btn_draw_free01_on = 0x7F08010C;
        public static int btn_draw_on = 0x7F08010D;
        /**
         * Order follows the text of the names, and '0' sorts before '_'. So btn_edit at 0x113 is
         * followed by btn_edit02 at 0x114 and btn_edit02_on at 0x115, and only then by btn_edit_on
         * at 0x116.
         */
        public static int btn_edit = 0x7F080113;
        public static int btn_edit02 = 0x7F080114;
        public static int btn_edit02_on = 0x7F080115;
        public static int btn_edit_on = 0x7F080116;
        public static int btn_eraser = 0x7F080118;
        public static int btn_eraser_on = 0x7F080119;
        public static int btn_find_next = 0x7F080121;
        public static int btn_find_next_on = 0x7F080122;
        public static int btn_find_prev = 0x7F080123;
        public static int btn_find_prev_on = 0x7F080124;
        public static int btn_highlight = 0x7F080129;
        public static int btn_highlight_on = 0x7F08012A;
        public static int btn_lock = 0x7F08013B;
        public static int btn_memo = 0x7F08014B;
        public static int btn_memo_on = 0x7F08014C;
        public static int btn_rotate = 0x7F08016C;
        public static int btn_rotate_lock = 0x7F08016D;
        public static int btn_rotate_lock_on = 0x7F08016E;
        public static int btn_rotate_on = 0x7F08016F;
        /**
         * The btn_s_ entries form a second set beside btn_rotate and btn_view01 to btn_view04,
         * each again with an _on partner. They sit between 0x172 and 0x17E, and 0x176 is skipped
         * between the rotate and view groups.
         */
        public static int btn_s_rotate = 0x7F080172;
        public static int btn_s_rotate_lock = 0x7F080173;
        public static int btn_s_rotate_lock_on = 0x7F080174;
        public static int btn_s_rotate_on = 0x7F080175;
        public static int btn_s_view01 = 0x7F080177;
        public static int btn_s_view01_on = 0x7F080178;
        public static int btn_s_view02 = 0x7F080179;
        public static int btn_s_view02_on = 0x7F08017A;
        public static int btn_s_view03 = 0x7F08017B;
        public static int btn_s_view03_on = 0x7F08017C;
        public static int btn_s_view04 = 0x7F08017D;
        public static int btn_s_view04_on = 0x7F08017E;
        public static int btn_search = 0x7F080186;
        public static int btn_search_on = 0x7F080188;
        public static int btn_underline = 0x7F0801A0;
        public static int btn_underline_on = 0x7F0801A1;
        public static int btn_view01 = 0x7F0801A3;
        public static int btn_view01_on = 0x7F0801A4;
        public static int btn_view02 = 0x7F0801A5;
        public static int btn_view02_on = 0x7F0801A6;
        public static int btn_view03 = 0x7F0801A7;
        public static int btn_view03_on = 0x7F0801A8;
        public static int btn_view04 = 0x7F0801A9;
        public static int btn_view04_on = 0x7F0801AA;
        public static int button_shape = 0x7F0801B2;
        /**
         * cb_checked, cb_disabled and cb_normal take the three consecutive values 0x1B3 to 0x1B5.
         */
        public static int cb_checked = 0x7F0801B3;
        public static int cb_disabled = 0x7F0801B4;
        public static int cb_normal = 0x7F0801B5;
        /**
         * Each highlight colour has an _off and an _on entry on consecutive values, such as 0x1F1
         * and 0x1F2 for blue. highlight_cancel and highlight_save fall between the colours only
         * because of where their names sort.
         */
        public static int highlight_blue_off = 0x7F0801F1;
        public static int highlight_blue_on = 0x7F0801F2;
        public static int highlight_cancel = 0x7F0801F3;
        public static int highlight_green_off = 0x7F0801F4;
        public static int highlight_green_on = 0x7F0801F5;
        public static int highlight_purple_off = 0x7F0801F6;
        public static int highlight_purple_on = 0x7F0801F7;
        public static int highlight_red_off = 0x7F0801F8;
        public static int highlight_red_on = 0x7F0801F9;
        public static int highlight_save = 0x7F0801FA;
        public static int highlight_yellow_off = 0x7F0801FB;
        public static int highlight_yellow_on = 0x7F0801FC;
        public static int ic_custom_note = 0x7F080204;
        /**
         * drawable.ic_launcher (0x7F080206) and mipmap.ic_launcher (0x7F0E0000) share a name but
         * not a value, and a caller gets whichever belongs to the nested class it names.
         */
        public static int ic_launcher = 0x7F080206;
        public static int ic_note = 0x7F08020E;
        /**
         * left_curl and left_curl_1 through left_curl_7 hold eight consecutive values from 0x225
         * to 0x22C, so each entry in the set is the previous one plus one. right_curl through
         * right_curl_7 below follow the same rule from 0x290 to 0x297.
         */
        public static int left_curl = 0x7F080225;
        public static int left_curl_1 = 0x7F080226;
        public static int left_curl_2 = 0x7F080227;
        public static int left_curl_3 = 0x7F080228;
        public static int left_curl_4 = 0x7F080229;
        public static int left_curl_5 = 0x7F08022A;
        public static int left_curl_6 = 0x7F08022B;
        public static int left_curl_7 = 0x7F08022C;
        public static int line_end = 0x7F08022E;
        public static int line_height_blue = 0x7F08022F;
        public static int line_start = 0x7F080230;
        /**
         * The list_ entries pair a _blue and an _on value for each of three names, six consecutive
         * values from 0x231 to 0x236.
         */
        public static int list_highlights_blue = 0x7F080231;
        public static int list_highlights_on = 0x7F080232;
        public static int list_mark_blue = 0x7F080233;
        public static int list_mark_on = 0x7F080234;
        public static int list_mock_blue = 0x7F080235;
        public static int list_mock_on = 0x7F080236;
        public static int menu_effect_light = 0x7F080255;
        public static int menu_list_light = 0x7F080256;
        public static int menu_mark_light_off = 0x7F080257;
        public static int menu_mark_light_on = 0x7F080258;
        public static int menu_search = 0x7F080259;
        public static int page_num = 0x7F08027D;

        public static int right_curl = 0x7F080290;
        public static int right_curl_1 = 0x7F080291;
        public static int right_curl_2 = 0x7F080292;
        public static int right_curl_3 = 0x7F080293;
        public static int right_curl_4 = 0x7F080294;
        public static int right_curl_5 = 0x7F080295;
        public static int right_curl_6 = 0x7F080296;
        public static int right_curl_7 = 0x7F080297;
        public static int roundedbgblack = 0x7F08029A;
        public static int s_menu_bg = 0x7F08029B;
        /**
         * drawable.search (0x7F0802A0) and id.search (0x7F090399) share a name. Passing one where
         * the other is meant still compiles, because both are int, but it hands over an unrelated
         * number.
         */
        public static int search = 0x7F0802A0;

        public static int setting_apply_button = 0x7F0802A5;
        public static int setting_button_down = 0x7F0802A7;
        public static int setting_button_up = 0x7F0802A8;
        public static int setting_spinner = 0x7F0802AC;
        public static int slider = 0x7F0802AE;
        /**
         * The st_btn_ entries fill one unbroken run of twenty-five values, from 0x2B0 to 0x2C8.
         */
        public static int st_btn_back = 0x7F0802B0;
        public static int st_btn_bookmark = 0x7F0802B1;
        public static int st_btn_brightness = 0x7F0802B2;
        public static int st_btn_edit = 0x7F0802B3;
        public static int st_btn_edit_cancelline = 0x7F0802B4;
        public static int st_btn_edit_eraser = 0x7F0802B5;
        public static int st_btn_edit_highlight = 0x7F0802B6;
        public static int st_btn_edit_ink = 0x7F0802B7;
        public static int st_btn_edit_note = 0x7F0802B8;
        public static int st_btn_edit_underline = 0x7F0802B9;
        public static int st_btn_find_next = 0x7F0802BA;
        public static int st_btn_find_prev = 0x7F0802BB;
        public static int st_btn_panel_rotate = 0x7F0802BC;
        public static int st_btn_panel_rotate_lock = 0x7F0802BD;
        public static int st_btn_panel_view_mode_bilateral = 0x7F0802BE;
        public static int st_btn_panel_view_mode_horizontal = 0x7F0802BF;
        public static int st_btn_panel_view_mode_thumbnail = 0x7F0802C0;
        public static int st_btn_panel_view_mode_vertical = 0x7F0802C1;
        public static int st_btn_rotate = 0x7F0802C2;
        public static int st_btn_rotate_lock = 0x7F0802C3;
        public static int st_btn_search = 0x7F0802C4;
        public static int st_btn_view_mode_bilateral = 0x7F0802C5;
        public static int st_btn_view_mode_horizontal = 0x7F0802C6;
        public static int st_btn_view_mode_thumbnail = 0x7F0802C7;
        public static int st_btn_view_mode_vertical = 0x7F0802C8;
        public static int top_bar_bg = 0x7F0802F1;
        public static int viewer_theme_blue = 0x7F0802F7;
        public static int viewer_theme_dark = 0x7F0802F8;
    }
    /**
     * View identifiers use the prefix 0x7F09 and, like the other classes, rise in the listed
     * order.
     */
    public static final class id {
        private id() {}
        /**
         * The four action_ ids are not contiguous: 0x38 and 0x3D are followed by 0x43 and 0x44.
         */
        public static int action_bookmark = 0x7F090038;
        public static int action_list = 0x7F09003D;
        public static int action_search = 0x7F090043;
        public static int action_settings = 0x7F090044;
        public static int background = 0x7F0900C4;
        public static int background_viewer = 0x7F0900C5;
        public static int bookmark_date = 0x7F0900D3;
        public static int bookmark_icon = 0x7F0900D4;
        public static int bookmark_tab = 0x7F0900D5;
        public static int bookmark_text = 0x7F0900D6;
        public static int brightness_bar = 0x7F0900E3;
        /**
         * color_blue through color_yellow take 0x16D to 0x171 consecutively, in the alphabetical
         * order of the colour word.
         */
        public static int color_blue = 0x7F09016D;

        public static int color_green = 0x7F09016E;
        public static int color_purple = 0x7F09016F;
        public static int color_red = 0x7F090170;
        public static int color_yellow = 0x7F090171;
        public static int font_size_down = 0x7F0901EE;
        public static int font_size_up = 0x7F0901EF;
        public static int highlight_date = 0x7F09020E;
        public static int highlight_icon = 0x7F09020F;
        public static int highlight_layout = 0x7F090210;
        public static int highlight_memo = 0x7F090211;
        public static int highlight_tab = 0x7F090212;
        public static int highlight_text = 0x7F090213;
        public static int left_page_curl = 0x7F090281;
        /**
         * page_bar, page_next, page_prev, page_text and pager take 0x31B to 0x31F, in that order.
         */
        public static int page_bar = 0x7F09031B;
        public static int page_next = 0x7F09031C;
        public static int page_prev = 0x7F09031D;
        public static int page_text = 0x7F09031E;
        public static int pager = 0x7F09031F;

        public static int remove_highlight = 0x7F090379;

        public static int right_page_curl = 0x7F090381;
        public static int save_highlight = 0x7F090388;
        public static int search = 0x7F090399;
        public static int search_box = 0x7F0903B2;
        public static int search_container = 0x7F0903B5;
        public static int search_result = 0x7F0903BA;
        public static int search_result_text = 0x7F0903BB;
        /**
         * id.setting_apply is 0x7F0903CE and string.setting_apply is 0x7F110287. The compiler
         * cannot catch a swap between them, because both are plain int values.
         */
        public static int setting_apply = 0x7F0903CE;

        public static int setting_layout = 0x7F0903CF;
        public static int setting_out_layout = 0x7F0903D0;
        public static int tab_icon = 0x7F090400;
        public static int toc_item_icon = 0x7F090499;
        public static int toc_item_tab = 0x7F09049A;
        public static int toc_text = 0x7F09049B;
        public static int view_pagebar = 0x7F0904D6;
        public static int viewer = 0x7F0904DE;
        public static int viewer_font_face = 0x7F0904DF;
        public static int viewer_font_size = 0x7F0904E0;
        public static int viewer_highlight_layout = 0x7F0904E1;
        public static int viewer_setting_layout = 0x7F0904E2;
        /**
         * This is the highest value in the id class. viewer_font_face through viewer_theme take
         * 0x4DF to 0x4E3, right after viewer at 0x4DE.
         */
        public static int viewer_theme = 0x7F0904E3;
    }
    /**
     * Layout identifiers use the prefix 0x7F0C. The eight values are not contiguous: they jump
     * from 0x20 to 0x22, from 0x22 to 0x71 and from 0x78 to 0x143.
     */
    public static final class layout {
        private layout() {}
        public static int activity_epub_content_list = 0x7F0C0020;

        public static int activity_epub_viewer_3module = 0x7F0C0022;

        public static int fragment_pager_item_list = 0x7F0C0071;
        /**
         * The four item_ layouts take consecutive values from 0x75 to 0x78.
         */
        public static int item_bookmark = 0x7F0C0075;
        public static int item_highlight = 0x7F0C0076;
        public static int item_search_result = 0x7F0C0077;
        public static int item_toc_item = 0x7F0C0078;
        public static int tab_list = 0x7F0C0143;
    }
    /**
     * Menu identifiers use the prefix 0x7F0D and are numbered 0x0000 to 0x0002 without gaps.
     */
    public static final class menu {
        private menu() {}
        public static int menu_epub_content_list = 0x7F0D0000;
        public static int menu_epub_viewer = 0x7F0D0001;
        public static int menu_main = 0x7F0D0002;
    }
    /**
     * The single mipmap entry sits at the start of prefix 0x7F0E.
     */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F0E0000;
    }
    /**
     * String identifiers use the prefix 0x7F11. Each field holds an int, so printing one shows a
     * number rather than any text.
     */
    public static final class string {
        private string() {}
        /**
         * action_bookmark_off and action_bookmark_on take the adjacent values 0x1B and 0x1C.
         */
        public static int action_bookmark_off = 0x7F11001B;
        public static int action_bookmark_on = 0x7F11001C;
        public static int action_list = 0x7F11001D;
        public static int action_search = 0x7F11001E;
        public static int action_settings = 0x7F11001F;
        public static int add = 0x7F110021;
        public static int app_name = 0x7F110032;
        public static int author_theme_code = 0x7F110034;
        public static int author_theme_string = 0x7F110035;
        public static int before_exit_viewer = 0x7F110036;
        public static int bookmark = 0x7F110037;
        public static int bottom_menu_thumbnail = 0x7F110038;
        /**
         * Font and theme entries come in _code and _string pairs on consecutive values, such as
         * default_font_code at 0x5C and default_font_string at 0x5D.
         */
        public static int default_font_code = 0x7F11005C;
        public static int default_font_string = 0x7F11005D;
        public static int default_theme_code = 0x7F11005E;
        public static int default_theme_string = 0x7F11005F;
        public static int dialog_confirm_no = 0x7F110063;
        public static int dialog_confirm_remove_highlight = 0x7F110064;
        public static int dialog_confirm_title = 0x7F110065;
        public static int dialog_confirm_yes = 0x7F110066;
        public static int doing_pagination = 0x7F110067;
        public static int dummy_button = 0x7F11006B;
        public static int dummy_content = 0x7F11006C;
        public static int fail_to_open_book = 0x7F110079;
        public static int hello_blank_fragment = 0x7F110082;
        public static int highlight = 0x7F110085;
        public static int highlight_blue = 0x7F110086;
        public static int highlight_green = 0x7F110087;
        public static int highlight_purple = 0x7F110088;
        public static int highlight_red = 0x7F110089;
        public static int highlight_yellow = 0x7F11008A;
        public static int invalid_scheme_call = 0x7F1100A5;
        public static int label_back_button = 0x7F1100B8;
        public static int label_change_button = 0x7F1100BF;
        public static int label_erase_button = 0x7F1100D3;
        public static int label_outline_child_check = 0x7F1100F1;
        public static int label_outline_title = 0x7F1100F2;
        public static int label_save_button = 0x7F110111;
        /**
         * This name breaks the alphabetical sequence around it, but its value 0x153 still lies
         * between those of its listed neighbours (0x111 and 0x163). The rise in values therefore
         * follows the listed order rather than the sorted order of names.
         */
        public static int talsara_url = 0x7F110153;
        public static int maximum_brightness = 0x7F110163;
        public static int maximum_font_size = 0x7F110164;
        public static int minimum_brightness = 0x7F11016D;
        public static int minimum_font_size = 0x7F11016E;
        public static int monospace_font_code = 0x7F11016F;
        public static int monospace_font_string = 0x7F110170;
        public static int night_theme_code = 0x7F110269;
        public static int night_theme_string = 0x7F11026A;
        public static int no_bookmark = 0x7F11026B;
        public static int no_highlight = 0x7F11026C;
        public static int no_toc_item = 0x7F11026D;
        public static int press_back_to_close_viewer = 0x7F11027A;
        public static int remove = 0x7F11027C;
        public static int roboto_font_code = 0x7F11027D;
        public static int roboto_font_string = 0x7F11027E;
        public static int sans_font_code = 0x7F110281;
        public static int sans_font_string = 0x7F110282;
        public static int sdcard_dir_name = 0x7F110283;
        public static int serif_font_code = 0x7F110285;
        public static int serif_font_string = 0x7F110286;
        public static int setting_apply = 0x7F110287;
        public static int setting_bightness = 0x7F110288;
        public static int setting_font = 0x7F110289;
        public static int setting_theme = 0x7F11028A;
        public static int sky_theme_code = 0x7F11028C;
        public static int sky_theme_string = 0x7F11028D;
        public static int text_annot_menu_item_color = 0x7F110292;
        public static int text_annot_menu_item_color_black = 0x7F110293;
        public static int text_annot_menu_item_color_blue = 0x7F110294;
        public static int text_annot_menu_item_color_green = 0x7F110295;
        public static int text_annot_menu_item_color_orange = 0x7F110296;
        public static int text_annot_menu_item_color_purple = 0x7F110297;
        public static int text_annot_menu_item_color_red = 0x7F110298;
        public static int text_annot_menu_item_color_white = 0x7F110299;
        public static int text_annot_menu_item_color_yellow = 0x7F11029A;
        public static int text_annot_menu_item_delete = 0x7F11029B;
        public static int text_annot_menu_item_edit = 0x7F11029C;
        public static int text_annot_menu_item_opacity = 0x7F11029D;
        /**
         * Opacity names sort as text rather than by number, so opacity_10 (0x29E), opacity_100
         * (0x29F) and opacity_25 (0x2A0) come in that order. The width entries below do the same,
         * putting width_11 at 0x2A5 before width_3 at 0x2A6.
         */
        public static int text_annot_menu_item_opacity_10 = 0x7F11029E;
        public static int text_annot_menu_item_opacity_100 = 0x7F11029F;
        public static int text_annot_menu_item_opacity_25 = 0x7F1102A0;
        public static int text_annot_menu_item_opacity_50 = 0x7F1102A1;
        public static int text_annot_menu_item_opacity_75 = 0x7F1102A2;
        public static int text_annot_menu_item_width = 0x7F1102A3;
        public static int text_annot_menu_item_width_1 = 0x7F1102A4;
        public static int text_annot_menu_item_width_11 = 0x7F1102A5;
        public static int text_annot_menu_item_width_3 = 0x7F1102A6;
        public static int text_annot_menu_item_width_5 = 0x7F1102A7;
        public static int text_annot_menu_item_width_7 = 0x7F1102A8;
        public static int text_annot_menu_item_width_9 = 0x7F1102A9;
        public static int text_cancel = 0x7F1102AA;
        public static int text_color = 0x7F1102AB;
        public static int text_fill_color = 0x7F1102AC;
        public static int text_notice = 0x7F1102AD;
        public static int text_ok = 0x7F1102AE;
        public static int text_opacity = 0x7F1102AF;
        public static int text_password = 0x7F1102B0;
        public static int text_rotate_lock = 0x7F1102B1;
        public static int text_rotate_unlock = 0x7F1102B2;
        public static int text_search = 0x7F1102B3;
        public static int text_search_found_fail = 0x7F1102B4;
        public static int text_search_progress = 0x7F1102B5;
        public static int text_squiggly = 0x7F1102B6;
        public static int text_straight = 0x7F1102B7;
        public static int text_url_downloading = 0x7F1102B8;
        public static int text_width = 0x7F1102B9;
        public static int title_activity_epub_viewer = 0x7F1102BB;
        public static int title_activity_list = 0x7F1102BF;
        public static int title_activity_main = 0x7F1102C0;
        public static int title_activity_view = 0x7F1102C3;
        public static int tmp_book_author = 0x7F1102C5;
        public static int tmp_book_title = 0x7F1102C6;
        public static int toast_add_bookmark = 0x7F1102C7;
        public static int toast_cancel_bookmark = 0x7F1102C8;
        public static int toast_load_bookmark = 0x7F1102D5;
        public static int toast_load_toc = 0x7F1102D6;
        public static int toast_no_search_keyword = 0x7F1102D7;
        public static int toast_remove_highlight = 0x7F1102D8;
        public static int toc = 0x7F1102D9;

        /**
         * tree_theme_code (0x2DA) and tree_theme_string (0x2DB) follow toc (0x2D9) directly, and
         * type_keyword (0x2DC) comes next.
         */
        public static int tree_theme_code = 0x7F1102DA;

        public static int tree_theme_string = 0x7F1102DB;

        public static int type_keyword = 0x7F1102DC;
        /**
         * This is the last and highest string value, 0x2F6, reached after a gap from 0x2DC.
         */
        public static int yes24_url = 0x7F1102F6;
    }
    /**
     * Style identifiers use the prefix 0x7F12 and hold eight entries spread from 0x13 to 0x21C.
     */
    public static final class style {
        private style() {}
        public static int AppBaseTheme = 0x7F120013;

        public static int AppTheme = 0x7F120014;
        /**
         * FullscreenActionBarStyle (0xF4) and FullscreenTheme (0xF5) are consecutive, and so are
         * AppBaseTheme (0x13) and AppTheme (0x14).
         */
        public static int FullscreenActionBarStyle = 0x7F1200F4;


        public static int FullscreenTheme = 0x7F1200F5;




        public static int NewDialog = 0x7F120100;


        public static int TopBar = 0x7F120219;

        public static int TopBarItem = 0x7F12021A;
        public static int ViewerTheme = 0x7F12021C;
    }
    /**
     * This is the only nested class that holds an int array rather than int values.
     */
    public static final class styleable {
        private styleable() {}
        /**
         * SettingView has length zero, so a loop over it runs no times and any index into it
         * throws ArrayIndexOutOfBoundsException. The field is not final, so code can also replace
         * the whole array.
         */
        public static int[] SettingView = {  };
    }
}
