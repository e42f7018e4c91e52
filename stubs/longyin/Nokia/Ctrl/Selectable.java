// Stand-in for the longyin control library, which no registry serves: only the called member.
package longyin.Nokia.Ctrl;

/** A control with a current choice. */
public interface Selectable {
  String getSelectedText();
}
