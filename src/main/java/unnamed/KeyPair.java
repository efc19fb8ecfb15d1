/*
 * Pairs a Listener with an associated object; matches is true only when Dialogs.equal holds for
 * both parts.
 */
package unnamed;

public final class KeyPair
{
  public Listener key;
  public Object value;

  public KeyPair(Listener context, Object listener)
  {
    key = context;
    value = listener;
  }

  public final boolean matches(Listener context, Object listener)
  {
    if (Dialogs.equal(key, context) && Dialogs.equal(value, listener))
      return true;

    return false;
  }
}
