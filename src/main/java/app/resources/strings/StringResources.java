/*
 * Gives each named string a fixed int identifier, one public static final field per string,
 * grouped by name prefix. Most fields are compile-time constants set where they are declared. Two
 * are blank finals that the static initializer assigns once, when the class is initialized. Within
 * each group the values rise by one, with gaps between groups.
 */
package app.resources.strings;

// String resource IDs.

public final class StringResources {
    /**
     * Values step by one from 2131689472 up to abc_toolbar_collapse_description at 2131689510,
     * which gives 39 fields in this run. Because these are constant expressions, the compiler
     * copies the numbers into any class that reads them, so changing one here also needs those
     * readers recompiled.
     */
    public static final int abc_action_bar_home_description = 2131689472;
    public static final int abc_action_bar_up_description = 2131689473;
    public static final int abc_action_menu_overflow_description = 2131689474;
    public static final int abc_action_mode_done = 2131689475;
    public static final int abc_activity_chooser_view_see_all = 2131689476;
    public static final int abc_activitychooserview_choose_application = 2131689477;
    public static final int abc_capital_off = 2131689478;
    public static final int abc_capital_on = 2131689479;
    public static final int abc_font_family_body_1_material = 2131689480;
    public static final int abc_font_family_body_2_material = 2131689481;
    public static final int abc_font_family_button_material = 2131689482;
    public static final int abc_font_family_caption_material = 2131689483;
    public static final int abc_font_family_display_1_material = 2131689484;
    public static final int abc_font_family_display_2_material = 2131689485;
    public static final int abc_font_family_display_3_material = 2131689486;
    public static final int abc_font_family_display_4_material = 2131689487;
    public static final int abc_font_family_headline_material = 2131689488;
    public static final int abc_font_family_menu_material = 2131689489;
    public static final int abc_font_family_subhead_material = 2131689490;
    public static final int abc_font_family_title_material = 2131689491;
    public static final int abc_menu_alt_shortcut_label = 2131689492;
    public static final int abc_menu_ctrl_shortcut_label = 2131689493;
    public static final int abc_menu_delete_shortcut_label = 2131689494;
    public static final int abc_menu_enter_shortcut_label = 2131689495;
    public static final int abc_menu_function_shortcut_label = 2131689496;
    public static final int abc_menu_meta_shortcut_label = 2131689497;
    public static final int abc_menu_shift_shortcut_label = 2131689498;
    public static final int abc_menu_space_shortcut_label = 2131689499;
    public static final int abc_menu_sym_shortcut_label = 2131689500;
    public static final int abc_prepend_shortcut_label = 2131689501;
    public static final int abc_search_hint = 2131689502;
    public static final int abc_searchview_description_clear = 2131689503;
    public static final int abc_searchview_description_query = 2131689504;
    public static final int abc_searchview_description_search = 2131689505;
    public static final int abc_searchview_description_submit = 2131689506;
    public static final int abc_searchview_description_voice = 2131689507;
    public static final int abc_shareactionprovider_share_with = 2131689508;
    public static final int abc_shareactionprovider_share_with_application = 2131689509;
    public static final int abc_toolbar_collapse_description = 2131689510;
    /**
     * The mr_ run restarts at 2131689654, so no field in this class uses the numbers from
     * 2131689511 to 2131689653. From here the values again step by one, up to 2131689677.
     */
    public static final int mr_button_content_description = 2131689654;
    public static final int mr_cast_button_connected = 2131689655;
    public static final int mr_cast_button_connecting = 2131689656;
    public static final int mr_cast_button_disconnected = 2131689657;
    public static final int mr_cast_dialog_title_view_placeholder = 2131689658;
    public static final int mr_chooser_searching = 2131689659;
    public static final int mr_chooser_title = 2131689660;
    public static final int mr_controller_album_art = 2131689661;
    public static final int mr_controller_casting_screen = 2131689662;
    public static final int mr_controller_close_description = 2131689663;
    /**
     * This blank final has no initializer, so it is not a compile-time constant. Readers fetch its
     * value at run time, and it cannot be used as a switch case label or an annotation value. The
     * static block sets it to 2131689664, which fills the gap between 2131689663 and 2131689665.
     */
    public static final int mr_controller_collapse_group;
    public static final int mr_controller_disconnect = 2131689665;
    /**
     * This field is a blank final like collapse_group above, with the same run-time limits. The
     * static block sets it to 2131689666, which sits between 2131689665 and 2131689667.
     */
    public static final int mr_controller_expand_group;
    public static final int mr_controller_no_info_available = 2131689667;
    public static final int mr_controller_no_media_selected = 2131689668;
    public static final int mr_controller_pause = 2131689669;
    public static final int mr_controller_play = 2131689670;
    public static final int mr_controller_stop = 2131689671;
    public static final int mr_controller_stop_casting = 2131689672;
    public static final int mr_controller_volume_slider = 2131689673;
    public static final int mr_dialog_device_header = 2131689674;
    public static final int mr_dialog_route_header = 2131689675;
    public static final int mr_system_route_name = 2131689676;
    public static final int mr_user_route_category_name = 2131689677;
    /**
     * These last two fields stand apart from both runs, at 2131689756 and 2131689777.
     */
    public static final int search_menu_title = 2131689756;
    public static final int status_bar_notification_info_overflow = 2131689777;

    static {
        // Java requires each blank static final to be assigned exactly once during class
        // initialization. Dropping either assignment, or adding a second one, stops the class from
        // compiling.
        mr_controller_collapse_group = 2131689664;
        mr_controller_expand_group = 2131689666;
    }
}
