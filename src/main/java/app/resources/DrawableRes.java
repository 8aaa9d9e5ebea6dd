/*
 * Assigns each drawable name a fixed int through public static final constants, listed in
 * alphabetical order of name. Their values rise strictly in declaration order, from 2131230778 to
 * 2131231357. Unlike AnimatorRes, the values are not contiguous: runs of consecutive numbers are
 * split by numbers that no constant here uses, so neighbouring names can differ by more than one.
 * The ranges of the two classes do not overlap, so one int never matches a constant in both.
 */
package app.resources;

/**
 * As compile-time constants, these values are inlined into any class that names them and can serve
 * as switch case labels. Every value here is distinct, which such a switch needs.
 */
public final class DrawableRes {
  /**
   * The abc_ names form one unbroken run of 79 values, 2131230778 to 2131230856. Inside this run,
   * an entry's offset from abc_ab_share_pack_mtrl_alpha equals its position:
   * abc_btn_check_material, the fourth entry, is 2131230778 + 3 = 2131230781.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 2131230778;
  
  public static final int abc_action_bar_item_background_material = 2131230779;
  
  public static final int abc_btn_borderless_material = 2131230780;
  
  public static final int abc_btn_check_material = 2131230781;
  
  public static final int abc_btn_check_material_anim = 2131230782;
  
  public static final int abc_btn_check_to_on_mtrl_000 = 2131230783;
  
  public static final int abc_btn_check_to_on_mtrl_015 = 2131230784;
  
  public static final int abc_btn_colored_material = 2131230785;
  
  public static final int abc_btn_default_mtrl_shape = 2131230786;
  
  public static final int abc_btn_radio_material = 2131230787;
  
  public static final int abc_btn_radio_material_anim = 2131230788;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 2131230789;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 2131230790;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230791;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230792;
  
  public static final int abc_cab_background_internal_bg = 2131230793;
  
  public static final int abc_cab_background_top_material = 2131230794;
  
  public static final int abc_cab_background_top_mtrl_alpha = 2131230795;
  
  public static final int abc_control_background_material = 2131230796;
  
  public static final int abc_dialog_material_background = 2131230797;
  
  public static final int abc_edit_text_material = 2131230798;
  
  public static final int abc_ic_ab_back_material = 2131230799;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 2131230800;
  
  public static final int abc_ic_clear_material = 2131230801;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230802;
  
  public static final int abc_ic_go_search_api_material = 2131230803;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230804;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 2131230805;
  
  public static final int abc_ic_menu_overflow_material = 2131230806;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230807;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230808;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 2131230809;
  
  public static final int abc_ic_search_api_material = 2131230810;
  
  public static final int abc_ic_voice_search_api_material = 2131230811;
  
  public static final int abc_item_background_holo_dark = 2131230812;
  
  public static final int abc_item_background_holo_light = 2131230813;
  
  public static final int abc_list_divider_material = 2131230814;
  
  public static final int abc_list_divider_mtrl_alpha = 2131230815;
  
  public static final int abc_list_focused_holo = 2131230816;
  
  public static final int abc_list_longpressed_holo = 2131230817;
  
  public static final int abc_list_pressed_holo_dark = 2131230818;
  
  public static final int abc_list_pressed_holo_light = 2131230819;
  
  public static final int abc_list_selector_background_transition_holo_dark = 2131230820;
  
  public static final int abc_list_selector_background_transition_holo_light = 2131230821;
  
  public static final int abc_list_selector_disabled_holo_dark = 2131230822;
  
  public static final int abc_list_selector_disabled_holo_light = 2131230823;
  
  public static final int abc_list_selector_holo_dark = 2131230824;
  
  public static final int abc_list_selector_holo_light = 2131230825;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230826;
  
  public static final int abc_popup_background_mtrl_mult = 2131230827;
  
  public static final int abc_ratingbar_indicator_material = 2131230828;
  
  public static final int abc_ratingbar_material = 2131230829;
  
  public static final int abc_ratingbar_small_material = 2131230830;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 2131230831;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230832;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230833;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 2131230834;
  
  public static final int abc_scrubber_track_mtrl_alpha = 2131230835;
  
  public static final int abc_seekbar_thumb_material = 2131230836;
  
  public static final int abc_seekbar_tick_mark_material = 2131230837;
  
  public static final int abc_seekbar_track_material = 2131230838;
  
  public static final int abc_spinner_mtrl_am_alpha = 2131230839;
  
  public static final int abc_spinner_textfield_background_material = 2131230840;
  
  public static final int abc_star_black_48dp = 2131230841;
  
  public static final int abc_star_half_black_48dp = 2131230842;
  
  public static final int abc_switch_thumb_material = 2131230843;
  
  public static final int abc_switch_track_mtrl_alpha = 2131230844;
  
  public static final int abc_tab_indicator_material = 2131230845;
  
  public static final int abc_tab_indicator_mtrl_alpha = 2131230846;
  
  public static final int abc_text_cursor_material = 2131230847;
  
  public static final int abc_text_select_handle_left_mtrl = 2131230848;
  
  public static final int abc_text_select_handle_middle_mtrl = 2131230849;
  
  public static final int abc_text_select_handle_right_mtrl = 2131230850;
  
  public static final int abc_textfield_activated_mtrl_alpha = 2131230851;
  
  public static final int abc_textfield_default_mtrl_alpha = 2131230852;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 2131230853;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 2131230854;
  
  public static final int abc_textfield_search_material = 2131230855;
  
  /**
   * Adding one to abc_vector_test gives 2131230857, which no constant here holds. The next value
   * is avd_hide_password at 2131230876, 20 higher, so arithmetic across name groups can't locate a
   * neighbour.
   */
  public static final int abc_vector_test = 2131230856;
  
