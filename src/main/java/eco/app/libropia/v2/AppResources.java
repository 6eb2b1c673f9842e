/*
 * Maps resource names to the int identifiers that an Android app passes to platform lookups. The
 * names are split by kind into 14 static holder classes: animations, attributes, booleans, colors,
 * dimensions, drawables, view ids, integers, layouts, raw files, strings, styles, styleable sets
 * and XML files. A caller reads a field such as AppResources.layout.lib_main and hands it to the
 * matching call, for example setContentView, findViewById, getString or getDrawable, which returns
 * the actual content. Within each holder other than styleable, the values share their upper 16
 * bits, such as 0x7f08 for drawables. The styleable holder pairs attr values with index constants
 * into a TypedArray.
 */
package eco.app.libropia.v2;

/**
 * Holds only the nested tables and declares no fields or methods of its own, so a reference always
 * takes the form AppResources.kind.name, as in AppResources.drawable.btn_back. None of the fields
 * below are final, so javac does not treat them as compile-time constants. They cannot be case
 * labels in a switch, and code that branches on a view id has to use if/else comparisons instead.
 * Each read yields the current static value at run time rather than an inlined copy.
 */
public final class AppResources {

    /**
     * The private constructor keeps the outer class from being instantiated. The same pattern
     * repeats in all 14 nested holders, because every field is static and an instance would carry
     * no state.
     */
    private AppResources() {}

    /**
     * Animation resources; an id here is what AnimationUtils.loadAnimation or
     * overridePendingTransition takes. The values in this holder all begin with 0x7f01.
     */
    public static final class anim {
        /**
         * Converting to decimal helps when an id shows up in a log or debugger as a plain int.
         * 0x7f01001c is 0x7f000000 (2130706432) plus 0x10000 (65536) plus 0x1c (28), which gives
         * 2130771996.
         */
        public static int disappear=0x7f01001c;
        /**
         * The six grow_from entries take the consecutive values 0x7f010020 to 0x7f010025. The six
         * shrink_from entries further down take 0x7f01002e to 0x7f010033, with the same direction
         * suffixes in the same order. So in each of the six pairs, grow_from_X and shrink_from_X
         * differ by 0xe. Code should still name the field rather than add that offset, since
         * nothing here enforces the spacing.
         */
        public static int grow_from_bottom=0x7f010020;
        public static int grow_from_bottomleft_to_topright=0x7f010021;
        public static int grow_from_bottomright_to_topleft=0x7f010022;
        public static int grow_from_top=0x7f010023;
        public static int grow_from_topleft_to_bottomright=0x7f010024;
        public static int grow_from_topright_to_bottomleft=0x7f010025;
        /**
         * page, pump_bottom, pump_top, rotate_to_down and rotate_to_up (0x7f010029 to 0x7f01002d)
         * sit between the grow and shrink groups. This is because the values follow the
         * alphabetical order of the names, and p and r fall between g and s.
         */
        public static int page=0x7f010029;
        public static int pump_bottom=0x7f01002a;
        public static int pump_top=0x7f01002b;
        public static int rotate_to_down=0x7f01002c;
        public static int rotate_to_up=0x7f01002d;
        public static int shrink_from_bottom=0x7f01002e;
        public static int shrink_from_bottomleft_to_topright=0x7f01002f;
        public static int shrink_from_bottomright_to_topleft=0x7f010030;
        public static int shrink_from_top=0x7f010031;
        public static int shrink_from_topleft_to_bottomright=0x7f010032;
        public static int shrink_from_topright_to_bottomleft=0x7f010033;
        /**
         * The eight slide_ entries run consecutively from 0x7f010034 to 0x7f01003b. Within the lp
         * pair and within the rp pair, left_to_right and right_to_left are adjacent values,
         * 0x37/0x38 and 0x3a/0x3b in the low byte.
         */
        public static int slide_ar_map_in_down=0x7f010034;
        public static int slide_ar_map_out_up=0x7f010035;
        public static int slide_in_up=0x7f010036;
        public static int slide_lp_left_to_right=0x7f010037;
        public static int slide_lp_right_to_left=0x7f010038;
        public static int slide_out_down=0x7f010039;
        public static int slide_rp_left_to_right=0x7f01003a;
        public static int slide_rp_right_to_left=0x7f01003b;

        private anim() {}
    }

    /**
     * Custom attribute ids, referenced chiefly by the styleable arrays at the bottom of this
     * class. A value here that appears in one of those arrays must equal the array element.
     * Otherwise a TypedArray read at the matching index would not see the attribute set in XML and
     * would return the caller's default.
     */
    public static final class attr {
        /**
         * Its name starts with an upper-case letter, which sorts before lower-case in the
         * character order this holder follows, so it takes the first slot, 0x7f040000. The same
         * value is the single element of styleable.ViewPagerIndicator, read there at index 0.
         */
        public static int UnderlinePageIndicatorStyle=0x7f040000;
        /**
         * 0x7f0400bc is element 0 of styleable.SlidingLayer, matching
         * SlidingLayer_closeOnTapEnabled=0. The other SlidingLayer attributes here are
         * offsetWidth, openOnTapEnabled, shadowDrawable, shadowWidth and stickTo. They fill
         * indices 1 to 5 in the same rising order of value.
         */
        public static int closeOnTapEnabled=0x7f0400bc;
        /**
         * fadeDelay, fadeLength and fades are consecutive (0x162, 0x163 and 0x164 in the low
         * bits). They occupy indices 1, 2 and 3 of styleable.PageIndicator, after the 0x010100d4
         * entry at index 0.
         */
        public static int fadeDelay=0x7f040162;
        public static int fadeLength=0x7f040163;
        public static int fades=0x7f040164;
        public static int offsetWidth=0x7f040280;
        public static int openOnTapEnabled=0x7f040287;
        /**
         * This value is the lone element of styleable.Theme, so a TypedArray built from that array
         * reads it at index 0 (Theme_selectableItemBackground).
         */
        public static int selectableItemBackground=0x7f0402ca;
        /**
         * selectedColor, 0x7f0402cc, is the largest entry in styleable.PageIndicator and so sits
         * last, at index 4. Inserting an attribute with a smaller value into that array would push
         * this index to 5.
         */
        public static int selectedColor=0x7f0402cc;
        /**
         * shadowDrawable and shadowWidth are consecutive (0x7f0402cf and 0x7f0402d0). They sit at
         * indices 3 and 4 of styleable.SlidingLayer, between openOnTapEnabled and stickTo.
         */
        public static int shadowDrawable=0x7f0402cf;
        public static int shadowWidth=0x7f0402d0;
        /**
         * stickTo, 0x7f0402fe, is the largest SlidingLayer attribute and therefore its last
         * element, at index 5.
         */
        public static int stickTo=0x7f0402fe;

        private attr() {}
    }

    /**
     * Boolean resources, read with Resources.getBoolean. The lone entry shares the indicator_
     * prefix with integer.indicator_fade_delay, integer.indicator_fade_length and
     * color.indicator_selected_color.
     */
    public static final class bool {
        public static int indicator_fades=0x7f050002;

        private bool() {}
    }

    /**
     * Color resources. A field here is an identifier, not an ARGB value, and must be resolved with
     * ContextCompat.getColor or Resources.getColor before use. Passing the raw id to a method that
     * expects a color, such as setBackgroundColor, would treat 0x7f060022 itself as the color:
     * alpha 0x7f and RGB 0x060022.
     */
    public static final class color {
        public static int black=0x7f060022;
        /**
         * Names are matched exactly by Resources.getIdentifier. A lookup of colorloadingbackground
         * in lower case would not find this entry, and getIdentifier returns 0 for a name it does
         * not find.
         */
        public static int colorLoadingBackground=0x7f060036;
        public static int gray=0x7f060072;
        public static int indicator_selected_color=0x7f060075;
        public static int possible_result_points=0x7f0600d2;
        public static int result_image_border=0x7f0600dc;
        /**
         * result_image_border, result_points and result_view take the consecutive values
         * 0x7f0600dc to 0x7f0600de. The viewfinder_ entries follow at 0x7f0600f3 to 0x7f0600f5,
         * after transparent, because the order is alphabetical rather than by screen.
         */
        public static int result_points=0x7f0600dd;
        public static int result_view=0x7f0600de;
        public static int transparent=0x7f0600f2;
        public static int viewfinder_frame=0x7f0600f3;
        public static int viewfinder_laser=0x7f0600f4;
        public static int viewfinder_mask=0x7f0600f5;

        private color() {}
    }

