/*
 * Holds int constants for string names, built like Drawable and Layout but with upper half 0x7f0d.
 * Values rise in declaration order and are unique within the class and across the other two.
 */
package app.resources;

public final class Strings
{
	/**
	 * The low half starts at 0x29, not 0; in decimal 0x7f0d0029 is 32525 × 65536 + 41 =
	 * 2131558441. The abc_ constants run unbroken from here to 0x7f0d0043.
	 */
	public static final int abc_action_bar_home_description = 0x7f0d0029;
	public static final int abc_action_bar_up_description = 0x7f0d002a;
	public static final int abc_action_menu_overflow_description = 0x7f0d002b;
	public static final int abc_action_mode_done = 0x7f0d002c;
	public static final int abc_activity_chooser_view_see_all = 0x7f0d002d;
	public static final int abc_activitychooserview_choose_application = 0x7f0d002e;
	public static final int abc_capital_off = 0x7f0d002f;
	public static final int abc_capital_on = 0x7f0d0030;
	public static final int abc_menu_alt_shortcut_label = 0x7f0d0031;
	public static final int abc_menu_ctrl_shortcut_label = 0x7f0d0032;
	public static final int abc_menu_delete_shortcut_label = 0x7f0d0033;
	public static final int abc_menu_enter_shortcut_label = 0x7f0d0034;
	public static final int abc_menu_function_shortcut_label = 0x7f0d0035;
	public static final int abc_menu_meta_shortcut_label = 0x7f0d0036;
	public static final int abc_menu_shift_shortcut_label = 0x7f0d0037;
	public static final int abc_menu_space_shortcut_label = 0x7f0d0038;
	public static final int abc_menu_sym_shortcut_label = 0x7f0d0039;
	public static final int abc_prepend_shortcut_label = 0x7f0d003a;
	public static final int abc_search_hint = 0x7f0d003b;
	public static final int abc_searchview_description_clear = 0x7f0d003c;
	public static final int abc_searchview_description_query = 0x7f0d003d;
	public static final int abc_searchview_description_search = 0x7f0d003e;
	public static final int abc_searchview_description_submit = 0x7f0d003f;
	public static final int abc_searchview_description_voice = 0x7f0d0040;
	public static final int abc_shareactionprovider_share_with = 0x7f0d0041;
	public static final int abc_shareactionprovider_share_with_application = 0x7f0d0042;
	public static final int abc_toolbar_collapse_description = 0x7f0d0043;
	/**
	 * Jumps from 0x7f0d0043 to 0x7f0d00fc, then to 0x7f0d0105 on the next constant, so
	 * neighbouring names need not have neighbouring values.
	 */
	public static final int search_menu_title = 0x7f0d00fc;
	public static final int status_bar_notification_info_overflow = 0x7f0d0105;
}
