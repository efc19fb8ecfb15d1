package unnamed;

/** A page that can be filled and submitted; ItemForm implements it. */
public interface WebForm {
}