    /**
     * Dimension resources, all under 0x7f07. Resources.getDimension returns a float in pixels for
     * the current density. getDimensionPixelSize rounds it to an int, and getDimensionPixelOffset
     * truncates it, so the choice of call can change the final pixel count by one.
     */
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f070052;
        /**
         * The font-size entries are ordered as strings, not numbers. default_font_size_10 through
         * _25 come first (0x7f070063 to 0x7f070072), and _3 through _9 follow (0x7f070073 to
         * 0x7f070079), because the character 1 or 2 sorts before 3. Code that wants size n must
         * name the field or look it up by its full name.
         */
        public static int default_font_size_10=0x7f070063;
        public static int default_font_size_11=0x7f070064;
        public static int default_font_size_12=0x7f070065;
        public static int default_font_size_13=0x7f070066;
        public static int default_font_size_14=0x7f070067;
        public static int default_font_size_15=0x7f070068;
        public static int default_font_size_16=0x7f070069;
        public static int default_font_size_17=0x7f07006a;
        public static int default_font_size_18=0x7f07006b;
        public static int default_font_size_19=0x7f07006c;
        public static int default_font_size_20=0x7f07006d;
        public static int default_font_size_21=0x7f07006e;
        public static int default_font_size_22=0x7f07006f;
        public static int default_font_size_23=0x7f070070;
        public static int default_font_size_24=0x7f070071;
        public static int default_font_size_25=0x7f070072;
        /**
         * default_font_size_3 directly follows default_font_size_25 in value (0x7f070072, then
         * 0x7f070073). Adding 7 to it gives 0x7f07007a, which is no field in this holder. Stepping
         * from size 9 to size 10 by arithmetic therefore fails, since size 10 is 0x7f070063.
         */
        public static int default_font_size_3=0x7f070073;
        public static int default_font_size_4=0x7f070074;
        public static int default_font_size_5=0x7f070075;
        public static int default_font_size_6=0x7f070076;
        public static int default_font_size_7=0x7f070077;
        public static int default_font_size_8=0x7f070078;
        public static int default_font_size_9=0x7f070079;
        /**
         * From here down, the entries cluster by prefix (ebook_, lib_, mylib_, new_book_, search_,
         * setting_, tab_, title_, user_comment_) only because their names sort that way. The
         * values keep rising down the list, but two neighbouring fields need not differ by one.
         */
        public static int ebook_book_detail_info_height=0x7f0700ac;
        public static int ebook_book_detail_text_author_max_width=0x7f0700ad;
        public static int ebook_book_detail_text_comcode_max_width=0x7f0700ae;
        public static int ebook_main_list_image_height=0x7f0700af;
        public static int ebook_main_list_image_width=0x7f0700b0;
        public static int ebook_main_shelf_height=0x7f0700b1;
        /**
         * The fourteen lib_book_detail_ and lib_book_list_ entries are consecutive, from
         * 0x7f0700cc to 0x7f0700d9. A width and a height for the same image are separate
         * resources, so changing one leaves the other as it was.
         */
        public static int lib_book_detail_button_height=0x7f0700cc;
        public static int lib_book_detail_button_padding_bottom=0x7f0700cd;
        public static int lib_book_detail_button_padding_top=0x7f0700ce;
        public static int lib_book_detail_image_width=0x7f0700cf;
        public static int lib_book_detail_info_height=0x7f0700d0;
        public static int lib_book_detail_info_title_width=0x7f0700d1;
        public static int lib_book_detail_nfc_info_height=0x7f0700d2;
        public static int lib_book_detail_padding_horizontal=0x7f0700d3;
        public static int lib_book_detail_sns_height=0x7f0700d4;
        public static int lib_book_detail_sns_padding_vertical=0x7f0700d5;
        public static int lib_book_detail_text_author_max_width=0x7f0700d6;
        public static int lib_book_list_image_height=0x7f0700d7;
        public static int lib_book_list_image_width=0x7f0700d8;
        public static int lib_book_list_tab_width=0x7f0700d9;
        public static int lib_family_edit_layout_height=0x7f0700da;
        public static int lib_family_image_height=0x7f0700db;
        public static int lib_family_input_layout_height=0x7f0700dc;
        public static int lib_list_button_height=0x7f0700dd;
        public static int lib_list_margin_right=0x7f0700de;
        public static int lib_list_title_height=0x7f0700df;
        public static int lib_main_icon_height=0x7f0700e0;
        public static int lib_main_icon_width=0x7f0700e1;
        public static int lib_main_padding=0x7f0700e2;
        /**
         * The mylib_ and new_book_ dimensions run consecutively from 0x7f0701b8 to 0x7f0701c3.
         * Like the rest of this holder, their pixel values depend on the density at lookup time,
         * not on anything stored here.
         */
        public static int mylib_book_detail_bottom_height=0x7f0701b8;
        public static int mylib_book_detail_info_height=0x7f0701b9;
        public static int mylib_main_list_button_edit_height=0x7f0701ba;
        public static int mylib_main_list_button_edit_width=0x7f0701bb;
        public static int mylib_main_shelf_image_height=0x7f0701bc;
        public static int mylib_main_shelf_image_width=0x7f0701bd;
        public static int mylib_main_shelf_row_height=0x7f0701be;
        public static int mylib_shelf_book_detail_info_height=0x7f0701bf;
        public static int new_book_book_detail_info_height=0x7f0701c0;
        public static int new_book_main_image_layout_height=0x7f0701c1;
        public static int new_book_main_image_width=0x7f0701c2;
        public static int new_book_main_padding_horizontal=0x7f0701c3;
        /**
         * The five search_layout_ entries are consecutive (0x7f0701d3 to 0x7f0701d7), and the
         * seven setting_main_ entries after them are consecutive as well (0x7f0701e6 to
         * 0x7f0701ec).
         */
        public static int search_layout_button_width=0x7f0701d3;
        public static int search_layout_height=0x7f0701d4;
        public static int search_layout_option_width=0x7f0701d5;
        public static int search_layout_padding_horizontal=0x7f0701d6;
        public static int search_layout_web_search_option_width=0x7f0701d7;
        public static int setting_main_libropia_info_image_height=0x7f0701e6;
        public static int setting_main_libropia_info_image_size=0x7f0701e7;
        public static int setting_main_libropia_info_padding=0x7f0701e8;
        public static int setting_main_profile_layout_height=0x7f0701e9;
        public static int setting_main_profile_text_vertical_spacing=0x7f0701ea;
        public static int setting_main_profile_text_width=0x7f0701eb;
        public static int setting_main_profile_width=0x7f0701ec;
        /**
         * tab_height and title_height are read like the others, with getDimension or
         * getDimensionPixelSize. The same resource yields different pixel counts per device: a
         * value of 48dp would give 48 pixels at 160 dpi and 96 at 320 dpi.
         */
        public static int tab_height=0x7f0701f1;
        public static int title_height=0x7f0701f4;
        public static int user_comment_book_detail_image_height=0x7f070200;
        public static int user_comment_book_detail_image_width=0x7f070201;

