/*
 * A named tag whose handle and id are packed into one int key, with a helper that searches a
 * Vector for a Tag whose name matches.
 */
package unnamed;

import java.util.Vector;

public final class Tag {
  public String name;
  public int key; // handle in the high 16 bits, id in the low 16 bits

  public Tag(String name, int handle, int id) {
    this.name = name;
    // E.g. handle 2 and id 5 give 0x20005; an id outside 0 to 0xFFFF would spill into the handle
    // bits.
    this.key = handle << 16 | id;
  }

  public static boolean containsName(Vector v, String name) {
    for (int i = 0; i < v.size(); ++i) {
      // Elements that are not Tags are skipped; the match uses StringUtil.matches with the given
      // name as its first argument.
      if (v.elementAt(i) instanceof Tag &&
          StringUtil.equals(name, ((Tag)v.elementAt(i)).name, true)) {
        return true;
      }
    }
    return false;
  }
}
