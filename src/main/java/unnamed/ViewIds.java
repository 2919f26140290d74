/*
 * Holds fixed int ids under view names. Fields with an initializer are compile-time constants
 * copied into classes that read them. The blank finals are assigned in the static block and read
 * from this class at run time.
 */
package unnamed;

public final class ViewIds {
   /**
    * A blank final is no constant expression, so it can't be a switch case label, and reading it
    * initializes this class.
    */
   public static final int audioButton;
   public static final int bluetoothItem;
   /**
    * Being constant, this value is copied into readers, and changes reach them only on
    * recompilation.
    */
   public static final int bottomButtons = 2131492882;
   public static final int callCard;
   public static final int callControls;
   public static final int callIcon;
   public static final int callStateLabel;
   public static final int callTypeLabel;
   public static final int call_banner_1 = 2131492871;
   public static final int call_info_1 = 2131492869;
   public static final int call_info_container = 2131492868;
   public static final int compoundBackgroundItem;
   public static final int confirm_sas;
   public static final int confirm_wrapper;
   public static final int endButton;
   public static final int handsetItem;
   public static final int inCallControls;
   public static final int incall_screen = 2131492890;
   public static final int incomingCallWidget;
   public static final int indicator;
   public static final int label;
   public static final int labelAndNumber = 2131492874;
   public static final int menuAttachment = 2131492887;
   public static final int moreIndicatorItem;
   public static final int muteButton;
   public static final int name;
   public static final int phoneNumber;
   public static final int photo;
   public static final int sas;
   public static final int speakerphoneOffItem;
   public static final int speakerphoneOnItem;

   static {
      audioButton = 2131492888;
      bluetoothItem = 2131492896;
      callCard = 2131492891;
      callControls = 2131492892;
      callIcon = 2131492878;
      callStateLabel = 2131492879;
      callTypeLabel = 2131492877;
      compoundBackgroundItem = 2131492894;
      confirm_sas = 2131492885;
      confirm_wrapper = 2131492884;
      endButton = 2131492886;
      handsetItem = 2131492897;
      inCallControls = 2131492881;
      incomingCallWidget = 2131492880;
      indicator = 2131492873;
      label = 2131492876;
      moreIndicatorItem = 2131492895;
      muteButton = 2131492889;
      name = 2131492872;
      phoneNumber = 2131492875;
      photo = 2131492870;
      sas = 2131492883;
      speakerphoneOffItem = 2131492899;
      speakerphoneOnItem = 2131492898;
   }
}
