// Stand-in for the longyin control library, which no registry serves: the callers use it only
// as a type.
package longyin.Nokia.Ctrl;

/** Marks the objects that take the controls' menu actions. */
public interface ControlListener {
}
