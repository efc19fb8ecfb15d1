/*
 * Listener that, on any event, either runs a stored task or asks a form to open a link by key; the
 * constructor used decides which of the two is set.
 */
package unnamed;

public final class ActionHandler implements Listener
{
    private RunTask runnable;
    private ItemForm target;
    private String targetKey;
    
    public ActionHandler(final ItemForm target, final String targetKey) {
        super();
        this.target = target;
        this.targetKey = targetKey;
    }
    
    public ActionHandler(final RunTask runnable) {
        super();
        this.runnable = runnable;
    }
    
    @Override
    public final void onEvent(final EventSource event, final Object o) {
        // The event arguments are ignored, and a task, when present, takes precedence over the
        // link branch.
        if (this.runnable != null) {
            this.runnable.run();
            return;
        }
        if (this.target != null) {
            // A null key is passed on as an empty string, so openLink never receives null.
            this.target.openLink(StringUtil.nullToEmpty(this.targetKey));
        }
    }
}