  /**
   * The two avd_ names and the four btn_checkbox_ names share one run of six values, 2131230876
   * through 2131230881.
   */
  public static final int avd_hide_password = 2131230876;
  
  public static final int avd_show_password = 2131230877;
  
  public static final int btn_checkbox_checked_mtrl = 2131230878;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230879;
  
  public static final int btn_checkbox_unchecked_mtrl = 2131230880;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230881;
  
  /**
   * btn_radio_off_mtrl is 2131230884, three above btn_checkbox_unchecked_to_checked_mtrl_animation
   * at 2131230881, so 2131230882 and 2131230883 belong to no constant here.
   */
  public static final int btn_radio_off_mtrl = 2131230884;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 2131230885;
  
  public static final int btn_radio_on_mtrl = 2131230886;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 2131230887;
  
  /**
   * The design_ run jumps 33, from 2131230887 to 2131230920, then stays contiguous for its five
   * entries up to 2131230924.
   */
  public static final int design_fab_background = 2131230920;
  
  public static final int design_ic_visibility = 2131230921;
  
  public static final int design_ic_visibility_off = 2131230922;
  
  public static final int design_password_eye = 2131230923;
  
  public static final int design_snackbar_background = 2131230924;
  
  public static final int ic_arrow_back_black_24 = 2131230962;
  
  /**
   * The six ic_call_ entries and the two ic_cl entries after them share one run, 2131230972
   * through 2131230979. ic_arrow_back_black_24 above and ic_keyboard_black_24dp below stand alone,
   * at 2131230962 and 2131231001.
   */
  public static final int ic_call_answer = 2131230972;
  
  public static final int ic_call_answer_low = 2131230973;
  
  public static final int ic_call_answer_video = 2131230974;
  
  public static final int ic_call_answer_video_low = 2131230975;
  
  public static final int ic_call_decline = 2131230976;
  
  public static final int ic_call_decline_low = 2131230977;
  
  public static final int ic_clear_black_24 = 2131230978;
  
  public static final int ic_clock_black_24dp = 2131230979;
  
  public static final int ic_keyboard_black_24dp = 2131231001;
  
  /**
   * The ic_m3_chip_ entries (2131231007 to 2131231009) and the ic_mtrl_ entries (2131231022 to
   * 2131231025) form separate runs, with 2131231010 through 2131231021 unused here.
   */
  public static final int ic_m3_chip_check = 2131231007;
  
  public static final int ic_m3_chip_checked_circle = 2131231008;
  
  public static final int ic_m3_chip_close = 2131231009;
  
  public static final int ic_mtrl_checked_circle = 2131231022;
  
  public static final int ic_mtrl_chip_checked_black = 2131231023;
  
  public static final int ic_mtrl_chip_checked_circle = 2131231024;
  
  public static final int ic_mtrl_chip_close_circle = 2131231025;
  
  public static final int ic_search_black_24 = 2131231061;
  
  /**
   * indeterminate_static stands alone, 39 above ic_search_black_24 and 37 below
   * m3_avd_hide_password.
   */
  public static final int indeterminate_static = 2131231100;
  
  /**
   * The eleven m3_ entries run from 2131231137 to 2131231147. material_cursor_drawable then starts
   * at 2131231149, skipping 2131231148.
   */
  public static final int m3_avd_hide_password = 2131231137;
  
  public static final int m3_avd_show_password = 2131231138;
  
  public static final int m3_bottom_sheet_drag_handle = 2131231139;
  
  public static final int m3_password_eye = 2131231140;
  
  public static final int m3_popupmenu_background_overlay = 2131231141;
  
  public static final int m3_radiobutton_ripple = 2131231142;
  
  public static final int m3_selection_control_ripple = 2131231143;
  
  public static final int m3_tabs_background = 2131231144;
  
  public static final int m3_tabs_line_indicator = 2131231145;
  
