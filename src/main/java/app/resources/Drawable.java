/*
 * Gives each drawable name a fixed int constant so code can refer to it by name instead of by
 * number. Every value in the class shares the upper half 0x7f06, and the lower half rises in
 * declaration order, which here is also the character-code order of the names. No two constants
 * share a value, and none collides with the Layout or Strings constants, because those use the
 * upper halves 0x7f0a and 0x7f0d. The class holds no state and has no methods, so nothing depends
 * on call order.
 */
package app.resources;

/**
 * Every field is a static final int initialised with a literal, which makes it a compile-time
 * constant. javac copies the number into each class that reads it, so changing a value here has no
 * effect on already compiled callers until they are recompiled too. Constants of this kind can
 * also serve as case labels in a switch.
 */
public final class Drawable
{
	/**
	 * Lowest value in the class; in decimal 0x7f060000 is 32518 × 65536 = 2131099648, which is the
	 * form the number takes when printed as a plain int.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha = 0x7f060000;
	public static final int abc_action_bar_item_background_material = 0x7f060001;
	public static final int abc_btn_borderless_material = 0x7f060002;
	public static final int abc_btn_check_material = 0x7f060003;
	public static final int abc_btn_check_material_anim = 0x7f060004;
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f060005;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f060006;
	public static final int abc_btn_colored_material = 0x7f060007;
	public static final int abc_btn_default_mtrl_shape = 0x7f060008;
	public static final int abc_btn_radio_material = 0x7f060009;
	public static final int abc_btn_radio_material_anim = 0x7f06000a;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f06000b;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f06000c;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f06000d;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f06000e;
	public static final int abc_cab_background_internal_bg = 0x7f06000f;
	public static final int abc_cab_background_top_material = 0x7f060010;
	public static final int abc_cab_background_top_mtrl_alpha = 0x7f060011;
	public static final int abc_control_background_material = 0x7f060012;
	public static final int abc_dialog_material_background = 0x7f060013;
	public static final int abc_edit_text_material = 0x7f060014;
	public static final int abc_ic_ab_back_material = 0x7f060015;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f060016;
	public static final int abc_ic_clear_material = 0x7f060017;
	public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f060018;
	public static final int abc_ic_go_search_api_material = 0x7f060019;
	public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f06001a;
	public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f06001b;
	public static final int abc_ic_menu_overflow_material = 0x7f06001c;
	public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f06001d;
	public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f06001e;
	public static final int abc_ic_menu_share_mtrl_alpha = 0x7f06001f;
	public static final int abc_ic_search_api_material = 0x7f060020;
	/**
	 * The 16dp, 36dp and 48dp star variants sit at 0x7f060021, 0x7f060022 and 0x7f060023. They are
	 * consecutive only because of the sort order of their names, and nothing in the class links a
	 * value to a size, so pick each variant by its name rather than by offsetting another
	 * constant.
	 */
	public static final int abc_ic_star_black_16dp = 0x7f060021;
	public static final int abc_ic_star_black_36dp = 0x7f060022;
	public static final int abc_ic_star_black_48dp = 0x7f060023;
	public static final int abc_ic_star_half_black_16dp = 0x7f060024;
	public static final int abc_ic_star_half_black_36dp = 0x7f060025;
	public static final int abc_ic_star_half_black_48dp = 0x7f060026;
	public static final int abc_ic_voice_search_api_material = 0x7f060027;
	public static final int abc_item_background_holo_dark = 0x7f060028;
	public static final int abc_item_background_holo_light = 0x7f060029;
	public static final int abc_list_divider_material = 0x7f06002a;
	public static final int abc_list_divider_mtrl_alpha = 0x7f06002b;
	public static final int abc_list_focused_holo = 0x7f06002c;
	public static final int abc_list_longpressed_holo = 0x7f06002d;
	public static final int abc_list_pressed_holo_dark = 0x7f06002e;
	public static final int abc_list_pressed_holo_light = 0x7f06002f;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f060030;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f060031;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f060032;
	public static final int abc_list_selector_disabled_holo_light = 0x7f060033;
	public static final int abc_list_selector_holo_dark = 0x7f060034;
	public static final int abc_list_selector_holo_light = 0x7f060035;
	public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f060036;
	public static final int abc_popup_background_mtrl_mult = 0x7f060037;
	public static final int abc_ratingbar_indicator_material = 0x7f060038;
	public static final int abc_ratingbar_material = 0x7f060039;
	public static final int abc_ratingbar_small_material = 0x7f06003a;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f06003b;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f06003c;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f06003d;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f06003e;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f06003f;
	public static final int abc_seekbar_thumb_material = 0x7f060040;
	public static final int abc_seekbar_tick_mark_material = 0x7f060041;
	public static final int abc_seekbar_track_material = 0x7f060042;
	public static final int abc_spinner_mtrl_am_alpha = 0x7f060043;
	public static final int abc_spinner_textfield_background_material = 0x7f060044;
	public static final int abc_switch_thumb_material = 0x7f060045;
	public static final int abc_switch_track_mtrl_alpha = 0x7f060046;
	public static final int abc_tab_indicator_material = 0x7f060047;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f060048;
	public static final int abc_text_cursor_material = 0x7f060049;
	public static final int abc_text_select_handle_left_mtrl_dark = 0x7f06004a;
	public static final int abc_text_select_handle_left_mtrl_light = 0x7f06004b;
	public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f06004c;
	public static final int abc_text_select_handle_middle_mtrl_light = 0x7f06004d;
	public static final int abc_text_select_handle_right_mtrl_dark = 0x7f06004e;
	public static final int abc_text_select_handle_right_mtrl_light = 0x7f06004f;
	public static final int abc_textfield_activated_mtrl_alpha = 0x7f060050;
	public static final int abc_textfield_default_mtrl_alpha = 0x7f060051;
	public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f060052;
	public static final int abc_textfield_search_default_mtrl_alpha = 0x7f060053;
	public static final int abc_textfield_search_material = 0x7f060054;
	/**
	 * Closes the first unbroken run: the constants from abc_ab_share_pack_mtrl_alpha down to this
	 * one cover low halves 0x0000 through 0x0055, which is 86 values with no gap.
	 */
	public static final int abc_vector_test = 0x7f060055;
	/**
	 * The value skips from 0x7f060055 to 0x7f06005d, so low halves 0x56 to 0x5c match no constant
	 * in this class. Because of gaps like this one, counting constants does not give the highest
	 * value: the 8 btn_ names here span 0x5d to 0x64.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f06005d;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f06005e;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f06005f;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f060060;
	public static final int btn_radio_off_mtrl = 0x7f060061;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f060062;
	public static final int btn_radio_on_mtrl = 0x7f060063;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f060064;
	/**
	 * Another jump, from 0x7f060064 to 0x7f06008d; the twelve notification and notify constants
	 * that follow run without gaps up to 0x7f060098.
	 */
	public static final int notification_action_background = 0x7f06008d;
	public static final int notification_bg = 0x7f06008e;
	public static final int notification_bg_low = 0x7f06008f;
	public static final int notification_bg_low_normal = 0x7f060090;
	public static final int notification_bg_low_pressed = 0x7f060091;
	public static final int notification_bg_normal = 0x7f060092;
	public static final int notification_bg_normal_pressed = 0x7f060093;
	public static final int notification_icon_background = 0x7f060094;
	public static final int notification_template_icon_bg = 0x7f060095;
	public static final int notification_template_icon_low_bg = 0x7f060096;
	public static final int notification_tile_bg = 0x7f060097;
	public static final int notify_panel_notification_icon_bg = 0x7f060098;
	/**
	 * After 0x7f060098 the values resume at 0x7f0600a6, and the class ends at 0x7f0600a7. The
	 * highest drawable value here is therefore 0x7f0600a7, even though the class declares only 108
	 * constants.
	 */
	public static final int tooltip_frame_dark = 0x7f0600a6;
	public static final int tooltip_frame_light = 0x7f0600a7;
}
