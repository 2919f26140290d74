/*
 * Holds fixed int ids, one per drawable name, for code that refers to drawables by constant. The
 * fields come in two kinds. Those with an initializer are compile-time constants that Java copies
 * into every class reading them. The blank finals get their value in the static block and are read
 * from this class at run time.
 */
package unnamed;

public final class DrawableIds {
   /**
    * A change to a constant field like this reaches other classes only when they are recompiled,
    * since they hold a copy of the value.
    */
   public static final int black_rectangle = 2130837505;
   public static final int btn_compound_audio = 2130837506;
   public static final int btn_compound_background = 2130837507;
   public static final int btn_compound_mute = 2130837508;
   public static final int check_light = 2130837509;
   /**
    * As a blank final this is no constant expression: it can't be a switch case label, and reading
    * it initializes this class first.
    */
   public static final int connect_quality_bad_big;
   public static final int connect_quality_bad_little;
   public static final int connect_quality_good_big;
   public static final int connect_quality_good_little;
   public static final int connect_quality_norm_big;
   public static final int connect_quality_norm_little;
   public static final int dial_background_texture = 2130837516;
   public static final int dialpad_background = 2130837517;
   public static final int dialpad_dark_background = 2130837518;
   public static final int end_call_background = 2130837519;
   public static final int endcall_background_texture = 2130837520;
   public static final int ic_active_state_dialer_holo_dark = 2130837521;
   public static final int ic_end_call = 2130837522;
   /**
    * Declared among the constants in name order but set in the static block; its value still
    * follows on from its neighbours.
    */
   public static final int ic_in_call_touch_handle;
   public static final int ic_in_call_touch_handle_normal = 2130837524;
   public static final int ic_lockscreen_answer = 2130837525;
   public static final int ic_lockscreen_answer_active = 2130837526;
   public static final int ic_lockscreen_answer_normal = 2130837527;
   public static final int ic_lockscreen_chevron_down;
   public static final int ic_lockscreen_chevron_left;
   public static final int ic_lockscreen_chevron_right;
   public static final int ic_lockscreen_chevron_up;
   public static final int ic_lockscreen_decline = 2130837532;
   public static final int ic_lockscreen_decline_activated = 2130837533;
   public static final int ic_lockscreen_decline_normal = 2130837534;
   public static final int ic_lockscreen_handle_pressed = 2130837535;
   public static final int ic_lockscreen_outerring;
   public static final int ic_lockscreen_send_sms = 2130837537;
   public static final int ic_lockscreen_text_activated = 2130837538;
   public static final int ic_lockscreen_text_normal = 2130837539;
   public static final int ic_more_indicator_holo_dark = 2130837540;
   public static final int ic_mute_holo_dark = 2130837541;
   public static final int ic_sound_bluetooth_holo_dark = 2130837542;
   public static final int ic_sound_handset_holo_dark = 2130837543;
   public static final int ic_sound_off_speakerphone_holo_dark = 2130837544;
   public static final int ic_sound_speakerphone_holo_dark = 2130837545;
   public static final int list_focused = 2130837547;
   public static final int list_focused_holo = 2130837548;
   public static final int list_longpressed = 2130837549;
   public static final int list_pressed = 2130837550;
   public static final int list_pressed_holo_dark = 2130837551;
   public static final int list_selector_focused_and_checked = 2130837552;
   /**
    * A blank final too, so uses of it aren't folded into other classes and always read the value
    * assigned below.
    */
   public static final int picture_unknown;
   public static final int selectable_item_background = 2130837554;
   public static final int selector_background_transition = 2130837555;
   public static final int selector_disabled = 2130837556;

   static {
      connect_quality_bad_big = 2130837510;
      connect_quality_bad_little = 2130837511;
      connect_quality_good_big = 2130837512;
      connect_quality_good_little = 2130837513;
      connect_quality_norm_big = 2130837514;
      connect_quality_norm_little = 2130837515;
      ic_in_call_touch_handle = 2130837523;
      ic_lockscreen_chevron_down = 2130837528;
      ic_lockscreen_chevron_left = 2130837529;
      ic_lockscreen_chevron_right = 2130837530;
      ic_lockscreen_chevron_up = 2130837531;
      ic_lockscreen_outerring = 2130837536;
      picture_unknown = 2130837553;
   }
}
