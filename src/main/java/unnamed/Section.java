/*
 * Empty subclass of ItemForm that inherits all of its behavior unchanged.
 */
package unnamed;

public final class Section extends ItemForm
{
}