  public static final int m3_tabs_rounded_line_indicator = 2131231146;
  
  public static final int m3_tabs_transparent_background = 2131231147;
  
  public static final int material_cursor_drawable = 2131231149;
  
  public static final int material_ic_calendar_black_24dp = 2131231150;
  
  public static final int material_ic_clear_black_24dp = 2131231151;
  
  public static final int material_ic_edit_black_24dp = 2131231152;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231153;
  
  public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231154;
  
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231155;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231156;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 2131231157;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 2131231158;
  
  /**
   * From mtrl_bottomsheet_drag_handle at 2131231175 to navigation_empty_icon at 2131231212, the 38
   * values are contiguous, covering every mtrl_ checkbox, switch and icon entry.
   */
  public static final int mtrl_bottomsheet_drag_handle = 2131231175;
  
  public static final int mtrl_checkbox_button = 2131231176;
  
  public static final int mtrl_checkbox_button_checked_unchecked = 2131231177;
  
  public static final int mtrl_checkbox_button_icon = 2131231178;
  
  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131231179;
  
  public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131231180;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131231181;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231182;
  
  public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131231183;
  
  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231184;
  
  public static final int mtrl_checkbox_button_unchecked_checked = 2131231185;
  
  public static final int mtrl_dialog_background = 2131231186;
  
  public static final int mtrl_dropdown_arrow = 2131231187;
  
  public static final int mtrl_ic_arrow_drop_down = 2131231188;
  
  public static final int mtrl_ic_arrow_drop_up = 2131231189;
  
  public static final int mtrl_ic_cancel = 2131231190;
  
  public static final int mtrl_ic_check_mark = 2131231191;
  
  public static final int mtrl_ic_checkbox_checked = 2131231192;
  
  public static final int mtrl_ic_checkbox_unchecked = 2131231193;
  
  public static final int mtrl_ic_error = 2131231194;
  
  public static final int mtrl_ic_indeterminate = 2131231195;
  
  public static final int mtrl_navigation_bar_item_background = 2131231196;
  
  public static final int mtrl_popupmenu_background = 2131231197;
  
  public static final int mtrl_popupmenu_background_overlay = 2131231198;
  
  /**
   * The mtrl_switch_thumb_ variants take ten consecutive values, 2131231199 to 2131231208. Each
   * pressed, checked and unchecked combination has its own number rather than a shared one.
   */
  public static final int mtrl_switch_thumb = 2131231199;
  
  public static final int mtrl_switch_thumb_checked = 2131231200;
  
  public static final int mtrl_switch_thumb_checked_pressed = 2131231201;
  
  public static final int mtrl_switch_thumb_checked_unchecked = 2131231202;
  
  public static final int mtrl_switch_thumb_pressed = 2131231203;
  
  public static final int mtrl_switch_thumb_pressed_checked = 2131231204;
  
  public static final int mtrl_switch_thumb_pressed_unchecked = 2131231205;
  
  public static final int mtrl_switch_thumb_unchecked = 2131231206;
  
  public static final int mtrl_switch_thumb_unchecked_checked = 2131231207;
  
  public static final int mtrl_switch_thumb_unchecked_pressed = 2131231208;
  
  public static final int mtrl_switch_track = 2131231209;
  
  public static final int mtrl_switch_track_decoration = 2131231210;
  
  public static final int mtrl_tabs_default_indicator = 2131231211;
  
  public static final int navigation_empty_icon = 2131231212;
  
  /**
   * The notification_ and notify_ entries form a run of 13 values, 2131231216 to 2131231228. The
   * run starts four past navigation_empty_icon, leaving 2131231213 through 2131231215 unused here.
   */
  public static final int notification_action_background = 2131231216;
  
  public static final int notification_bg = 2131231217;
  
  public static final int notification_bg_low = 2131231218;
  
  public static final int notification_bg_low_normal = 2131231219;
  
  public static final int notification_bg_low_pressed = 2131231220;
  
  public static final int notification_bg_normal = 2131231221;
  
  public static final int notification_bg_normal_pressed = 2131231222;
  
  public static final int notification_icon_background = 2131231223;
  
  public static final int notification_oversize_large_icon_bg = 2131231224;
  
  public static final int notification_template_icon_bg = 2131231225;
  
  public static final int notification_template_icon_low_bg = 2131231226;
  
  public static final int notification_tile_bg = 2131231227;
  
  public static final int notify_panel_notification_icon_bg = 2131231228;
  
  /**
   * The last three names jump 127, from 2131231228 to 2131231355, then run to 2131231357, the
   * largest value in either class.
   */
  public static final int test_level_drawable = 2131231355;
  
  public static final int tooltip_frame_dark = 2131231356;
  
  public static final int tooltip_frame_light = 2131231357;
}
