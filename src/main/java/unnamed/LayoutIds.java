/*
 * Holds three layout ids as blank finals set in the static block, so readers load them from this
 * class at run time.
 */
package unnamed;

public final class LayoutIds {
   public static final int call_card;
   public static final int call_controls;
   public static final int call_screen;

   static {
      call_card = 2130903041;
      call_controls = 2130903042;
      call_screen = 2130903043;
   }
}
