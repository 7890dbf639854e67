/*
 * Holds the raw resource id that Beeper opens and plays as its beep sound.
 */
package app.device;

public final class BeepRawResIds {

  public static final int BEEP_SOUND = 2131820546;

}
