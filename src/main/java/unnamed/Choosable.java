package unnamed;

import java.util.Vector;

/** The owner of a ChoicePopup: gets the chosen rows. */
public interface Choosable {
    void applySelection(Vector chosen);
}
