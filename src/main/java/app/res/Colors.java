/*
 * Holds int constants for color entries, one static final field per name, with no methods or
 * instance state. Every initializer is a literal, so each field is a compile-time constant: Java
 * copies the value into any class that reads it, and changing a number here only takes effect in
 * those classes once they are recompiled.
 */
package app.res;

/**
 * Final with only static fields, so callers read the values directly and never need an instance.
 */
public final class Colors {
    /**
     * In the first group the values rise with each line, starting at 2131099789, but they are not
     * consecutive, so no code should compute one constant from another by adding an offset.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099789;
    public static final int abc_background_cache_hint_selector_material_light = 2131099790;
    public static final int abc_btn_colored_borderless_text_material = 2131099791;
    public static final int abc_btn_colored_text_material = 2131099792;
    public static final int abc_color_highlight_material = 2131099793;
    /**
     * The step from 2131099793 to 2131099796 skips two values, and those two appear in the second
     * group at abc_decor_view_status_guard and abc_decor_view_status_guard_light.
     */
    public static final int abc_hint_foreground_material_dark = 2131099796;
    public static final int abc_hint_foreground_material_light = 2131099797;
    public static final int abc_primary_text_disable_only_material_dark = 2131099798;
    public static final int abc_primary_text_disable_only_material_light = 2131099799;
    public static final int abc_primary_text_material_dark = 2131099800;
    public static final int abc_primary_text_material_light = 2131099801;
    public static final int abc_search_url_text = 2131099802;
    public static final int abc_search_url_text_normal = 2131099803;
    public static final int abc_search_url_text_pressed = 2131099804;
    public static final int abc_search_url_text_selected = 2131099805;
    public static final int abc_secondary_text_material_dark = 2131099806;
    public static final int abc_secondary_text_material_light = 2131099807;
    /**
     * The jump from 2131099807 to 2131099814 leaves room for the six abc_tint values, which are
     * declared further down from 2131099808 to 2131099813.
     */
    public static final int accent_material_dark = 2131099814;
    public static final int accent_material_light = 2131099815;
    public static final int androidx_core_ripple_material_light = 2131099816;
    public static final int androidx_core_secondary_text_default_material_light = 2131099817;
    public static final int background_floating_material_dark = 2131099818;
    public static final int background_floating_material_light = 2131099819;
    public static final int background_material_dark = 2131099820;
    public static final int background_material_light = 2131099821;
    public static final int bright_foreground_disabled_material_dark = 2131099822;
    public static final int bright_foreground_disabled_material_light = 2131099823;
    public static final int bright_foreground_inverse_material_dark = 2131099824;
    public static final int bright_foreground_inverse_material_light = 2131099825;
    public static final int bright_foreground_material_dark = 2131099826;
    public static final int bright_foreground_material_light = 2131099827;
    public static final int button_material_dark = 2131099828;
    public static final int button_material_light = 2131099829;
    /**
     * The values jump here from 2131099829 on the previous line to 2131099884, so a gap in the
     * numbers does not mark a gap in the list of names.
     */
    public static final int dim_foreground_disabled_material_dark = 2131099884;
    public static final int dim_foreground_disabled_material_light = 2131099885;
    public static final int dim_foreground_material_dark = 2131099886;
    public static final int dim_foreground_material_light = 2131099887;
    public static final int error_color_material_dark = 2131099889;
    public static final int error_color_material_light = 2131099890;
    public static final int foreground_material_dark = 2131099891;
    public static final int foreground_material_light = 2131099892;
    public static final int highlighted_text_material_dark = 2131099893;
    public static final int highlighted_text_material_light = 2131099894;
    /**
     * The material_ constants run from 2131099900 to 2131099911, but their order follows the text
     * of the names rather than the numbers in them, so material_grey_50 lies between
     * material_grey_300 and material_grey_600.
     */
    public static final int material_blue_grey_800 = 2131099900;
    public static final int material_blue_grey_900 = 2131099901;
    public static final int material_blue_grey_950 = 2131099902;
    public static final int material_deep_teal_200 = 2131099903;
    public static final int material_deep_teal_500 = 2131099904;
    public static final int material_grey_100 = 2131099905;
    public static final int material_grey_300 = 2131099906;
    public static final int material_grey_50 = 2131099907;
    public static final int material_grey_600 = 2131099908;
    public static final int material_grey_800 = 2131099909;
    public static final int material_grey_850 = 2131099910;
    public static final int material_grey_900 = 2131099911;
    /**
     * Another jump, from 2131099911 to 2131099979.
     */
    public static final int notification_action_color_filter = 2131099979;
    public static final int notification_icon_bg_color = 2131099980;
    public static final int primary_dark_material_dark = 2131099982;
    public static final int primary_dark_material_light = 2131099983;
    public static final int primary_material_dark = 2131099984;
    public static final int primary_material_light = 2131099985;
    public static final int primary_text_default_material_dark = 2131099986;
    public static final int primary_text_default_material_light = 2131099987;
    public static final int primary_text_disabled_material_dark = 2131099988;
    public static final int primary_text_disabled_material_light = 2131099989;
    /**
     * Most _dark and _light pairs in this file differ by exactly 1, with dark first, as 2131099991
     * and 2131099992 show here.
     */
    public static final int ripple_material_dark = 2131099991;
    public static final int ripple_material_light = 2131099992;
    public static final int secondary_text_default_material_dark = 2131099993;
    public static final int secondary_text_default_material_light = 2131099994;
    public static final int secondary_text_disabled_material_dark = 2131099995;
    public static final int secondary_text_disabled_material_light = 2131099996;
    public static final int switch_thumb_disabled_material_dark = 2131099997;
    public static final int switch_thumb_disabled_material_light = 2131099998;
    public static final int switch_thumb_material_dark = 2131099999;
    public static final int switch_thumb_material_light = 2131100000;
    public static final int switch_thumb_normal_material_dark = 2131100001;
    public static final int switch_thumb_normal_material_light = 2131100002;
    /**
     * The first group ends at 2131100006; from here on no value is greater, so the largest
     * constant is the last one in that group.
     */
    public static final int tooltip_background_dark = 2131100005;
    public static final int tooltip_background_light = 2131100006;

    /**
     * This second group falls inside the range of the first, so if all fields were sorted by
     * value, its eight constants would interleave with the group above instead of following it.
     */
    public static final int abc_decor_view_status_guard = 2131099794;
    public static final int abc_decor_view_status_guard_light = 2131099795;
    public static final int abc_tint_btn_checkable = 2131099808;
    public static final int abc_tint_default = 2131099809;
    public static final int abc_tint_edittext = 2131099810;
    public static final int abc_tint_seek_thumb = 2131099811;
    public static final int abc_tint_spinner = 2131099812;
    public static final int abc_tint_switch_track = 2131099813;

}
