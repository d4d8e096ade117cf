/*
 * Holds attribute tables: each int[] lists attribute resource IDs in ascending order, and each
 * Name_attr int constant is the position of one attribute inside the array called Name. The IDs in
 * the arrays whose constants have no android_ prefix run consecutively from one array to the next,
 * from 2130771968 up to 2130772171, while the ProgressBar, SeekBar and Theme arrays use a
 * separate, lower range. An index constant is the slot a TypedArray obtained with its array uses,
 * so reordering any array means renumbering every constant that points into it.
 */
package unnamed;

/**
 * A final class with only a nested holder and no state or methods, so it is never meant to be
 * instantiated or subclassed.
 */
public final class ResourceIds {
    /**
     * Constants here are sorted by name rather than by array position, so an array is normally
     * followed by its own index constants. The SeekBar and Theme groups break that pattern: their
     * index constants land after other groups because of how the names sort.
     */
    public static final class Styleable {
        /**
         * Three attribute IDs whose constants below keep the listing order: adSize is 0, adSizes
         * is 1 and adUnitId is 2.
         */
        public static final int[] AdsAttrs = {2130771968, 2130771969, 2130771970};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        /**
         * A single-entry array, so its one index constant can only be 0.
         */
        public static final int[] JBlockingImageView = {2130771971};
        public static final int JBlockingImageView_shouldBlockLayout = 0;
        /**
         * Seven entries, while the constants below are alphabetical, so their values jump.
         * normal_image is 0, pressed_image is 1, max_pos is 2, moving_mode is 3, num_clicks is 4,
         * max_angle is 5 and zero_angle is 6.
         */
        public static final int[] JRotateImageButton = {2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978};
        /**
         * Index 5 selects the sixth ID, 2130771977; counting from 2130771972 at slot 0 gives
         * 2130771972 + 5.
         */
        public static final int JRotateImageButton_max_angle = 5;
        public static final int JRotateImageButton_max_pos = 2;
        public static final int JRotateImageButton_moving_mode = 3;
        public static final int JRotateImageButton_normal_image = 0;
        public static final int JRotateImageButton_num_clicks = 4;
        public static final int JRotateImageButton_pressed_image = 1;
        public static final int JRotateImageButton_zero_angle = 6;
        /**
         * Three entries whose slots run opposite to the alphabetical listing below:
         * imageAspectRatioAdjust is 0, imageAspectRatio is 1 and circleCrop is 2.
         */
        public static final int[] LoadingImageView = {2130771979, 2130771980, 2130771981};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        /**
         * Fifteen entries, with each position from 0 to 14 named by exactly one of the fifteen
         * constants that follow. The shadow attributes take slots 0 to 7, typeface takes 8, the
         * foreground and background take 9 and 10, and the stroke attributes take 11 to 14.
         */
        public static final int[] MagicTextView = {2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996};
        public static final int MagicTextView_innerShadowColor = 0;
        public static final int MagicTextView_innerShadowDx = 2;
        public static final int MagicTextView_innerShadowDy = 3;
        public static final int MagicTextView_innerShadowRadius = 1;
        public static final int MagicTextView_mt_background = 10;
        public static final int MagicTextView_mt_foreground = 9;
        public static final int MagicTextView_outerShadowColor = 4;
        public static final int MagicTextView_outerShadowDx = 6;
        public static final int MagicTextView_outerShadowDy = 7;
        public static final int MagicTextView_outerShadowRadius = 5;
        public static final int MagicTextView_strokeColor = 13;
        public static final int MagicTextView_strokeJoinStyle = 14;
        public static final int MagicTextView_strokeMiter = 12;
        /**
         * Worked example: slot 11 is 2130771982 + 11 = 2130771993, the twelfth ID in the array
         * above.
         */
        public static final int MagicTextView_strokeWidth = 11;
        public static final int MagicTextView_typeface = 8;
        /**
         * Sixteen entries, with slots 0 to 15 each named once below. mapType sits at 0 and the
         * camera attributes at 1 to 5, ahead of the ui and view options.
         */
        public static final int[] MapAttrs = {2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005, 2130772006, 2130772007, 2130772008, 2130772009, 2130772010, 2130772011, 2130772012};
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_liteMode = 6;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 7;
        /**
         * uiMapToolbar is listed right after uiCompass only because of sorting. Its index is 15,
         * the last slot of the sixteen-entry array, so its attribute ID is 2130772012.
         */
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_zOrderOnTop = 14;
        /**
         * Eight IDs from the lower range, still in ascending order. The constants map maxWidth to
         * 0, maxHeight to 1, max to 2, progress to 3, secondaryProgress to 4, progressDrawable to
         * 5, minWidth to 6 and minHeight to 7.
         */
        public static final int[] ProgressBar = {16843039, 16843040, 16843062, 16843063, 16843064, 16843068, 16843071, 16843072};
        public static final int ProgressBar_android_max = 2;
        public static final int ProgressBar_android_maxHeight = 1;
        public static final int ProgressBar_android_maxWidth = 0;
        public static final int ProgressBar_android_minHeight = 7;
        public static final int ProgressBar_android_minWidth = 6;
        public static final int ProgressBar_android_progress = 3;
        public static final int ProgressBar_android_progressDrawable = 5;
        public static final int ProgressBar_android_secondaryProgress = 4;
        /**
         * Two entries whose index constants come three lines later, after the SeekBarPreference
         * group, because the names sort that way.
         */
        public static final int[] SeekBar = {16843074, 16843075};
        /**
         * Two custom entries: offset is slot 0 and resetvalue is slot 1.
         */
        public static final int[] SeekBarPreference = {2130772013, 2130772014};
        public static final int SeekBarPreference_offset = 0;
        public static final int SeekBarPreference_resetvalue = 1;
        /**
         * Despite following the SeekBarPreference constants, this and the next constant index the
         * two-entry SeekBar array declared above SeekBarPreference, so thumb is 16843074 and
         * thumbOffset is 16843075.
         */
        public static final int SeekBar_android_thumb = 0;
        public static final int SeekBar_android_thumbOffset = 1;
        /**
         * One entry, so orientations can only be slot 0.
         */
        public static final int[] SlidingTab = {2130772015};
        public static final int SlidingTab_orientations = 0;
        /**
         * One entry, whose sole index constant, Theme_android_disabledAlpha, is declared much
         * further down after all the ThemeAttrs constants.
         */
        public static final int[] Theme = {16842803};
        /**
         * Seventy-two entries, from 2130772016 to 2130772087. Their index constants are not next
         * to this array but after the ThemeAttrsPlayer group, and each slot from 0 to 71 is named
         * by exactly one of them.
         */
        public static final int[] ThemeAttrs = {2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040, 2130772041, 2130772042, 2130772043, 2130772044, 2130772045, 2130772046, 2130772047, 2130772048, 2130772049, 2130772050, 2130772051, 2130772052, 2130772053, 2130772054, 2130772055, 2130772056, 2130772057, 2130772058, 2130772059, 2130772060, 2130772061, 2130772062, 2130772063, 2130772064, 2130772065, 2130772066, 2130772067, 2130772068, 2130772069, 2130772070, 2130772071, 2130772072, 2130772073, 2130772074, 2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082, 2130772083, 2130772084, 2130772085, 2130772086, 2130772087};
        /**
         * Fourteen entries, with slots 0 to 13 each named once below. The list attributes take 0
         * to 4, the title color 5, and the remaining background, text and image attributes 6 to
         * 13.
         */
        public static final int[] ThemeAttrsDlg = {2130772088, 2130772089, 2130772090, 2130772091, 2130772092, 2130772093, 2130772094, 2130772095, 2130772096, 2130772097, 2130772098, 2130772099, 2130772100, 2130772101};
        public static final int ThemeAttrsDlg_dialog_background = 6;
        public static final int ThemeAttrsDlg_dialog_button_background = 8;
        public static final int ThemeAttrsDlg_dialog_button_divider = 7;
        public static final int ThemeAttrsDlg_dialog_image_bg = 12;
        public static final int ThemeAttrsDlg_dialog_list_bg = 0;
        public static final int ThemeAttrsDlg_dialog_list_divider = 1;
        public static final int ThemeAttrsDlg_dialog_list_item_bg = 2;
        public static final int ThemeAttrsDlg_dialog_list_item_line1 = 3;
        public static final int ThemeAttrsDlg_dialog_list_item_line2 = 4;
        public static final int ThemeAttrsDlg_dialog_secondary_text_color = 13;
        public static final int ThemeAttrsDlg_dialog_text_background = 10;
        public static final int ThemeAttrsDlg_dialog_text_color = 9;
        public static final int ThemeAttrsDlg_dialog_text_label_bg = 11;
        public static final int ThemeAttrsDlg_dialog_title_color = 5;
        /**
         * Thirty-two entries, from 2130772102 to 2130772133, with slots 0 to 31 each named once
         * below. The tag, time and position attributes come first, then the dividers, toolbar and
         * volume-button icons, and the seekbar and volume bar drawables last at 26 to 31.
         */
        public static final int[] ThemeAttrsPlayer = {2130772102, 2130772103, 2130772104, 2130772105, 2130772106, 2130772107, 2130772108, 2130772109, 2130772110, 2130772111, 2130772112, 2130772113, 2130772114, 2130772115, 2130772116, 2130772117, 2130772118, 2130772119, 2130772120, 2130772121, 2130772122, 2130772123, 2130772124, 2130772125, 2130772126, 2130772127, 2130772128, 2130772129, 2130772130, 2130772131, 2130772132, 2130772133};
        public static final int ThemeAttrsPlayer_player_curpos = 6;
        public static final int ThemeAttrsPlayer_player_curpos_bg = 8;
        public static final int ThemeAttrsPlayer_player_curpos_shadow = 7;
        /**
         * Slot 24 falls between the volume-button icons at 22 and 23 and show_nowplaying at 25,
         * though it is listed first alphabetically.
         */
        public static final int ThemeAttrsPlayer_player_go_back = 24;
        public static final int ThemeAttrsPlayer_player_lower_divider_1 = 11;
        public static final int ThemeAttrsPlayer_player_lower_divider_2 = 12;
        public static final int ThemeAttrsPlayer_player_seekbar_bg = 26;
        public static final int ThemeAttrsPlayer_player_seekbar_progress = 27;
        public static final int ThemeAttrsPlayer_player_seekbar_thumb = 28;
        public static final int ThemeAttrsPlayer_player_show_nowplaying = 25;
        public static final int ThemeAttrsPlayer_player_tag_primary = 0;
        public static final int ThemeAttrsPlayer_player_tag_primary_shadow = 1;
        public static final int ThemeAttrsPlayer_player_tag_secondary = 2;
        public static final int ThemeAttrsPlayer_player_tag_secondary_shadow = 3;
        public static final int ThemeAttrsPlayer_player_tb_add = 21;
        public static final int ThemeAttrsPlayer_player_tb_balance = 19;
        public static final int ThemeAttrsPlayer_player_tb_eq = 13;
        public static final int ThemeAttrsPlayer_player_tb_lyrics = 15;
        public static final int ThemeAttrsPlayer_player_tb_mute = 16;
        public static final int ThemeAttrsPlayer_player_tb_preference = 18;
        public static final int ThemeAttrsPlayer_player_tb_sfx = 14;
        public static final int ThemeAttrsPlayer_player_tb_timer = 17;
        public static final int ThemeAttrsPlayer_player_tb_vflipper = 20;
        public static final int ThemeAttrsPlayer_player_time = 4;
        public static final int ThemeAttrsPlayer_player_time_shadow = 5;
        public static final int ThemeAttrsPlayer_player_upper_divider_1 = 9;
        public static final int ThemeAttrsPlayer_player_upper_divider_2 = 10;
        public static final int ThemeAttrsPlayer_player_vb_cast = 23;
        public static final int ThemeAttrsPlayer_player_vb_mute = 22;
        public static final int ThemeAttrsPlayer_player_volbar_bg = 29;
        public static final int ThemeAttrsPlayer_player_volbar_progress = 30;
        public static final int ThemeAttrsPlayer_player_volbar_thumb = 31;
        /**
         * From here down to the Theme constant, every value indexes the seventy-two-entry
         * ThemeAttrs array, not the ThemeAttrsPlayer array just above.
         */
        public static final int ThemeAttrs_browser_bg_grid = 1;
        public static final int ThemeAttrs_browser_bg_list = 0;
        public static final int ThemeAttrs_browser_divider = 2;
        public static final int ThemeAttrs_browser_grid_checkbox_bg = 25;
        public static final int ThemeAttrs_browser_item_bg_child = 28;
        public static final int ThemeAttrs_browser_item_bg_current = 27;
        public static final int ThemeAttrs_browser_item_bg_normal = 26;
        public static final int ThemeAttrs_browser_item_bg_separator = 29;
        public static final int ThemeAttrs_browser_item_context_menu_grid = 47;
        public static final int ThemeAttrs_browser_item_context_menu_list = 46;
        public static final int ThemeAttrs_browser_item_grid1_curpos = 38;
        public static final int ThemeAttrs_browser_item_grid1_duration = 39;
        public static final int ThemeAttrs_browser_item_grid1_line1 = 36;
        public static final int ThemeAttrs_browser_item_grid1_line2 = 37;
        public static final int ThemeAttrs_browser_item_grid2_curpos = 42;
        public static final int ThemeAttrs_browser_item_grid2_duration = 43;
        public static final int ThemeAttrs_browser_item_grid2_line1 = 40;
        public static final int ThemeAttrs_browser_item_grid2_line2 = 41;
        public static final int ThemeAttrs_browser_item_horz_expander = 45;
        public static final int ThemeAttrs_browser_item_list_curpos = 33;
        public static final int ThemeAttrs_browser_item_list_duration = 34;
        public static final int ThemeAttrs_browser_item_list_fileext = 35;
        public static final int ThemeAttrs_browser_item_list_line1 = 30;
        public static final int ThemeAttrs_browser_item_list_line2 = 31;
        public static final int ThemeAttrs_browser_item_list_line3 = 32;
        public static final int ThemeAttrs_browser_item_play_indicator = 44;
        public static final int ThemeAttrs_browser_menu = 3;
        public static final int ThemeAttrs_browser_nowplaying_bg = 4;
        public static final int ThemeAttrs_browser_nowplaying_curpos_bg = 5;
        public static final int ThemeAttrs_browser_nowplaying_curpos_text = 6;
        public static final int ThemeAttrs_browser_nowplaying_divider = 7;
        public static final int ThemeAttrs_browser_nowplaying_line1 = 8;
        public static final int ThemeAttrs_browser_nowplaying_line2 = 9;
        public static final int ThemeAttrs_browser_nowplaying_text_bg = 10;
        public static final int ThemeAttrs_browser_selecttoolbar_add = 22;
        public static final int ThemeAttrs_browser_selecttoolbar_bg = 16;
        public static final int ThemeAttrs_browser_selecttoolbar_cancel = 24;
        public static final int ThemeAttrs_browser_selecttoolbar_check = 19;
        public static final int ThemeAttrs_browser_selecttoolbar_divider = 17;
        public static final int ThemeAttrs_browser_selecttoolbar_edit = 21;
        public static final int ThemeAttrs_browser_selecttoolbar_play = 23;
        public static final int ThemeAttrs_browser_selecttoolbar_text = 18;
        public static final int ThemeAttrs_browser_selecttoolbar_toggle = 20;
        public static final int ThemeAttrs_browser_topstatusbar_bg = 11;
        public static final int ThemeAttrs_browser_topstatusbar_context_menu = 15;
        public static final int ThemeAttrs_browser_topstatusbar_divider = 14;
        public static final int ThemeAttrs_browser_topstatusbar_info1 = 12;
        public static final int ThemeAttrs_browser_topstatusbar_info2 = 13;
        /**
         * The button bar group takes slots 48 to 56: style at 48, text at 49, then the icons at 50
         * to 56.
         */
        public static final int ThemeAttrs_buttonbar_icon_album = 51;
        public static final int ThemeAttrs_buttonbar_icon_artist = 50;
        public static final int ThemeAttrs_buttonbar_icon_folder = 53;
        public static final int ThemeAttrs_buttonbar_icon_genre = 55;
        public static final int ThemeAttrs_buttonbar_icon_network = 56;
        public static final int ThemeAttrs_buttonbar_icon_playlist = 54;
        public static final int ThemeAttrs_buttonbar_icon_song = 52;
        public static final int ThemeAttrs_buttonbar_style = 48;
        public static final int ThemeAttrs_buttonbar_text = 49;
        /**
         * The checkbox, edittext and drawer attributes take slots 63 to 71, after the preference
         * icons at 57 to 62.
         */
        public static final int ThemeAttrs_checkbox_bg = 63;
        public static final int ThemeAttrs_drawer_background = 65;
        public static final int ThemeAttrs_drawer_divider = 66;
        public static final int ThemeAttrs_drawer_divider_separator = 67;
        public static final int ThemeAttrs_drawer_icon_search = 70;
        public static final int ThemeAttrs_drawer_icon_select = 71;
        public static final int ThemeAttrs_drawer_item_normal_bg = 68;
        public static final int ThemeAttrs_drawer_item_other_bg = 69;
        public static final int ThemeAttrs_edittext_bg = 64;
        public static final int ThemeAttrs_pref_icon_about = 62;
        public static final int ThemeAttrs_pref_icon_browser = 57;
        public static final int ThemeAttrs_pref_icon_misc = 61;
        public static final int ThemeAttrs_pref_icon_playback = 59;
        public static final int ThemeAttrs_pref_icon_player = 58;
        public static final int ThemeAttrs_pref_icon_screen = 60;
        /**
         * Indexes the one-entry Theme array, so its only valid value is 0, which selects 16842803.
         */
        public static final int Theme_android_disabledAlpha = 0;
        /**
         * Four entries. appTheme and environment are slots 0 and 1, while fragmentStyle is 2 and
         * fragmentMode is 3, the reverse of their listing order.
         */
        public static final int[] WalletFragmentOptions = {2130772134, 2130772135, 2130772136, 2130772137};
        public static final int WalletFragmentOptions_appTheme = 0;
        public static final int WalletFragmentOptions_environment = 1;
        public static final int WalletFragmentOptions_fragmentMode = 3;
        public static final int WalletFragmentOptions_fragmentStyle = 2;
        /**
         * Eleven entries, with slots 0 to 10 each named once below. The buy button's height,
         * width, text and appearance take 0 to 3, and the masked wallet details attributes take 4
         * to 10.
         */
        public static final int[] WalletFragmentStyle = {2130772138, 2130772139, 2130772140, 2130772141, 2130772142, 2130772143, 2130772144, 2130772145, 2130772146, 2130772147, 2130772148};
        public static final int WalletFragmentStyle_buyButtonAppearance = 3;
        public static final int WalletFragmentStyle_buyButtonHeight = 0;
        public static final int WalletFragmentStyle_buyButtonText = 2;
        public static final int WalletFragmentStyle_buyButtonWidth = 1;
        public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
        public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
        public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
        public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
        public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
        /**
         * The snake_case groups from here on follow the same rule: the constants that share an
         * array's name hold positions within that array, and this one has only slot 0.
         */
        public static final int[] com_facebook_friend_picker_fragment = {2130772149};
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        /**
         * Five entries: foreground_color is 0, object_id is 1, style is 2, auxiliary_view_position
         * is 3 and horizontal_alignment is 4.
         */
        public static final int[] com_facebook_like_view = {2130772150, 2130772151, 2130772152, 2130772153, 2130772154};
        public static final int com_facebook_like_view_auxiliary_view_position = 3;
        public static final int com_facebook_like_view_foreground_color = 0;
        public static final int com_facebook_like_view_horizontal_alignment = 4;
        public static final int com_facebook_like_view_object_id = 1;
        public static final int com_facebook_like_view_style = 2;
        /**
         * Four entries whose slots 0 to 3 happen to match the alphabetical order of the constants
         * below.
         */
        public static final int[] com_facebook_login_view = {2130772155, 2130772156, 2130772157, 2130772158};
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        /**
         * Seven entries: show_pictures is 0, extra_fields is 1, show_title_bar is 2, title_text is
         * 3, done_button_text is 4, title_bar_background is 5 and done_button_background is 6.
         */
        public static final int[] com_facebook_picker_fragment = {2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165};
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        /**
         * Four entries whose slots 0 to 3 line up with the listing order below.
         */
        public static final int[] com_facebook_place_picker_fragment = {2130772166, 2130772167, 2130772168, 2130772169};
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        /**
         * The last custom array, ending the consecutive run at 2130772171. preset_size is slot 0
         * and is_cropped is slot 1.
         */
        public static final int[] com_facebook_profile_picture_view = {2130772170, 2130772171};
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
    }
}
