import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game MIDlet on MicroEmulator's headless device, as the emulator starts it. */
final class Emulator {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  private Emulator() {
  }

  /** Starts GameMIDlet anew and returns its canvas on the title menu. */
  static QuestState start() throws InterruptedException {
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
    for (int i = 0; i < 100; i++) {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet instanceof GameMIDlet && midlet != before && Display.getDisplay(midlet).getCurrent() instanceof QuestState) {
        return (QuestState) Display.getDisplay(midlet).getCurrent();
      }
      Thread.sleep(50);
    }
    throw new AssertionError("GameMIDlet did not start");
  }

  /** Presses each key, painting the canvas after each so that drawing faults fail the test. */
  static void press(QuestState canvas, int... keys) {
    for (int i = 0; i < keys.length; i++) {
      canvas.keyPressed(keys[i]);
      canvas.paint(Image.createImage(176, 208).getGraphics());
    }
  }

  static void repeat(QuestState canvas, int key, int times) {
    for (int i = 0; i < times; i++) {
      press(canvas, key);
    }
  }

  /** A private field's value, for what the screens show but do not hand out. */
  static Object field(Object owner, String name) throws ReflectiveOperationException {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