        private dimen() {}
    }

    /**
     * Drawable resources, all with upper bits 0x7f08, resolved with ContextCompat.getDrawable or
     * used through setImageResource and setBackgroundResource. Many names come in sets: a base
     * name plus _clicked and _normal, or plus _on and _selector. In sets such as btn_back the
     * members have adjacent values, but not in all of them: btn_s_on is 0x7f080171 while
     * btn_s_selector is 0x7f080176.
     */
    public static final class drawable {
        /**
         * The bg_ entries run consecutively from 0x7f080057 to 0x7f080076 in alphabetical order.
         * bg_main_favorite is followed by _clicked, _normal and _normal_white, then
         * bg_main_favorite_white, because _c and _n sort before _w.
         */
        public static int bg_agree=0x7f080057;
        public static int bg_agree_line=0x7f080058;
        public static int bg_box=0x7f080059;
        public static int bg_detail_social=0x7f08005a;
        public static int bg_devider=0x7f08005b;
        public static int bg_download_dialog=0x7f08005c;
        public static int bg_ebook_search_option=0x7f08005d;
        public static int bg_edit=0x7f08005e;
        public static int bg_main_arrow_left=0x7f08005f;
        public static int bg_main_arrow_left_gray=0x7f080060;
        public static int bg_main_arrow_right=0x7f080061;
        public static int bg_main_arrow_right_gray=0x7f080062;
        public static int bg_main_favorite=0x7f080063;
        public static int bg_main_favorite_clicked=0x7f080064;
        public static int bg_main_favorite_normal=0x7f080065;
        public static int bg_main_favorite_normal_white=0x7f080066;
        public static int bg_main_favorite_white=0x7f080067;
        public static int bg_map_btn=0x7f080068;
        public static int bg_multi_child=0x7f080069;
        public static int bg_mylib_no_book=0x7f08006a;
        public static int bg_new_books=0x7f08006b;
        public static int bg_nfc_read=0x7f08006c;
        public static int bg_nfc_security=0x7f08006d;
        public static int bg_push_title=0x7f08006e;
        public static int bg_review_cell=0x7f08006f;
        public static int bg_viewer_btns=0x7f080070;
        public static int bg_viewer_graybar=0x7f080071;
        public static int bg_viewer_move_icon=0x7f080072;
        public static int bg_viewer_orangebar=0x7f080073;
        public static int bg_week=0x7f080074;
        public static int bg_week_clicked=0x7f080075;
        public static int bg_week_normal=0x7f080076;
        public static int book_border=0x7f080077;
        public static int book_no_image=0x7f080078;
        public static int border_round=0x7f0800a7;
        public static int border_transparent=0x7f0800a8;
        public static int btn_add_library=0x7f0800aa;
        public static int btn_add_mylibrary=0x7f0800ab;
        public static int btn_agreement_no=0x7f0800ac;
        public static int btn_agreement_no_clicked=0x7f0800ad;
        public static int btn_agreement_no_normal=0x7f0800ae;
        public static int btn_agreement_yes=0x7f0800af;
        public static int btn_agreement_yes_clicked=0x7f0800b0;
        public static int btn_agreement_yes_normal=0x7f0800b1;
        public static int btn_aladin_edit=0x7f0800b2;
        /**
         * btn_back, btn_back_clicked and btn_back_normal are three separate drawables with the
         * consecutive values 0x7f0800b3 to 0x7f0800b5. Code that switches a view between the
         * _clicked and _normal images has to name each field; the base id is a different resource
         * from either.
         */
        public static int btn_back=0x7f0800b3;
        public static int btn_back_clicked=0x7f0800b4;
        public static int btn_back_normal=0x7f0800b5;
        public static int btn_barcode=0x7f0800b7;
        public static int btn_cancel=0x7f0800bc;
        public static int btn_certification=0x7f0800bf;
        /**
         * btn_certification_action01 to _action03, _ebook and _lib form five base/_clicked/_normal
         * triples on the consecutive values 0x7f0800c0 to 0x7f0800ce. The bare btn_certification
         * at 0x7f0800bf comes just before them.
         */
        public static int btn_certification_action01=0x7f0800c0;
        public static int btn_certification_action01_clicked=0x7f0800c1;
        public static int btn_certification_action01_normal=0x7f0800c2;
        public static int btn_certification_action02=0x7f0800c3;
        public static int btn_certification_action02_clicked=0x7f0800c4;
        public static int btn_certification_action02_normal=0x7f0800c5;
        public static int btn_certification_action03=0x7f0800c6;
        public static int btn_certification_action03_clicked=0x7f0800c7;
        public static int btn_certification_action03_normal=0x7f0800c8;
        public static int btn_certification_ebook=0x7f0800c9;
        public static int btn_certification_ebook_clicked=0x7f0800ca;
        public static int btn_certification_ebook_normal=0x7f0800cb;
        public static int btn_certification_lib=0x7f0800cc;
        public static int btn_certification_lib_clicked=0x7f0800cd;
        public static int btn_certification_lib_normal=0x7f0800ce;
        public static int btn_close_x=0x7f0800d3;
        public static int btn_comment=0x7f0800d4;
        public static int btn_comment_cancel=0x7f0800d5;
        public static int btn_comment_cancel_clicked=0x7f0800d6;
        public static int btn_comment_cancel_normal=0x7f0800d7;
        public static int btn_comment_entry=0x7f0800d8;
        public static int btn_comment_regist=0x7f0800d9;
        public static int btn_comment_regist_clicked=0x7f0800da;
        public static int btn_comment_regist_normal=0x7f0800db;
        public static int btn_confirm=0x7f0800dc;
        public static int btn_confirm_no=0x7f0800dd;
        public static int btn_confirm_no_clicked=0x7f0800de;
        public static int btn_confirm_no_normal=0x7f0800df;
        public static int btn_default=0x7f0800e0;
        public static int btn_defaultlibrary_category=0x7f0800e1;
        public static int btn_defaultlibrary_folder=0x7f0800e2;
        public static int btn_delay=0x7f0800e3;
        public static int btn_delete=0x7f0800e4;
        public static int btn_delete_app_mark=0x7f0800e5;
        public static int btn_delete_review=0x7f0800e6;
        public static int btn_detail_aladin=0x7f0800e7;
        public static int btn_detail_icon01=0x7f0800e8;
        public static int btn_detail_icon02=0x7f0800e9;
        public static int btn_detail_icon03_ebook=0x7f0800ea;
        public static int btn_detail_interestbook=0x7f0800eb;
        public static int btn_detail_interestbook_ebook=0x7f0800ec;
        public static int btn_detail_lending_ebook=0x7f0800ed;
        public static int btn_detail_loan_ebook=0x7f0800ee;
        public static int btn_detail_loan_ebook_clicked=0x7f0800ef;
        public static int btn_detail_loan_ebook_normal=0x7f0800f0;
        public static int btn_detail_mutualloan=0x7f0800f1;
        public static int btn_detail_mutualloan_clicked=0x7f0800f2;
        public static int btn_detail_mutualloan_normal=0x7f0800f3;
        public static int btn_detail_reservation=0x7f0800f4;
        public static int btn_detail_reservation_clicked=0x7f0800f5;
        public static int btn_detail_reservation_normal=0x7f0800f6;
        /**
         * btn_detail_tab01 to btn_detail_tab04 are four triples from 0x7f0800f7 to 0x7f080102, so
         * tab n's base id is 0x7f0800f7 + 3·(n−1). For tab 3 that is 0x7f0800f7 + 6 = 0x7f0800fd,
         * which matches the field, but the pattern holds only inside this run.
         */
        public static int btn_detail_tab01=0x7f0800f7;
        public static int btn_detail_tab01_clicked=0x7f0800f8;
        public static int btn_detail_tab01_normal=0x7f0800f9;
        public static int btn_detail_tab02=0x7f0800fa;
        public static int btn_detail_tab02_clicked=0x7f0800fb;
        public static int btn_detail_tab02_normal=0x7f0800fc;
        public static int btn_detail_tab03=0x7f0800fd;
        public static int btn_detail_tab03_clicked=0x7f0800fe;
        public static int btn_detail_tab03_normal=0x7f0800ff;
        public static int btn_detail_tab04=0x7f080100;
        public static int btn_detail_tab04_clicked=0x7f080101;
        public static int btn_detail_tab04_normal=0x7f080102;
        /**
         * btn_detail_unmanned has five variants rather than three, adding _clicked_none and
         * _normal_none. They sort as base, clicked, clicked_none, normal, normal_none and take
         * 0x7f080103 to 0x7f080107.
         */
        public static int btn_detail_unmanned=0x7f080103;
        public static int btn_detail_unmanned_clicked=0x7f080104;
        public static int btn_detail_unmanned_clicked_none=0x7f080105;
        public static int btn_detail_unmanned_normal=0x7f080106;
        public static int btn_detail_unmanned_normal_none=0x7f080107;
        public static int btn_detail_wishtbook=0x7f080108;
        public static int btn_down=0x7f080109;
        public static int btn_ebookcategory=0x7f08010e;
        public static int btn_ebookcategory_arrow=0x7f08010f;
        public static int btn_ebookcategoryinfo=0x7f080110;
        public static int btn_ebookcategorynormal=0x7f080111;
        public static int btn_ebookcategoryselect=0x7f080112;
        public static int btn_enroll=0x7f080117;
        /**
         * The btn_f, btn_finish, btn_main_a and btn_main_b sets use an _on suffix plus _selector
         * instead of _clicked/_normal. btn_r, btn_se and btn_ss instead have _off, _on and
         * _selector with no bare base entry, so code must name the suffixed field.
         */
        public static int btn_f=0x7f08011a;
        public static int btn_f_on=0x7f08011b;
        public static int btn_f_selector=0x7f08011c;
        public static int btn_facebook=0x7f08011d;
        public static int btn_facebook_edit=0x7f08011e;
        public static int btn_familymember_add=0x7f08011f;
        public static int btn_familymember_delete=0x7f080120;
        public static int btn_finish=0x7f080125;
        public static int btn_finish_on=0x7f080126;
        public static int btn_finish_selector=0x7f080127;
        public static int btn_fulltext=0x7f080128;
        public static int btn_info_close=0x7f08012b;
        public static int btn_info_close_clicked=0x7f08012c;
        public static int btn_info_close_normal=0x7f08012d;
        public static int btn_info_no_see=0x7f08012e;
        public static int btn_info_no_see_clicked=0x7f08012f;
        public static int btn_info_no_see_normal=0x7f080130;
        public static int btn_kakaostory=0x7f080131;
        public static int btn_kakaostory_edit=0x7f080132;
        public static int btn_kakaotalk_edit=0x7f080133;
        public static int btn_libropia_join=0x7f080134;
        public static int btn_libropia_join_clicked=0x7f080135;
        public static int btn_libropia_join_normal=0x7f080136;
        public static int btn_libropia_login=0x7f080137;
        public static int btn_libropia_login_clicked=0x7f080138;
        public static int btn_libropia_login_normal=0x7f080139;
        public static int btn_location_search=0x7f08013a;
        public static int btn_login_regist=0x7f08013c;
        public static int btn_login_regist_clicked=0x7f08013d;
        public static int btn_login_regist_normal=0x7f08013e;
        public static int btn_main_a=0x7f08013f;
        public static int btn_main_a_on=0x7f080140;
        public static int btn_main_a_selector=0x7f080141;
        public static int btn_main_b=0x7f080142;
        public static int btn_main_b_on=0x7f080143;
        public static int btn_main_b_selector=0x7f080144;
        public static int btn_main_lib_delete=0x7f080145;
        public static int btn_map_mode=0x7f080146;
        public static int btn_membership_add=0x7f080147;
        public static int btn_membership_add_small=0x7f080148;
        public static int btn_membership_delete=0x7f080149;
        public static int btn_membership_delete_small=0x7f08014a;
        public static int btn_menu=0x7f08014d;
        public static int btn_modification=0x7f08014e;
        public static int btn_modify_library=0x7f08014f;
        public static int btn_mylib_all_delete=0x7f080150;
        public static int btn_mylib_certification=0x7f080151;
        public static int btn_mylib_edit=0x7f080152;
        public static int btn_mylib_return=0x7f080153;
        public static int btn_mylib_web_search=0x7f080154;
        public static int btn_mylibrary=0x7f080155;
        public static int btn_mylibrary_category=0x7f080156;
        public static int btn_none=0x7f080157;
        public static int btn_none_clicked=0x7f080158;
        public static int btn_none_normal=0x7f080159;
        public static int btn_r_off=0x7f08015a;
        public static int btn_r_on=0x7f08015b;
        public static int btn_r_selector=0x7f08015c;
        public static int btn_regist_cancel=0x7f080161;
        public static int btn_regist_cancel_clicked=0x7f080162;
        public static int btn_regist_cancel_normal=0x7f080163;
        public static int btn_regist_join=0x7f080164;
        public static int btn_regist_join_clicked=0x7f080165;
        public static int btn_regist_join_normal=0x7f080166;
        public static int btn_request=0x7f080167;
        public static int btn_reservation_cancel=0x7f080168;
        public static int btn_review_enroll=0x7f080169;
        public static int btn_review_enroll_clicked=0x7f08016a;
        public static int btn_review_enroll_normal=0x7f08016b;
        public static int btn_s=0x7f080170;
        public static int btn_s_on=0x7f080171;
        public static int btn_s_selector=0x7f080176;
        public static int btn_sat_mode=0x7f08017f;
        public static int btn_se_off=0x7f080180;
        public static int btn_se_on=0x7f080181;
        public static int btn_se_selector=0x7f080182;
        public static int btn_seach=0x7f080183;
        public static int btn_seach_clicked=0x7f080184;
        public static int btn_seach_normal=0x7f080185;
        public static int btn_search_keyword_del=0x7f080187;
        public static int btn_send_auth=0x7f080189;
        public static int btn_send_auth_clicked=0x7f08018a;
        public static int btn_send_auth_normal=0x7f08018b;
        public static int btn_send_mail=0x7f08018c;
        public static int btn_send_mail_clicked=0x7f08018d;
        public static int btn_send_mail_normal=0x7f08018e;
        public static int btn_send_mail_repeat=0x7f08018f;
        public static int btn_send_mail_repeat_clicked=0x7f080190;
        public static int btn_send_mail_repeat_normal=0x7f080191;
        public static int btn_settings_certification=0x7f080192;
        public static int btn_settings_change_info=0x7f080193;
        public static int btn_settings_change_info_clicked=0x7f080194;
        public static int btn_settings_change_info_normal=0x7f080195;
        public static int btn_settings_join=0x7f080196;
        public static int btn_settings_logout=0x7f080197;
        public static int btn_settings_logout_clicked=0x7f080198;
        public static int btn_settings_logout_normal=0x7f080199;
        public static int btn_settings_modify=0x7f08019a;
        public static int btn_settings_modify_clicked=0x7f08019b;
        public static int btn_settings_modify_normal=0x7f08019c;
        public static int btn_ss_off=0x7f08019d;
        public static int btn_ss_on=0x7f08019e;
        public static int btn_ss_selector=0x7f08019f;
        public static int btn_up=0x7f0801a2;
        public static int btn_viewer_cabinet=0x7f0801ab;
        public static int btn_viewer_fontsize1=0x7f0801ac;
        public static int btn_viewer_fontsize2=0x7f0801ad;
        public static int btn_viewer_list=0x7f0801ae;
        public static int btn_viewer_theme=0x7f0801af;
        public static int btn_web_next=0x7f0801b0;
        public static int btn_web_pre=0x7f0801b1;
        public static int checkbox=0x7f0801b6;
        public static int checkbox1=0x7f0801b7;
        public static int checkbox2=0x7f0801b8;
        public static int checkbox_custom=0x7f0801b9;
        public static int custom_ratingbar_empty_large=0x7f0801d5;
        public static int custom_ratingbar_empty_small=0x7f0801d6;
        public static int custom_ratingbar_fill_large=0x7f0801d7;
        public static int custom_ratingbar_fill_small=0x7f0801d8;
        public static int custom_ratingbar_large=0x7f0801d9;
        public static int custom_ratingbar_small=0x7f0801da;
        public static int ebook_book_noimages=0x7f0801e1;
        public static int ebook_page_count=0x7f0801e2;
        public static int ebook_search_result_arrow=0x7f0801e3;
        public static int ebook_seekbar=0x7f0801e4;
        /**
         * ebook_tab01, ebook_tab02 and ebook_tab04 each come as base, _clicked and _normal on the
         * consecutive values 0x7f0801e5 to 0x7f0801ed, so tab04 directly follows tab02. A formula
         * of base + 3·(n−1) gives 0x7f0801ee for tab 4, which is entry_back, not ebook_tab04.
         */
        public static int ebook_tab01=0x7f0801e5;
        public static int ebook_tab01_clicked=0x7f0801e6;
        public static int ebook_tab01_normal=0x7f0801e7;
        public static int ebook_tab02=0x7f0801e8;
        public static int ebook_tab02_clicked=0x7f0801e9;
        public static int ebook_tab02_normal=0x7f0801ea;
        public static int ebook_tab04=0x7f0801eb;
        public static int ebook_tab04_clicked=0x7f0801ec;
        public static int ebook_tab04_normal=0x7f0801ed;
        public static int entry_back=0x7f0801ee;
        public static int ic_launcher=0x7f080206;
        public static int icon_agree=0x7f08020f;
        public static int icon_ebook_library=0x7f080210;
        public static int icon_ebook_use=0x7f080211;
        public static int icon_familymember_default=0x7f080212;
        public static int icon_familymember_family=0x7f080213;
        public static int icon_lib_main=0x7f080214;
        public static int icon_lib_main_clicked=0x7f080215;
        public static int icon_lib_main_normal=0x7f080216;
        public static int icon_lib_main_round=0x7f080217;
        public static int icon_libropia_app=0x7f080218;
        public static int icon_member_regist_need=0x7f080219;
        public static int icon_mylib_book_audio=0x7f08021a;
        public static int icon_mylib_book_del=0x7f08021b;
        public static int icon_mylib_book_down=0x7f08021c;
        public static int icon_mylib_book_read=0x7f08021d;
        public static int icon_search_book=0x7f08021e;
        public static int icon_seat_info=0x7f08021f;
        public static int icon_space=0x7f080220;
        public static int image_screen=0x7f080221;
        public static int image_scroll=0x7f080222;
        public static int img_info=0x7f080223;
        public static int libropia_splash=0x7f08022d;
        /**
         * loading (0x7f080237) is followed by the eight frames loading_0001 to loading_0008 at
         * 0x7f080238 to 0x7f08023f. Frame k is therefore loading + k for k from 1 to 8: frame 5 is
         * 0x7f080237 + 5 = 0x7f08023c, which equals loading_0005. Frame 9 by the same rule would
         * be 0x7f080240, which is lot_back.
         */
        public static int loading=0x7f080237;
        public static int loading_0001=0x7f080238;
        public static int loading_0002=0x7f080239;
        public static int loading_0003=0x7f08023a;
        public static int loading_0004=0x7f08023b;
        public static int loading_0005=0x7f08023c;
        public static int loading_0006=0x7f08023d;
        public static int loading_0007=0x7f08023e;
        public static int loading_0008=0x7f08023f;
        public static int lot_back=0x7f080240;
        public static int lot_back_one=0x7f080241;
        public static int lot_back_two=0x7f080242;
        public static int main_back=0x7f080246;
        public static int main_guide=0x7f080247;
        public static int member_certification_code=0x7f080252;
        public static int membershipcard_issue01=0x7f080253;
        public static int membershipcard_issue02=0x7f080254;
        /**
         * mylib_replytab01 to mylib_replytab03 are three base/_clicked/_normal triples on the
         * consecutive values 0x7f080264 to 0x7f08026c.
         */
        public static int mylib_replytab01=0x7f080264;
        public static int mylib_replytab01_clicked=0x7f080265;
        public static int mylib_replytab01_normal=0x7f080266;
        public static int mylib_replytab02=0x7f080267;
        public static int mylib_replytab02_clicked=0x7f080268;
        public static int mylib_replytab02_normal=0x7f080269;
        public static int mylib_replytab03=0x7f08026a;
        public static int mylib_replytab03_clicked=0x7f08026b;
        public static int mylib_replytab03_normal=0x7f08026c;
        public static int new_combobox_back=0x7f08026e;
        public static int now_position=0x7f08027c;
        public static int point_hidden=0x7f080280;
        public static int point_show=0x7f080281;
        public static int progress_large_holo=0x7f08028e;
        public static int progress_large_holo_low=0x7f08028f;
        public static int rounded_corner_change_pw=0x7f080298;
        public static int rounded_corner_push=0x7f080299;
        public static int search_result_arrow=0x7f0802a1;
        public static int search_tab_clicked=0x7f0802a2;
        public static int search_tab_normal=0x7f0802a3;
        public static int search_tab_selector=0x7f0802a4;
        public static int setting_bottom_msg=0x7f0802a6;
        public static int setting_icon_information=0x7f0802a9;
        public static int setting_icon_notice=0x7f0802aa;
        public static int setting_icon_qna=0x7f0802ab;
        public static int setting_top_msg=0x7f0802ad;
        public static int spinner_76_inner_holo=0x7f0802af;
        public static int star_default=0x7f0802c9;
        public static int star_default_large=0x7f0802ca;
        public static int star_select=0x7f0802cb;
        public static int star_select_large=0x7f0802cc;
        /**
         * tabbar01 to tabbar05 are five triples on consecutive values from 0x7f0802cd to
         * 0x7f0802db. Tab n's base is 0x7f0802cd + 3·(n−1), its _clicked is one more and its
         * _normal two more. For tab 5 that gives 0x7f0802d9, 0x7f0802da and 0x7f0802db, as listed.
         */
        public static int tabbar01=0x7f0802cd;
        public static int tabbar01_clicked=0x7f0802ce;
        public static int tabbar01_normal=0x7f0802cf;
        public static int tabbar02=0x7f0802d0;
        public static int tabbar02_clicked=0x7f0802d1;
        public static int tabbar02_normal=0x7f0802d2;
        public static int tabbar03=0x7f0802d3;
        public static int tabbar03_clicked=0x7f0802d4;
        public static int tabbar03_normal=0x7f0802d5;
        public static int tabbar04=0x7f0802d6;
        public static int tabbar04_clicked=0x7f0802d7;
        public static int tabbar04_normal=0x7f0802d8;
        public static int tabbar05=0x7f0802d9;
        public static int tabbar05_clicked=0x7f0802da;
        public static int tabbar05_normal=0x7f0802db;
        /**
         * The title_member_certification entries follow character codes rather than number order.
         * The bare name comes first, then 01 and 02, then _0 and _1 (0x7f0802e3 to 0x7f0802e7),
         * because digits (0x30 to 0x39) sort before the underscore (0x5f).
         */
        public static int title_comment_enroll=0x7f0802de;
        public static int title_email_input=0x7f0802df;
        public static int title_family01_certification=0x7f0802e0;
        public static int title_family02_certification=0x7f0802e1;
        public static int title_family03_certification=0x7f0802e2;
        public static int title_member_certification=0x7f0802e3;
        public static int title_member_certification01=0x7f0802e4;
        public static int title_member_certification02=0x7f0802e5;
        public static int title_member_certification_0=0x7f0802e6;
        public static int title_member_certification_1=0x7f0802e7;
        public static int title_member_smart=0x7f0802e8;
        public static int title_multichild01_certification=0x7f0802e9;
        public static int title_mylib_add=0x7f0802ea;
        public static int title_mylib_modify=0x7f0802eb;
        public static int title_pw_change=0x7f0802ec;
        public static int title_review_enroll=0x7f0802ed;
        public static int title_wishbook_request=0x7f0802ee;
        public static int top_bg=0x7f0802f2;
        public static int user_icon=0x7f0802f3;
        public static int user_icon_w=0x7f0802f4;

        private drawable() {}
    }

    /**
     * View ids, all under 0x7f09, passed to findViewById. An id is not tied to one layout, and the
     * same field can name views in several layouts. findViewById searches only the hierarchy it is
     * called on and returns null when no view there carries the id.
     */
    public static final class id {
        public static int aladinCaption=0x7f09004c;
        public static int app=0x7f090071;
        public static int appMark=0x7f090072;
        public static int appMarkItem=0x7f090073;
        public static int appendixLayout=0x7f090074;
        public static int appendixN=0x7f090075;
        public static int appendixRadio=0x7f090076;
        public static int appendixY=0x7f090077;
        public static int arrow_down=0x7f090078;
        public static int arrow_up=0x7f090079;
        public static int auto=0x7f0900b4;
        public static int auto_focus=0x7f0900bb;
        public static int b1=0x7f0900bc;
        public static int b2=0x7f0900bd;
        public static int b3=0x7f0900be;
        public static int b4=0x7f0900bf;
        public static int b5=0x7f0900c0;
        public static int b6=0x7f0900c1;
        public static int b7=0x7f0900c2;
        public static int b8=0x7f0900c3;
        public static int bookAuthor=0x7f0900cc;
        public static int bookStarPoint=0x7f0900cd;
        public static int bookStarPointUser=0x7f0900ce;
        public static int bookThumb=0x7f0900cf;
        public static int bookTitle=0x7f0900d0;
        public static int book_search=0x7f0900d2;
        public static int bottom=0x7f0900d7;
        public static int bottomBtnLayout=0x7f0900d8;
        public static int bottomHistoryNextBtn=0x7f0900d9;
        public static int bottomHistoryNextLayout=0x7f0900da;
        public static int bottomHistoryPreBtn=0x7f0900db;
        public static int bottomHistoryPreLayout=0x7f0900dc;
        /**
         * Ids are compared only for equality. In a click listener, view.getId() ==
         * AppResources.id.btnCancel picks the branch, and a view with no id reports View.NO_ID
         * (-1), which matches no field here.
         */
        public static int btnAbstract=0x7f0900e4;
        public static int btnAddShelf=0x7f0900e5;
        public static int btnAdmin=0x7f0900e6;
        public static int btnAgain=0x7f0900e7;
        public static int btnAgree=0x7f0900e8;
        public static int btnAladin=0x7f0900e9;
        public static int btnAll=0x7f0900ea;
        public static int btnAlldelete=0x7f0900eb;
        public static int btnApply=0x7f0900ec;
        public static int btnApplyWish=0x7f0900ed;
        public static int btnAuth=0x7f0900ee;
        public static int btnAuthor=0x7f0900ef;
        public static int btnBarcode=0x7f0900f0;
        public static int btnBook=0x7f0900f1;
        public static int btnCancel=0x7f0900f2;
        public static int btnCategory=0x7f0900f3;
        public static int btnChange=0x7f0900f4;
        public static int btnChangeInfo=0x7f0900f5;
        public static int btnChangeShelf=0x7f0900f6;
        public static int btnChangeState=0x7f0900f7;
        public static int btnChnagePw=0x7f0900f8;
        public static int btnClose=0x7f0900f9;
        public static int btnComment=0x7f0900fa;
        public static int btnConfirm=0x7f0900fb;
        public static int btnConfitmAuthNo=0x7f0900fc;
        public static int btnCreate=0x7f0900fd;
        public static int btnDel=0x7f0900fe;
        public static int btnDelay=0x7f0900ff;
        /**
         * btnDelay_single falls between btnDelay (0x7f0900ff) and btnDelete (0x7f090101). It
         * extends the name btnDelay, so it sorts right after it, while btnDelete differs earlier,
         * with e against a after btnDel.
         */
        public static int btnDelay_single=0x7f090100;
        public static int btnDelete=0x7f090101;
        public static int btnDeleteAll=0x7f090102;
        public static int btnEbookLoan=0x7f090103;
        public static int btnEdit=0x7f090104;
        public static int btnEditTextDelete=0x7f090105;
        public static int btnEndTime=0x7f090106;
        public static int btnFaceBook=0x7f090107;
        public static int btnFirst=0x7f090108;
        public static int btnFourWeek=0x7f090109;
        public static int btnGoMarket=0x7f09010a;
        public static int btnIll=0x7f09010b;
        public static int btnInOutCheck=0x7f09010c;
        public static int btnIndex=0x7f09010d;
        public static int btnIntro=0x7f09010e;
        public static int btnKakao=0x7f09010f;
        public static int btnKakaoTalk=0x7f090110;
        public static int btnLeave=0x7f090111;
        public static int btnLibAdd=0x7f090112;
        public static int btnLibEdit=0x7f090113;
        public static int btnLibs=0x7f090114;
        public static int btnLoan=0x7f090115;
        public static int btnLoanEbook=0x7f090116;
        public static int btnLocationDetail=0x7f090117;
        public static int btnLogin=0x7f090118;
        public static int btnLogout=0x7f090119;
        public static int btnMainEbook=0x7f09011a;
        public static int btnMainLib=0x7f09011b;
        public static int btnMainMyLib=0x7f09011c;
        public static int btnMainNewbook=0x7f09011d;
        public static int btnMainSetting=0x7f09011e;
        public static int btnManage=0x7f09011f;
        public static int btnMemberRegist=0x7f090120;
        public static int btnModify=0x7f090121;
        public static int btnModifyNick=0x7f090122;
        public static int btnModifyPw=0x7f090123;
        public static int btnNearSearch=0x7f090124;
        public static int btnNew=0x7f090125;
        public static int btnNotAgree=0x7f090126;
        public static int btnOneWeek=0x7f090127;
        public static int btnOption=0x7f090128;
        public static int btnPrivateDetail=0x7f090129;
        public static int btnRecommend=0x7f09012a;
        public static int btnRegist=0x7f09012b;
        public static int btnReport=0x7f09012c;
        public static int btnReservation=0x7f09012d;
        public static int btnResize=0x7f09012e;
        public static int btnReview=0x7f09012f;
        public static int btnReviewCount=0x7f090130;
        public static int btnSearch=0x7f090131;
        public static int btnSearchType=0x7f090132;
        public static int btnSecond=0x7f090133;
        public static int btnSelectLib=0x7f090134;
        public static int btnSendMail=0x7f090135;
        public static int btnServiceDetail=0x7f090136;
        public static int btnShelfAdd=0x7f090137;
        public static int btnShelfEdit=0x7f090138;
        public static int btnSlide=0x7f090139;
        public static int btnSmart=0x7f09013a;
        public static int btnSort=0x7f09013b;
        public static int btnSortComment=0x7f09013c;
        public static int btnSortDate=0x7f09013d;
        public static int btnSortStar=0x7f09013e;
        public static int btnSortType=0x7f09013f;
        public static int btnStartTime=0x7f090140;
        public static int btnThreeWeek=0x7f090141;
        public static int btnTimeLoan=0x7f090142;
        public static int btnToIll=0x7f090143;
        public static int btnToUnman=0x7f090144;
        public static int btnTwoWeek=0x7f090145;
        public static int btnUnman=0x7f090146;
        public static int btnUsePush=0x7f090147;
        public static int btnUserNo=0x7f090148;
        public static int btnWebSearch=0x7f090149;
        public static int btnWriteComment=0x7f09014a;
        /**
         * btn_delay_check (0x7f09014b) follows btnWriteComment (0x7f09014a) because the fourth
         * character decides. The underscore is 0x5f, while the capitals used after btn here run
         * only up to W (0x57).
         */
        public static int btn_delay_check=0x7f09014b;
        public static int checkAgree=0x7f090155;
        public static int confirmBtn=0x7f090172;
        public static int container=0x7f090174;
        public static int content=0x7f090175;
        public static int contentTop=0x7f090177;
        public static int date_end=0x7f09018a;
        public static int date_start=0x7f09018c;
        public static int decode=0x7f09018f;
        public static int decode_failed=0x7f090190;
        public static int decode_succeeded=0x7f090191;
        public static int ecoboxLayout=0x7f0901b0;
        /**
         * The edit entries run consecutively from 0x7f0901b1 (editAddBody) to 0x7f0901c7
         * (editWriter). findViewById on one returns a View that the caller casts to the widget
         * type, and a cast to a type the layout does not declare throws ClassCastException.
         */
        public static int editAddBody=0x7f0901b1;
        public static int editAuthNum=0x7f0901b2;
        public static int editBody=0x7f0901b3;
        public static int editCardPw=0x7f0901b4;
        public static int editContent=0x7f0901b5;
        public static int editEmail=0x7f0901b6;
        public static int editEmailAddress=0x7f0901b7;
        public static int editEmailHost=0x7f0901b8;
        public static int editHomePw=0x7f0901b9;
        public static int editId=0x7f0901ba;
        public static int editMember=0x7f0901bb;
        public static int editName=0x7f0901bc;
        public static int editPassword=0x7f0901bd;
        public static int editPasswordConfirm=0x7f0901be;
        public static int editPasswordNew=0x7f0901bf;
        public static int editPasswordNewConfirm=0x7f0901c0;
        public static int editPasswordOld=0x7f0901c1;
        public static int editPhoneNum=0x7f0901c2;
        public static int editPw=0x7f0901c3;
        public static int editPwConfirm=0x7f0901c4;
        public static int editSearch=0x7f0901c5;
        public static int editUserNickName=0x7f0901c6;
        public static int editWriter=0x7f0901c7;
        public static int entryBtn=0x7f0901d0;
        public static int event=0x7f0901d1;
        public static int eventMessage=0x7f0901d2;
        public static int eventStatus=0x7f0901d3;
        public static int eventVideo=0x7f0901d4;
        public static int expanded_image=0x7f0901db;
        public static int foottv=0x7f0901f0;
        public static int gridContent=0x7f0901fb;
        public static int iconAgree=0x7f09021a;
        public static int iconEBook=0x7f09021b;
        public static int iconSearchBook=0x7f09021c;
        public static int iconSeatInfo=0x7f09021d;
        /**
         * The 31 image entries, imageArrow to imageWish, run consecutively from 0x7f090225 to
         * 0x7f090243.
         */
        public static int imageArrow=0x7f090225;
        public static int imageBarcode=0x7f090226;
        public static int imageBook=0x7f090227;
        public static int imageBorrow=0x7f090228;
        public static int imageCategoryState=0x7f090229;
        public static int imageCertified=0x7f09022a;
        public static int imageCheck=0x7f09022b;
        public static int imageCheckFirst=0x7f09022c;
        public static int imageCheckLocation=0x7f09022d;
        public static int imageCheckPrivate=0x7f09022e;
        public static int imageCheckService=0x7f09022f;
        public static int imageDefault=0x7f090230;
        public static int imageDelete=0x7f090231;
        public static int imageFolder=0x7f090232;
        public static int imageHave=0x7f090233;
        public static int imageIcon=0x7f090234;
        public static int imageLayout=0x7f090235;
        public static int imageLend=0x7f090236;
        public static int imageModify=0x7f090237;
        public static int imageNotHave=0x7f090238;
        public static int imageNotRead=0x7f090239;
        public static int imageQr=0x7f09023a;
        public static int imageRead=0x7f09023b;
        public static int imageReading=0x7f09023c;
        public static int imageState=0x7f09023d;
        public static int imageTempBarcode=0x7f09023e;
        public static int imageTempQr=0x7f09023f;
        public static int imageToRead=0x7f090240;
        public static int imageUser=0x7f090241;
        public static int imageUserSex=0x7f090242;
        public static int imageWish=0x7f090243;
        public static int indicator=0x7f090244;
        public static int itemline=0x7f09024c;
        public static int launch_product_query=0x7f090252;
        /**
         * The layout-prefixed ids run from 0x7f090254 (layoutAdd) to 0x7f09027d
         * (layout_date_form). layout_date_form comes last by the same underscore rule that places
         * btn_delay_check after the camel-case btn ids.
         */
        public static int layoutAdd=0x7f090254;
        public static int layoutAnimation=0x7f090255;
        public static int layoutApply=0x7f090256;
        public static int layoutBook=0x7f090257;
        public static int layoutBookInfo=0x7f090258;
        public static int layoutBookmark=0x7f090259;
        public static int layoutBookmark1=0x7f09025a;
        public static int layoutBtns=0x7f09025b;
        public static int layoutCard=0x7f09025c;
        public static int layoutCardParents=0x7f09025d;
        public static int layoutCell=0x7f09025e;
        public static int layoutContent=0x7f09025f;
        public static int layoutCount=0x7f090260;
        public static int layoutEBook=0x7f090261;
        public static int layoutEbookInfo=0x7f090262;
        public static int layoutFirstUse=0x7f090263;
        public static int layoutImages=0x7f090264;
        public static int layoutLibs=0x7f090265;
        public static int layoutLogin=0x7f090266;
        public static int layoutMainContent=0x7f090267;
        public static int layoutMainCover=0x7f090268;
        public static int layoutManage=0x7f090269;
        public static int layoutMemberCard=0x7f09026a;
        public static int layoutNavi=0x7f09026b;
        public static int layoutNoData=0x7f09026c;
        public static int layoutParents=0x7f09026d;
        public static int layoutPopup=0x7f09026e;
        public static int layoutProfile=0x7f09026f;
        public static int layoutProgress=0x7f090270;
        public static int layoutProgressEcobox=0x7f090271;
        public static int layoutSearch=0x7f090272;
        public static int layoutShelf=0x7f090273;
        public static int layoutShelfImage=0x7f090274;
        public static int layoutSlideParent=0x7f090275;
        public static int layoutSmsAuth=0x7f090276;
        public static int layoutTab=0x7f090277;
        public static int layoutTempBarcode=0x7f090278;
        public static int layoutTempCard=0x7f090279;
        public static int layoutTime=0x7f09027a;
        public static int layoutTimeOption=0x7f09027b;
        public static int layoutWinTitle=0x7f09027c;
        public static int layout_date_form=0x7f09027d;
        public static int left=0x7f09027f;
        public static int libDistance=0x7f090282;
        public static int libListSubHeaderArea=0x7f090283;
        public static int libListSubHeaderText=0x7f090284;
        public static int libListView=0x7f090285;
        public static int libName=0x7f090286;
        public static int libWebView=0x7f090287;
        public static int listBook=0x7f09028c;
        public static int listBookEcobox=0x7f09028d;
        public static int listComment=0x7f09028e;
        public static int listLib=0x7f09028f;
        public static int listUser=0x7f090291;
        public static int loadingContainer=0x7f090293;
        public static int loadingImage=0x7f090294;
        public static int loadingText=0x7f090295;
        public static int loginHomePwText=0x7f090296;
        public static int loginIdText=0x7f090297;
        public static int loginPwText=0x7f090298;
        public static int loginWinMsgText=0x7f090299;
        public static int lyaoutState=0x7f09029a;
        public static int mail=0x7f09029b;
        public static int mapLayout=0x7f09029d;
        public static int mapMode=0x7f09029e;
        public static int mapView=0x7f09029f;
        public static int memberLayout=0x7f0902d0;
        public static int menu=0x7f0902d1;
        public static int message=0x7f0902d2;
        public static int middle=0x7f0902d6;
        public static int name=0x7f0902f8;
        public static int noShowCheckBox=0x7f0902ff;
        public static int noShowCheckLayout=0x7f090300;
        public static int noticeLayout=0x7f090304;
        public static int noticeWebView=0x7f090305;
        public static int ownedLayout=0x7f090312;
        public static int pagePoint=0x7f090319;
        public static int pager=0x7f09031f;
        public static int preview_view=0x7f090341;
        public static int primary=0x7f090342;
        public static int progress=0x7f090343;
        public static int progressBar1=0x7f090344;
        public static int progressView=0x7f090345;
        public static int publisher=0x7f090348;
        public static int pushDate=0x7f090349;
        public static int quaternary=0x7f09034a;
        public static int questionLayout=0x7f09034b;
        public static int quit=0x7f09034c;
        public static int restart_preview=0x7f09037b;
        public static int return_scan_result=0x7f09037c;
        public static int right=0x7f09037e;
        public static int root_layout=0x7f090383;
        public static int sateMode=0x7f090386;
        public static int scroller=0x7f090398;
        public static int searchEcobox=0x7f0903a0;
        public static int searchOwned=0x7f0903a1;
        public static int searchResult=0x7f0903a2;
        public static int searchTabLayout=0x7f0903a3;
        public static int secondary=0x7f0903be;
        public static int sendReqSign=0x7f0903cd;
        public static int slideLayout=0x7f0903e0;
        public static int slidingLayer=0x7f0903e1;
        public static int swipe_layout=0x7f0903fe;
        public static int tel=0x7f09040e;
        public static int tempCardMsgView=0x7f09040f;
        public static int tertiary=0x7f090411;
        /**
         * textUserGuide (0x7f09046f) and text_userGuide (0x7f090479) are distinct ids that differ
         * only by an underscore and case. Using one where a layout declares the other makes
         * findViewById return null.
         */
        public static int textAgree=0x7f090418;
        public static int textAgreeTitle=0x7f090419;
        public static int textAppVersion=0x7f09041a;
        public static int textApplicantName=0x7f09041b;
        public static int textApplyDate=0x7f09041c;
        public static int textAuthor=0x7f09041d;
        public static int textBarcodeIntro=0x7f09041e;
        public static int textBookAuthor=0x7f09041f;
        public static int textBookPublisher=0x7f090420;
        public static int textBookSize=0x7f090421;
        public static int textBookState=0x7f090422;
        public static int textBookStatus=0x7f090423;
        public static int textBookTitle=0x7f090424;
        public static int textCallNo=0x7f090425;
        public static int textCardEnlarge=0x7f090426;
        public static int textCardMsg=0x7f090427;
        public static int textCategoryHidden=0x7f090428;
        public static int textChildFamily=0x7f090429;
        public static int textComcode=0x7f09042a;
        public static int textCommentCount=0x7f09042b;
        public static int textContent=0x7f09042c;
        public static int textCount=0x7f09042d;
        public static int textDate=0x7f09042e;
        public static int textDelay=0x7f09042f;
        public static int textEbookReturn=0x7f090430;
        public static int textEmailAt=0x7f090431;
        public static int textExpireDate=0x7f090433;
        public static int textFavoriteCount=0x7f090434;
        public static int textHaveCount=0x7f090435;
        public static int textHaveLib=0x7f090436;
        public static int textId=0x7f090437;
        public static int textIdTitle=0x7f090438;
        public static int textInfo=0x7f090439;
        public static int textIsbn=0x7f09043a;
        public static int textIsbnNo=0x7f09043b;
        public static int textKeyword=0x7f09043c;
        public static int textKimember=0x7f09043d;
        public static int textLatestVersion=0x7f09043e;
        public static int textLib=0x7f09043f;
        public static int textLibCount=0x7f090440;
        public static int textLibName=0x7f090441;
        public static int textLillMember=0x7f090442;
        public static int textLoanCount=0x7f090443;
        public static int textLoanDate=0x7f090444;
        public static int textLoanUser=0x7f090445;
        public static int textLocation=0x7f090446;
        public static int textLoginTitle=0x7f090447;
        public static int textLonaUser=0x7f090448;
        public static int textMenuTitle=0x7f090449;
        public static int textMsg=0x7f09044a;
        public static int textMyStatus=0x7f09044b;
        public static int textName=0x7f09044c;
        public static int textNoData=0x7f09044d;
        public static int textNoDataEcobox=0x7f09044e;
        public static int textNoListData=0x7f09044f;
        public static int textNoShelfData=0x7f090450;
        public static int textNoTempCardUse=0x7f090451;
        public static int textOption=0x7f090452;
        public static int textPageCount=0x7f090453;
        public static int textPages=0x7f090454;
        public static int textParents=0x7f090455;
        public static int textPlatformType=0x7f090456;
        public static int textPrice=0x7f090457;
        public static int textPrivate=0x7f090458;
        public static int textPublishDate=0x7f090459;
        public static int textPublisher=0x7f09045a;
        public static int textPw=0x7f09045b;
        public static int textPwTitle=0x7f09045c;
        public static int textRegNo=0x7f09045d;
        public static int textRegistNo=0x7f09045e;
        public static int textRemainDate=0x7f09045f;
        public static int textReserveCount=0x7f090460;
        public static int textReserveDate=0x7f090461;
        public static int textReturnDate=0x7f090462;
        public static int textService=0x7f090463;
        public static int textState=0x7f090467;
        public static int textStatusMessage=0x7f090468;
        public static int textStopDate=0x7f090469;
        public static int textTempUserNo=0x7f09046a;
        public static int textTime=0x7f09046b;
        public static int textTitle=0x7f09046c;
        public static int textType=0x7f09046e;
        public static int textUserGuide=0x7f09046f;
        public static int textUserId=0x7f090470;
        public static int textUserName=0x7f090471;
        public static int textUserNick=0x7f090472;
        public static int textWriter=0x7f090474;
        public static int textWrittenCount=0x7f090475;
        public static int text_userGuide=0x7f090479;
        public static int title=0x7f09048d;
        public static int top=0x7f0904a9;
        public static int tracks=0x7f0904ac;
        public static int tv_title=0x7f0904bb;
        public static int txtTitle=0x7f0904bc;
        public static int txt_annual=0x7f0904bd;
        public static int txt_report=0x7f0904be;
        public static int useGuideLayout=0x7f0904c3;
        public static int viewBackImage=0x7f0904ce;
        public static int viewLeftLine=0x7f0904cf;
        public static int viewLeftScroll=0x7f0904d0;
        public static int viewLeftScroll1=0x7f0904d1;
        public static int viewRightScroll=0x7f0904d2;
        public static int viewRightScroll1=0x7f0904d3;
        public static int viewScroll=0x7f0904d4;
        public static int view_report_body=0x7f0904d7;
        public static int view_report_title=0x7f0904d8;
        public static int view_report_writer=0x7f0904d9;
        public static int viewfinder_view=0x7f0904e4;
        /**
         * webViewMain has a capital V while webviewMap and webviewOpms do not. Field names and
         * lookups by name are case-sensitive, so the capitalisation has to be copied as written.
         */
        public static int webViewMain=0x7f0904e8;
        public static int webviewMap=0x7f0904ea;
        public static int webviewOpms=0x7f0904eb;

        private id() {}
    }

    /**
     * Integer resources, read with Resources.getInteger. The two entries are adjacent (0x7f0a000a
     * and 0x7f0a000b).
     */
    public static final class integer {
        public static int indicator_fade_delay=0x7f0a000a;
        public static int indicator_fade_length=0x7f0a000b;

        private integer() {}
    }

    /**
     * Layout resources, inflated with setContentView or LayoutInflater.inflate. The ids in the id
     * holder are found inside the hierarchy these produce, and only in layouts that declare them.
     */
    public static final class layout {
        public static int activity_beacon_test=0x7f0c001e;
        public static int activity_entry=0x7f0c001f;
        public static int activity_event=0x7f0c0023;
        public static int activity_event_avtivity=0x7f0c0024;
        public static int activity_lib_list_app_mark=0x7f0c0025;
        public static int activity_main=0x7f0c0026;
        /**
         * activity_main and activity_main2 are separate layouts with adjacent values (0x7f0c0026
         * and 0x7f0c0027). Choosing one over the other changes which view ids a later findViewById
         * can find.
         */
        public static int activity_main2=0x7f0c0027;
        public static int activity_video=0x7f0c0028;
        public static int appmark_item_layout=0x7f0c0030;
        public static int common_barcode=0x7f0c004a;
        public static int common_navi=0x7f0c004b;
        public static int common_nfc=0x7f0c004c;
        public static int common_nfc_book_detail=0x7f0c004d;
        public static int common_tab=0x7f0c004e;
        public static int dialog_cell=0x7f0c0061;
        public static int dialog_download=0x7f0c0062;
        public static int ebook_category_cell=0x7f0c0063;
        public static int ebook_detail=0x7f0c0064;
        public static int ebook_list=0x7f0c0065;
        public static int ebook_list_cell=0x7f0c0066;
        public static int ebook_main=0x7f0c0067;
        public static int ebook_main_cell_list=0x7f0c0068;
        public static int ebook_main_cell_shelf=0x7f0c0069;
        public static int ebook_main_cell_shelf_small=0x7f0c006a;
        public static int ebook_main_content=0x7f0c006b;
        public static int ebook_search_cell=0x7f0c006c;
        public static int ebook_search_cell_lib=0x7f0c006d;
        public static int ebook_search_list=0x7f0c006e;
        public static int eco_common_sliding_down_item=0x7f0c006f;
        public static int eco_sliding_down_button=0x7f0c0070;
        public static int lib_book_detail=0x7f0c0079;
        public static int lib_book_detail_ill=0x7f0c007a;
        public static int lib_book_detail_muin=0x7f0c007b;
        public static int lib_book_search=0x7f0c007c;
        public static int lib_book_search_cell=0x7f0c007d;
        public static int lib_book_search_keyword=0x7f0c007e;
        public static int lib_book_search_keyword_menu=0x7f0c007f;
        /**
         * lib_card_family and lib_family_manage each have a base layout plus _cell and _dadae
         * variants, and lib_card_family also has _dangjin. Each variant is its own layout, so a
         * view id is found after inflating one variant only if that variant declares it.
         */
        public static int lib_card_family=0x7f0c0080;
        public static int lib_card_family_cell=0x7f0c0081;
        public static int lib_card_family_dadae=0x7f0c0082;
        public static int lib_card_family_dangjin=0x7f0c0083;
        public static int lib_country_map=0x7f0c0084;
        public static int lib_family_manage=0x7f0c0085;
        public static int lib_family_manage_cell=0x7f0c0086;
        public static int lib_family_manage_dadae=0x7f0c0087;
        public static int lib_list_loan=0x7f0c0088;
        public static int lib_list_loan_best_cell=0x7f0c0089;
        public static int lib_list_loan_best_new=0x7f0c008a;
        public static int lib_list_loan_history_cell=0x7f0c008b;
        public static int lib_list_loan_new_cell=0x7f0c008c;
        public static int lib_list_loan_reserve_cell=0x7f0c008d;
        public static int lib_list_loan_state=0x7f0c008e;
        public static int lib_list_loan_state_cell=0x7f0c008f;
        public static int lib_login=0x7f0c0090;
        public static int lib_main=0x7f0c0091;
        public static int lib_main_content=0x7f0c0092;
        /**
         * The six lib_main_content_card entries (base, _card, _card_enlarge, _card_portrait,
         * _login and _temp) run consecutively from 0x7f0c0093 to 0x7f0c0098.
         */
        public static int lib_main_content_card=0x7f0c0093;
        public static int lib_main_content_card_card=0x7f0c0094;
        public static int lib_main_content_card_card_enlarge=0x7f0c0095;
        public static int lib_main_content_card_card_portrait=0x7f0c0096;
        public static int lib_main_content_card_login=0x7f0c0097;
        public static int lib_main_content_card_temp=0x7f0c0098;
        public static int lib_main_content_home=0x7f0c0099;
        public static int lib_main_content_home_cell=0x7f0c009a;
        public static int lib_main_content_home_cell_chungnam=0x7f0c009b;
        public static int lib_main_content_info=0x7f0c009c;
        public static int lib_main_menu_cell=0x7f0c009d;
        public static int lib_map=0x7f0c009e;
        public static int lib_search_list=0x7f0c009f;
        public static int lib_search_list_cell=0x7f0c00a0;
        public static int libropia=0x7f0c00a1;
        public static int libropia_change_pw=0x7f0c00a2;
        public static int libropia_notice=0x7f0c00a3;
        public static int libropia_user_agree=0x7f0c00a4;
        public static int libropia_user_agree_fulltext=0x7f0c00a5;
        public static int libropia_user_info=0x7f0c00a6;
        public static int libropia_user_login=0x7f0c00a7;
        public static int libropia_user_regist=0x7f0c00a8;
        public static int libropia_user_regist_email=0x7f0c00a9;
        public static int libropia_userpw=0x7f0c00aa;
        public static int listfooter=0x7f0c00ab;
        public static int mylib_add_shelf=0x7f0c00e1;
        public static int mylib_add_shelf_book=0x7f0c00e2;
        public static int mylib_main=0x7f0c00e3;
        public static int mylib_main_content=0x7f0c00e4;
        public static int mylib_main_menu_cell=0x7f0c00e5;
        public static int mylib_main_shelf=0x7f0c00e6;
        public static int mylib_shelf_book_modify=0x7f0c00e7;
        public static int mylib_web_search=0x7f0c00e8;
        public static int mylib_web_search_apply=0x7f0c00e9;
        public static int mylib_web_search_detail=0x7f0c00ea;
        public static int mylib_web_search_state_cell=0x7f0c00eb;
        public static int newbook_detail=0x7f0c00ec;
        public static int newbook_list=0x7f0c00ed;
        public static int newbook_list_cell=0x7f0c00ee;
        public static int newbook_main=0x7f0c00ef;
        public static int newbook_main_cell=0x7f0c00f0;
        public static int nfclib_menu=0x7f0c00f1;
        public static int push_msg=0x7f0c0114;
        public static int report_dialog=0x7f0c011f;
        public static int setting_leave=0x7f0c012b;
        public static int setting_main=0x7f0c012c;
        public static int user_comment_book_detail=0x7f0c0152;
        public static int user_comment_book_detail_cell=0x7f0c0153;
        public static int user_comment_book_list=0x7f0c0154;
        public static int user_comment_book_list_cell=0x7f0c0155;
        public static int user_comment_regist=0x7f0c0156;
        public static int user_help=0x7f0c0157;
        public static int user_review_list=0x7f0c0158;
        public static int user_review_list_cell=0x7f0c0159;
        public static int user_review_regist=0x7f0c015a;
        public static int webview_homepage=0x7f0c0161;
        public static int webview_libropia=0x7f0c0162;

        private layout() {}
    }

    /**
     * Raw resources, opened as an InputStream with Resources.openRawResource or, for sound, with
     * calls such as MediaPlayer.create or SoundPool.load. A stream obtained this way stays open
     * until the caller closes it.
     */
    public static final class raw {
        public static int beacon=0x7f100000;
        public static int beep=0x7f100001;
        public static int cne=0x7f100002;
        public static int innepub=0x7f100003;
        public static int template=0x7f100004;
        public static int templatejs=0x7f100005;

        private raw() {}
    }

    /**
     * String resources, read with getString or getText. A format string takes its arguments as
     * getString(id, args...), and too few arguments throw MissingFormatArgumentException only at
     * run time.
     */
    public static final class string {
        public static int ad_key=0x7f110020;
        public static int answer=0x7f110030;
        public static int app_id=0x7f110031;
        public static int app_name=0x7f110032;
        public static int can_not_find_location_msg=0x7f110042;
        public static int contents_contact=0x7f11005a;
        public static int contents_text=0x7f11005b;
        public static int default_web_client_id=0x7f110060;
        public static int deny_message_essential_permission=0x7f110061;
        public static int device_type=0x7f110062;
        public static int download_progress_format=0x7f110068;
        public static int download_progress_format_suffix_bytes=0x7f110069;
        public static int download_progress_format_suffix_percentage=0x7f11006a;
        public static int ebook_user_selected_lib_code=0x7f11006d;
        public static int error_no_opf=0x7f110071;
        public static int error_opens_drm_auth_handler=0x7f110072;
        public static int error_opens_drm_license=0x7f110073;
        public static int error_opens_open=0x7f110074;
        public static int error_out_of_memory=0x7f110075;
        public static int file_provider_authority=0x7f11007b;
        public static int firebase_database_url=0x7f11007c;
        public static int gcm_defaultSenderId=0x7f11007d;
        public static int google_api_key=0x7f11007e;
        public static int google_app_id=0x7f11007f;
        public static int google_crash_reporting_api_key=0x7f110080;
        public static int google_storage_bucket=0x7f110081;
        public static int hello_world=0x7f110083;
        public static int in_out_file_name=0x7f11008c;
        public static int invalid_scheme_call=0x7f1100a5;
        public static int key_btn_login_list=0x7f1100a7;
        public static int key_btn_login_sms=0x7f1100a8;
        public static int key_user_help=0x7f1100a9;
        /**
         * Code that needs the text of last_user_no or the other last_ entries must pass the id to
         * getString first. Using the int itself gives a number, not the text.
         */
        public static int last_lib_use_position=0x7f110131;
        public static int last_mylib_use_position=0x7f110132;
        public static int last_select_user_use_lib_code=0x7f110133;
        public static int last_user_no=0x7f110134;
        public static int last_user_use_lib_code=0x7f110135;
        public static int lib_add_url=0x7f110136;
        public static int lib_card_temp_complete_msg=0x7f110137;
        public static int lib_card_temp_content_msg=0x7f110138;
        public static int lib_card_temp_delete_msg=0x7f110139;
        public static int lib_card_temp_dupdelete_msg=0x7f11013a;
        public static int lib_card_temp_edit_hint_msg=0x7f11013b;
        public static int lib_card_temp_input_msg=0x7f11013c;
        public static int lib_card_temp_make_msg=0x7f11013d;
        public static int lib_card_temp_qrder_msg=0x7f11013e;
        public static int lib_card_temp_success_msg=0x7f11013f;
        public static int lib_card_temp_title_msg=0x7f110140;
        public static int lib_card_temp_userno_input_msg=0x7f110141;
        public static int lib_card_temp_usernumber_msg=0x7f110142;
        public static int lib_in_out_check_msg_n=0x7f110143;
        public static int lib_in_out_check_msg_y=0x7f110144;
        public static int libropia_is_temp_user=0x7f110145;
        public static int libropia_login_id=0x7f110146;
        public static int libropia_login_no=0x7f110147;
        public static int libropia_login_pw=0x7f110148;
        public static int libropia_notice_flag=0x7f110149;
        public static int libropia_smart_login_no=0x7f11014a;
        public static int libropia_user_agreement=0x7f11014b;
        public static int libropia_user_nickname=0x7f11014c;
        public static int libropia_user_sex=0x7f11014d;
        public static int loading_description_load_libraries=0x7f11014e;
        public static int loading_description_load_library_books=0x7f11014f;
        public static int loading_description_open_book=0x7f110150;
        public static int login_window_msg=0x7f110151;
        public static int login_window_msg_homepage=0x7f110152;
        public static int menu_settings=0x7f11016c;
        public static int msg_beacon_scan=0x7f11017f;
        public static int msg_can_not_communication=0x7f110191;
        public static int msg_download_complete=0x7f1101be;
        public static int msg_error=0x7f1101bf;
        public static int msg_exit=0x7f1101ca;
        public static int msg_gijang_wish=0x7f1101d1;
        public static int msg_libropia_card_offline=0x7f1101d4;
        public static int msg_libropia_change_pw=0x7f1101d5;
        public static int msg_libropia_chnage_pw_info=0x7f1101d6;
        public static int msg_libropia_chnage_pw_info1=0x7f1101d7;
        public static int msg_libropia_chnage_pw_phone=0x7f1101d8;
        public static int msg_libropia_leave=0x7f1101d9;
        public static int msg_libropia_lib_login=0x7f1101da;
        public static int msg_libropia_lib_login_detail=0x7f1101db;
        public static int msg_libropia_login1=0x7f1101dc;
        public static int msg_libropia_login2=0x7f1101dd;
        public static int msg_libropia_regist=0x7f1101de;
        public static int msg_libropia_regist_simple=0x7f1101df;
        public static int msg_no_data=0x7f110205;
        public static int msg_permission_info=0x7f110215;
        public static int msg_smart_libary=0x7f110223;
        public static int msg_usb_mount=0x7f110243;
        /**
         * opens_provider_id_bp, _cne, _gd and _jh share their suffixes with url_service_host_bp,
         * _cne, _gd and _jh further down, and both groups run in the same order on consecutive
         * values. For the k-th suffix, the provider id is 0x7f11026e + k − 1 and the host is
         * 0x7f1102e8 + k − 1.
         */
        public static int opens_provider_id_bp=0x7f11026e;
        public static int opens_provider_id_cne=0x7f11026f;
        public static int opens_provider_id_gd=0x7f110270;
        public static int opens_provider_id_jh=0x7f110271;
        public static int opens_provider_server_url=0x7f110272;
        public static int pref_library_url=0x7f110278;
        public static int pref_user_id=0x7f110279;
        public static int project_id=0x7f11027b;
        public static int sa_1=0x7f11027f;
        public static int sa_2=0x7f110280;
        public static int sdcard_dir_name=0x7f110283;
        public static int show_libropia_push_use=0x7f11028b;
        public static int title_activity_beacon_test=0x7f1102ba;
        public static int title_activity_event=0x7f1102bc;
        public static int title_activity_event_avtivity=0x7f1102bd;
        public static int title_activity_lib_list_app_mark=0x7f1102be;
        public static int title_activity_show_push=0x7f1102c1;
        public static int title_activity_video=0x7f1102c2;
        public static int title_chungnam=0x7f1102c4;
        public static int toast_fail_to_add_local_book=0x7f1102c9;
        public static int toast_fail_to_download_book=0x7f1102ca;
        public static int toast_fail_to_load_library_books=0x7f1102cb;
        public static int toast_fail_to_load_license=0x7f1102cc;
        public static int toast_fail_to_load_opens_drm=0x7f1102cd;
        public static int toast_fail_to_load_plug_pdf=0x7f1102ce;
        public static int toast_fail_to_open_store=0x7f1102cf;
        public static int toast_fail_to_read_book=0x7f1102d0;
        public static int toast_finish_app=0x7f1102d1;
        public static int toast_invalid_file=0x7f1102d3;
        /**
         * url_libropia_notice and url_libropia_notice_test are separate entries, as are
         * url_libropia_web and url_libropia_web_test. Nothing in this holder links a pair, so the
         * choice between them is made only by which field a caller names.
         */
        public static int url_libropia=0x7f1102dd;
        public static int url_libropia_agreement=0x7f1102de;
        public static int url_libropia_ebook_detail=0x7f1102df;
        public static int url_libropia_ebook_platform=0x7f1102e0;
        public static int url_libropia_ebook_server=0x7f1102e1;
        public static int url_libropia_notice=0x7f1102e2;
        public static int url_libropia_notice_test=0x7f1102e3;
        public static int url_libropia_smartLibrary=0x7f1102e4;
        public static int url_libropia_web=0x7f1102e5;
        public static int url_libropia_web1=0x7f1102e6;
        public static int url_libropia_web_test=0x7f1102e7;
        public static int url_service_host_bp=0x7f1102e8;
        public static int url_service_host_cne=0x7f1102e9;
        public static int url_service_host_gd=0x7f1102ea;
        public static int url_service_host_jh=0x7f1102eb;
        public static int url_settings_admin=0x7f1102ec;
        public static int url_settings_notice=0x7f1102ed;
        public static int url_settings_qna=0x7f1102ee;
        public static int url_settings_useguide=0x7f1102ef;
        public static int url_sso_chungnam=0x7f1102f0;
        public static int version_default_db=0x7f1102f1;
        public static int version_ebook=0x7f1102f2;
        public static int viewer_library_code_check=0x7f1102f5;
        public static int ys_beacon_uuid=0x7f1102f7;

        private string() {}
    }

    /**
     * Style and theme resources, passed to calls such as setTheme, a Dialog constructor or
     * PopupWindow.setAnimationStyle. The Animations_ entries combine PopDownMenu or PopUpMenu with
     * Center, Left, Reflect or Right. That gives eight variants plus the two bare menu styles and
     * Animations itself, on the consecutive values 0x7f120008 to 0x7f120012.
     */
    public static final class style {
        public static int Animations=0x7f120008;
        public static int Animations_PopDownMenu=0x7f120009;
        public static int Animations_PopDownMenu_Center=0x7f12000a;
        public static int Animations_PopDownMenu_Left=0x7f12000b;
        public static int Animations_PopDownMenu_Reflect=0x7f12000c;
        public static int Animations_PopDownMenu_Right=0x7f12000d;
        public static int Animations_PopUpMenu=0x7f12000e;
        public static int Animations_PopUpMenu_Center=0x7f12000f;
        public static int Animations_PopUpMenu_Left=0x7f120010;
        public static int Animations_PopUpMenu_Reflect=0x7f120011;
        public static int Animations_PopUpMenu_Right=0x7f120012;
        /**
         * A theme applied with setTheme affects only views inflated after the call. In an
         * activity, setTheme with AppBaseTheme or TranslucentTheme has to come before
         * setContentView.
         */
        public static int AppBaseTheme=0x7f120013;
        public static int Dialog=0x7f1200f2;
        public static int TranslucentTheme=0x7f12021b;
        public static int libropiaProgress=0x7f1202e6;
        public static int starRatingBarLarge=0x7f1202e7;
        public static int starRatingBarSmall=0x7f1202e8;

        private style() {}
    }

    /**
     * Attribute sets for custom views. Each int[] lists attr ids, and each companion int is an
     * index into that array. obtainStyledAttributes(attrs, PageIndicator) returns a TypedArray
     * whose slot i holds the value for PageIndicator[i], read with calls such as
     * getBoolean(PageIndicator_fades, default). The arrays are kept in ascending order, which that
     * lookup relies on, and the caller must recycle the TypedArray when done.
     */
    public static final class styleable {
        /**
         * Its five elements rise from 0x010100d4 to 0x7f0402cc, and the index constants 0 to 4
         * below follow that order: index 1 is 0x7f040162, the same value as attr.fadeDelay. Adding
         * an attribute means inserting it at its sorted position and renumbering every index
         * constant after it. The array is a single shared object, so writing an element changes
         * what all later lookups read.
         */
        public static int[] PageIndicator={0x010100d4, 0x7f040162, 0x7f040163, 0x7f040164, 0x7f0402cc};
        /**
         * Index 0 reads the one element that is not taken from this file's attr holder,
         * 0x010100d4, and the field name marks it with an android prefix.
         */
        public static int PageIndicator_android_background=0x00000000;
        public static int PageIndicator_fadeDelay=0x00000001;
        public static int PageIndicator_fadeLength=0x00000002;
        public static int PageIndicator_fades=0x00000003;
        public static int PageIndicator_selectedColor=0x00000004;
        /**
         * Six attribute ids in ascending order, indexed in that order by
         * SlidingLayer_closeOnTapEnabled (0) through SlidingLayer_stickTo (5). So stickTo, the
         * largest value, is read at index 5.
         */
        public static int[] SlidingLayer={0x7f0400bc, 0x7f040280, 0x7f040287, 0x7f0402cf, 0x7f0402d0, 0x7f0402fe};
        public static int SlidingLayer_closeOnTapEnabled=0x00000000;
        public static int SlidingLayer_offsetWidth=0x00000001;
        public static int SlidingLayer_openOnTapEnabled=0x00000002;
        public static int SlidingLayer_shadowDrawable=0x00000003;
        public static int SlidingLayer_shadowWidth=0x00000004;
        public static int SlidingLayer_stickTo=0x00000005;
        /**
         * A one-element set holding attr.selectableItemBackground, so index 0 is its only valid
         * position in a TypedArray built from it.
         */
        public static int[] Theme={0x7f0402ca};
        public static int Theme_selectableItemBackground=0x00000000;
        /**
         * Another one-element set, holding attr.UnderlinePageIndicatorStyle at index 0.
         */
        public static int[] ViewPagerIndicator={0x7f040000};
        public static int ViewPagerIndicator_UnderlinePageIndicatorStyle=0x00000000;

        private styleable() {}
    }

    /**
     * XML resources, opened with Resources.getXml as an XmlResourceParser that the caller closes
     * after reading. The three entries are the adjacent values 0x7f140000 to 0x7f140002.
     */
    public static final class xml {
        public static int file_path=0x7f140000;
        public static int network_security_config=0x7f140001;
        public static int nfc_tech_filter=0x7f140002;

        private xml() {}
    }
}
