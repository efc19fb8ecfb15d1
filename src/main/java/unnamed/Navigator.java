package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Loads pages into one BrowserForm (page), reused for every page, and keeps the way back. A load sends the
 * request envelope (a PageRequest's submit, method GET) on RequestQueue.PAGE; the answer is parsed into the
 * target page. Page format and request envelope: docs/page-format.md.
 */
public class Navigator extends Browser implements UrlHandler {
    public Page page;
    public BrowserForm menuPage;
    public Toolbar toolbar;
    public boolean connected = true;
    /** Non-null: the pages keep their raw bytes for pageLoaded (the owner stores the main page). */
    public Object pageCache;

    private HomepageListener owner;
    private String url;
    private boolean useCache;
    private byte mode;
    private int loads, generation;
    private final Vector history = new Vector();
    private final Command backCommand;

    static {
        ItemForm.registerHandler("moapp", new Navigator.AppLinks());
    }

    /** moapp: links open in the home screen's navigator. */
    static final class AppLinks implements UrlHandler {
        public final boolean handleNative(String url) {
            Navigator n = HomeScreen.getInstance().navigator;
            n.open((BrowserForm) n.page, url, 0, null);
            return true;
        }
    }

    /** The Back command's target: selecting it goes back a page. */
    private final class BackItem extends FormItem {
        BackItem() {
            super(null, 0);
        }

        public final void activate() {
            back();
        }
    }

    public Navigator() {
        BrowserForm f = new BrowserForm(this);
        f.linkHandler = this;
        this.page = f;
        this.menuPage = new BrowserForm(this);
        this.menuPage.linkHandler = this;
        this.backCommand = new MenuCommand(0, Strings.get("Back"), Command.BACK, 100, new BackItem());
        RequestQueue.getInstance();
    }

    public final void setOwner(HomepageListener owner) {
        this.owner = owner;
        this.pageCache = owner;
        if (owner instanceof ItemForm) {
            ((ItemForm) owner).linkHandler = this; // the owner's items (events) open here too
        }
    }

    public final void setCurrentPage(Page p) {
        this.page = p;
        ((ItemForm) p).linkHandler = this;
    }

    public final void setCommands(Vector commands, CommandListener listener, boolean home) {
        ((BrowserForm) this.page).setup(commands, listener, home);
    }

    public final void display() {
        Screen.setCurrent((AlertScreen) this.page);
    }

    /** Stops loading and forgets the way back. */
    public final void reset() {
        stop();
        this.history.removeAllElements();
        updateBack();
    }

    /** The main URL (the owner's page). */
    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public final boolean isLoading() {
        return this.loads > 0;
    }

    /** Drops the answers of the loads under way. */
    public final synchronized void stop() {
        this.generation++;
        this.loads = 0;
        StatusBar.getInstance().setMessage(null);
        ItemForm.refresh();
    }

    public final void reload() {
        BrowserForm f = (BrowserForm) this.page;
        load(f.getLocation(), null, f, null, true, true);
    }

    /** false: the page is left, its loads are dropped. */
    public final void setActive(boolean active) {
        if (!active) {
            stop();
        }
    }

    public final void refreshView() {
        ItemForm.refresh();
    }

    public final boolean hasStatusBar() {
        return true;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        if (this.toolbar != null) {
            this.toolbar.setMode(mode);
        }
    }

    public final void show(BrowserForm form) {
        Screen.setCurrent(form);
    }

    /** The text box of a quick input: its text goes to the item's url through an HttpSender. */
    private final class QuickInput implements CommandListener {
        private final ItemForm form;
        private final FormItem item;
        private final TextBox box;
        private final Command ok = new Command(Strings.get("OK"), Command.OK, 1);

        QuickInput(ItemForm form, FormItem item) {
            this.form = form;
            this.item = item;
            this.box = new TextBox(StringUtil.orDefault(item.getLabel(), ""), "", 256, TextField.ANY);
            this.box.addCommand(this.ok);
            this.box.addCommand(new Command(Strings.get("Cancel"), Command.CANCEL, 2));
            this.box.setCommandListener(this);
            MORANGE.instance.display.setCurrent(this.box);
        }

        public final void commandAction(Command cmd, Displayable d) {
            AlertScreen.canvas.screenChanged();
            if (cmd == this.ok) {
                PageRequest resolver = newRequest();
                resolver.setLocation(this.form.getLocation());
                new HttpSender(Navigator.this, null, resolver).sendText(this.box.getString(), this.item);
            }
        }
    }

    /**
     * Runs an item's page action (its action field, tab-separated parameters): "quickinput?url=u" asks for a
     * text and opens u with the text appended; "upload?key=k\tpath=p\tok=text\tfail=text" sends the file p
     * under k and shows the ok or fail text. false when the item has no such action.
     */
    public final boolean runAction(ItemForm form, FormItem item) {
        String action = item.getAction();
        if (action == null) {
            return false;
        }
        if (action.startsWith("quickinput?")) {
            new QuickInput(form, item);
            return true;
        }
        if (action.startsWith("upload?")) {
            Hashtable params = new Hashtable();
            StringUtil.parseParams(action.substring("upload?".length()), params, "\t");
            new Thread(new ProcessTask((String) params.get("key"), (String) params.get("path"), (String) params.get("ok"), (String) params.get("fail"))).start();
            return true;
        }
        return false;
    }

    /** A link of one of this navigator's pages. */
    public final boolean handleNative(String url) {
        open((BrowserForm) this.page, url, 0, null);
        return true;
    }

    /** Opens url (resolved against from) in the page, from the PageCache when useCache is on and it has it. */
    public final void open(BrowserForm from, String url, int flags, byte[] post) {
        BrowserForm f = (BrowserForm) this.page;
        String u = from == null ? url : from.resolveUrl(url);
        String here = f.getLocation();
        if (!StringUtil.isEmpty(here) && !StringUtil.equals(here, u, false) && !f.items.isEmpty()) {
            this.history.addElement(here);
        }
        f.referrer = from == null ? null : from.getLocation();
        load(u, post, f, null, false, true);
    }

    /** Goes back to the page before this one. */
    public final void back() {
        if (this.history.isEmpty()) {
            return;
        }
        String u = (String) this.history.lastElement();
        this.history.removeElementAt(this.history.size() - 1);
        BrowserForm f = (BrowserForm) this.page;
        f.referrer = null;
        load(u, null, f, null, false, true);
    }

    /** Loads url into target: from the PageCache when allowed, else by a GET request on a background thread. */
    public final void load(String url, byte[] post, Page target, Object flags, boolean reload, boolean foreground) {
        BrowserForm form = (BrowserForm) target;
        byte[] cached = this.useCache && !reload ? PageCache.get(url) : null;
        if (cached != null) {
            show(form, url, cached);
            return;
        }
        PageRequest r = newRequest();
        r.referrer = form.referrer;
        r.setLocation(form.getLocation());
        r.submitUrl = url;
        r.submitMethod = post == null ? "GET" : "POST";
        r.submitFormId = "";
        if (post != null) {
            r.binaryName = "application/octet-stream";
            r.binaryBody = post;
        }
        request(form, url, r, foreground);
    }

    /** Sends the form's submit; GET also puts the values in the URL's query. The answer replaces the page. */
    public final void submit(BrowserForm form) {
        if ("GET".equals(form.submitMethod) && form.selectedItem != null) {
            StringBuffer q = new StringBuffer();
            form.appendFormData(q);
            form.submitUrl = form.submitUrl + (form.submitUrl.indexOf('?') < 0 ? "?" : "&") + q.toString();
        }
        BrowserForm target = form instanceof PageRequest ? (BrowserForm) this.page : form;
        String u = form.resolveUrl(form.submitUrl);
        String here = target.getLocation();
        if (!StringUtil.isEmpty(here) && !target.items.isEmpty()) {
            this.history.addElement(here);
        }
        request(target, u, form, true);
    }

    public final boolean perform(BrowserForm form, LinkAction action, boolean foreground) {
        if (action == null || StringUtil.isEmpty(action.url)) {
            return false;
        }
        open(form, action.url, 0, null);
        return true;
    }

    /** Writes the request's envelope and waits for the answer (on the caller's thread); null on failure. */
    public final byte[] send(BrowserForm request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            request.submit(out);
        } catch (IOException e) {
            return null;
        }
        return RequestQueue.getInstance().request(RequestQueue.PAGE, out.toByteArray());
    }

    private void request(final BrowserForm target, final String url, BrowserForm request, boolean foreground) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            request.submit(out);
        } catch (IOException e) {
            MORANGE.log("NR: " + e);
            return;
        }
        final int gen;
        synchronized (this) {
            gen = this.generation;
            this.loads++;
        }
        if (foreground) {
            StatusBar.getInstance().setMessage(Localizer.get("Loading") + "...");
        }
        ItemForm.refresh();
        new Thread() {
            public void run() {
                byte[] answer = RequestQueue.getInstance().request(RequestQueue.PAGE, out.toByteArray());
                synchronized (Navigator.this) {
                    if (gen != Navigator.this.generation) {
                        return;
                    }
                }
                StatusBar.getInstance().setMessage(null);
                Navigator.this.connected = MORANGE.isConnected();
                if (answer == null || answer.length == 0) {
                    if (!target.items.isEmpty() || target.isVisible()) {
                        target.showMessage(Strings.get("The page could not be loaded."), 1);
                    }
                } else {
                    show(target, url, answer);
                }
                synchronized (Navigator.this) { // loading lasts until the page is read
                    Navigator.this.loads = Math.max(0, Navigator.this.loads - 1);
                }
            }
        }.start();
    }

    private void show(BrowserForm form, String url, byte[] data) {
        try {
            form.setLocation(url);
            form.isHome = this.owner != null && StringUtil.equals(url, this.url, false);
            form.loadFromBytes(data, true);
            if (form.isCacheable()) {
                PageCache.put(url, url, data);
            }
        } catch (IOException e) {
            MORANGE.log("NP: " + url + " " + e);
        }
        updateBack();
        ItemForm.invalidateLayout();
    }

    private void updateBack() {
        ((ItemForm) this.page).backCommand = this.history.isEmpty() ? null : this.backCommand;
        ItemForm.refresh();
    }

    /** Called by the page after parsing: tells the owner about its main page, adopts the toolbar, fetches images. */
    public final void pageLoaded(final BrowserForm form, byte[] raw) {
        this.toolbar = null;
        synchronized (form.items) {
            for (int i = form.items.size() - 1; i >= 0; i--) {
                if (form.items.elementAt(i) instanceof Toolbar) {
                    this.toolbar = (Toolbar) form.items.elementAt(i);
                    break;
                }
            }
        }
        Homepage h = PageRegistry.getInstance().get(form.pageUrl);
        if (h != null) {
            h.info = new PageInfo(form.getTitle());
        }
        if (form == this.page && this.owner != null && StringUtil.equals(form.getLocation(), this.url, false)) {
            this.owner.onHomepageLoaded(form, raw);
        }
        new Thread() {
            public void run() {
                form.checkImagesLoaded();
            }
        }.start();
    }

    /** "Home screen": the home screen's navigator shows its main page again. */
    public static void goHome(Navigator from) {
        Navigator n = HomeScreen.getInstance().navigator;
        n.history.removeAllElements();
        BrowserForm f = (BrowserForm) n.page;
        if (!StringUtil.equals(f.getLocation(), n.url, false)) {
            f.referrer = null;
            n.useCache = true;
            n.load(n.url, null, f, null, false, true);
            n.useCache = false;
        }
        n.updateBack();
        n.display();
    }
}
