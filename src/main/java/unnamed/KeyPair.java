/*
 * Pairs a Listener with an associated object; matches is true only when Dialogs.equal holds for
 * both parts.
 */
package unnamed;

public final class KeyPair
{
  public Listener key;
  public Object value;

  public KeyPair(Listener listener, Object object)
  {
    key = listener;
    value = object;
  }

  public final boolean matches(Listener listener, Object object)
  {
    if (Dialogs.equal(key, listener) && Dialogs.equal(value, object))
      return true;

    return false;
  }
}
