/*
 * Turns downloaded page bytes into form items and handles the page's commands, form submission,
 * images and toolbar. loadFromBytes unpacks the buffer and hands the stream to parseAndAddItems,
 * which reads the header and, for home loads, builds the item tree; afterwards it notifies the
 * navigator and starts any binary-data loader thread. Images move through two paths:
 * collectMissing lists unloaded URLs, and checkImagesLoaded resolves them from the caches into
 * name/image pairs that applyImages spreads over the items. loadedImages is shared by these paths
 * so a URL already applied is not requested again. Submission runs in order: navigateTo records
 * the submit state, the navigator calls submit to write the request, and submit clears that state.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowserForm extends ItemForm {
  private static final String loadingText = Localizer.get("Loading");
  public static final Command refreshCommand = new MenuCommand("Refresh", Command.SCREEN, 1);
  public static final Command stopCommand = new MenuCommand("Stop", Command.SCREEN, 1);
  /**
   * Both priorities derive from exitCommand, so the home entry always sorts one step ahead of the
   * spacer, and both stay clear of ordinary screen commands.
   */
  public static final Command homeCommand = new MenuCommand("Home screen", Command.SCREEN, exitCommand.getPriority() - 101);
  public static final Command spacerCommand = new MenuCommand("-", Command.SCREEN, exitCommand.getPriority() - 100);
  /**
   * Guards only the navigator deactivation in resetNavigator.
   */
  private Object lock = new Object();
  /**
   * Set by markPendingReload; onStart turns it into a reload of an empty page, and a finished home
   * load clears it.
   */
  private boolean reloadPending = false;
  // Image URLs that have already been applied to the items
  private Hashtable loadedImages = new Hashtable();

  public Navigator navigator;
  public Navigator actionMenu;
  public String submitTarget;
  public ImageItem pendingPost;
  public String binaryName;
  public byte[] binaryBody;
  public String submitFormId;
  public String submitUrl;
  public String submitMethod;
  public FormItem selectedItem;

  /**
   * Never returns null, so callers can lay out a title even for an untitled page.
   */
  public final String getTitle() { return TextUtil.orDefault(super.getTitle(), " "); }

  public void addCommands(Vector v) {
    // The first entry toggles with load state: Stop while loading, Refresh otherwise.
    addCommand(v, navigator.isLoading() ? stopCommand : refreshCommand);
    addCommand(v, spacerCommand);
    addCommand(v, homeCommand);
  }

  public final String getActionsLabel() {
    // An open popup shows a blank label instead of the actions label; home pages never show it.
    if (this.popup != null) return " ";
    return !isHome && actions != null && !actions.isEmpty() ? Localizer.get("Actions") : null;
  }

  public final boolean hasOverlay() {
    return this.popup != null;
  }

  public BrowserForm(Navigator navigator) {
    super("", null, false);
    this.navigator = navigator;
  }

  public void resetNavigator() {
    synchronized (this.lock) {
      this.navigator.setActive(false);
    }
  }

  /**
   * Falls back to the current location when no page URL was set by the header.
   */
  public final String getUrl() { return TextUtil.orDefault(super.pageUrl, getLocation()); }

  public final void markPendingReload() { this.reloadPending = true; }

  public void onStart() {
    super.onStart();
    // Reloads only a page that has no items, is not already loading and was marked for reload, so
    // revisiting a loaded page does not fetch it again.
    if (items.isEmpty() && !this.navigator.isLoading() && this.reloadPending) {
      this.navigator.reload();
    }
    if (getToolbar() != null) getToolbar().setMode((byte) 0);
    PageRegistry.getInstance().setCurrent(super.pageUrl);
  }

  public final Toolbar getToolbar() {
    // The toolbar, when present, is always the first item; any other first item means there is
    // none.
    synchronized (items) {
      if (items.isEmpty()) return null;
      FormItem i = (FormItem) items.firstElement();
      if (!(i instanceof Toolbar)) return null;
      return (Toolbar) i;
    }
  }

  private void parseStream(InputStream stream) throws IOException {
    // The header sets pageUrl; re-applying it through setUrl keeps PageRegistry keyed by that URL.
    Dialogs.readHeader(stream, this);
    setUrl(super.pageUrl);
  }

  public final synchronized void parseAndAddItems(InputStream stream, boolean home)
      throws IOException {
    BinaryItem binary = null;
    // Clears loaded-image records and the cached copy before new items arrive, so images are
    // requested again for the new content.
    resetLoaded();
    parseStream(stream);
    // Only home loads go on to read items; other loads stop after the header.
    if (!home) return;
    // Another thread can clear parsing to end the loop early; items read so far stay in place.
    parsing = true;
    boolean deferred = isTextWrapped();
    boolean inList = false;
    // Non-null while a group MessageItem is open; items read then go into its children instead of
    // the form.
    Vector group = null;
    while (stream.available() > 0 && parsing) {
      FormItem i = FormItem.read(this, stream);
      if (i == null) continue;
      // Toolbars always go to the top level, even inside an open group.
      if (i instanceof Toolbar) {
        addItem(i);
        continue;
      }
      if (i instanceof TextItem) {
        TextItem r = (TextItem) i;
        // Text without its own color takes the page link color when it has an href, else the page
        // text color; a negative value means unset.
        if (r.color < 0) {
          if (linkColor >= 0 && !TextUtil.isEmpty(i.getHref())) {
            r.color = linkColor;
          } else if (textColor >= 0) {
            r.color = textColor;
          }
        }
        // Wrapped, deferred or wrapping-group text is split into line items, placed into the open
        // group if any, else the form.
        if ((deferred || r.wrap || (group != null && inList)) && !TextUtil.isEmpty(r.text)) {
          TextItem.splitText(this, group == null ? items : group, r.text, -1, -1, r.style, r.color, r.font,
              r.getHref(), false, r);
        } else if (group == null) {
          addItem(r);
        } else {
          group.addElement(r);
          r.markNested();
        }
      } else if (i instanceof MessageItem) {
        MessageItem m = (MessageItem) i;
        // A group-start message opens a new child list; the next non-start message closes it and
        // is itself not added.
        if (m.isGroupStart()) {
          inList = m.wrapsChildren();
          group = new Vector();
          m.children = group;
          addItem(m);
        } else if (group != null) {
          group = null;
          inList = false;
        } else {
          addItem(m);
        }
      } else if (group != null) {
        group.addElement(i);
        i.markNested();
      } else if (i instanceof ImageItem) {
        addItem(i);
        // Items linked to an image follow it directly at the top level.
        Vector extra = ((ImageItem) i).getLinkedItems();
        if (extra != null) {
          for (int j = 0; j < extra.size(); j++) addItem((ImageItem) extra.elementAt(j));
        }
      } else {
        addItem(i);
      }
      // Input fields are also kept in inputFields with editing off; only the last BinaryItem read
      // is kept for background loading.
      if (i instanceof InputField) {
        ((InputField) i).setEditing(false);
        inputFields.addElement(i);
      } else if (i instanceof BinaryItem) {
        binary = (BinaryItem) i;
      }
    }
    if (binary != null) {
      // Closing a ByteArrayInputStream has no effect, so the loader can still read the binary data
      // later.
      ByteArrayInputStream s = new ByteArrayInputStream(binary.data);
      backgroundTask = new DataLoader(this, s);
      s.close();
    }
  }

  public final synchronized void loadFromBytes(byte[] buffer, boolean home) throws IOException {
    // A null or empty buffer leaves the form unchanged.
    if (buffer == null || buffer.length == 0) return;
    long t1 = System.currentTimeMillis();
    System.gc();
    InputStream stream = Dialogs.unpack(new ByteArrayInputStream(buffer));
    // Repaint stays off during parsing so partial item lists are not drawn; the finally block
    // turns it back on even when parsing throws.
    setRepaintEnabled(false);
    System.gc();
    try {
      parseAndAddItems(stream, home);
    } finally {
      setRepaintEnabled(true);
    }
    stream.close();
    // Without a page cache the navigator receives null instead of the raw bytes.
    if (navigator.pageCache == null) buffer = null;
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        FormItem item = (FormItem) items.elementAt(i);
        // Bit 32 is ORed into the style of every top-level text item after parsing; items inside
        // groups are not touched.
        if (item instanceof TextItem) ((TextItem) item).style = ((TextItem) item).style | 32;
      }
    }
    // Only locations containing a fragment mark scroll to an anchor.
    if (TextUtil.nullToEmpty(getLocation()).indexOf('#') >= 0) scrollToAnchor(getLocation());
    MORANGE.log(System.currentTimeMillis() - t1 + "ms. " + items.size() + " items: " + getLocation());
    navigator.pageLoaded(this, buffer);
    invalidateLayout();
    super.resetForm();
    if (home) this.reloadPending = false;
    // Runs the DataLoader made for a BinaryItem, if any, on its own thread after layout is reset.
    startImageLoader();
  }

  private void startImageLoader() {
    DataLoader task = backgroundTask;
    if (task != null) new Thread(task).start();
  }

  public final void refresh(boolean reload, boolean foreground) {
    this.navigator.load(
        getLocation(), super.postData, this, requestFlags, reload, foreground);
  }

  public boolean handleCommand(Command cmd) {
    if (cmd == refreshCommand) {
      // Refresh is attempted only when connected or when the form allows reloading; the command
      // counts as handled either way.
      if (navigator.connected || canReload()) refresh(true, true);
      return true;
    } else if (cmd == stopCommand) {
      navigator.stop();
      return true;
    } else if (cmd == homeCommand) {
      Navigator.goHome(navigator);
      return true;
    } else {
      // MenuCommands with code 2 navigate through their command, message or text target; other
      // FormItem targets are activated; a non-FormItem target is left unhandled.
      if (!(cmd instanceof MenuCommand)) return false;
      MenuCommand mc = (MenuCommand) cmd;
      if (mc.code == 2 && (mc.target instanceof CommandItem)) {
        navigateTo((CommandItem) mc.target);
      } else if (mc.code == 2 && (mc.target instanceof MessageItem)) {
        navigateTo((MessageItem) mc.target);
      } else if (mc.code == 2 && (mc.target instanceof TextItem)) {
        navigateTo((TextItem) mc.target);
      } else {
        if (!(mc.target instanceof FormItem)) return false;
        ((FormItem) mc.target).activate();
      }
      return true;
    }
  }

  public boolean navigateTo(FormItem item) {
    // Inline handling wins; a submit button then records URL, target, method and form id, with the
    // current location and GET as defaults.
    if (handleInline(item)) return true;
    if (item instanceof FormButton && ((FormButton) item).isSubmit()) {
      this.submitUrl = TextUtil.orDefault(item.getHref(), this.getLocation());
      this.submitTarget = item.getTarget();
      this.submitMethod = TextUtil.orDefault(((FormButton) item).getMethod(), "GET");
      this.submitFormId = TextUtil.nullToEmpty(item.getFormId());
      this.selectedItem = item;
    }
    // selectedItem stays set until submit runs, so this branch fires for a recorded submit whose
    // URL and method are both non-empty.
    if (this.selectedItem != null
        && (!TextUtil.isEmpty(this.submitUrl) && !TextUtil.isEmpty(this.submitMethod))) {
      MORANGE.log(this.submitUrl + " " + this.submitMethod);
      this.navigator.submit(this);
      return true;
    }
    return super.openItem(item);
  }

  public final boolean openAction(LinkAction action) {
    // Any running load is stopped before the action starts its own.
    navigator.stop();
    return this.navigator.perform(this, action, true);
  }

  /**
   * Besides the base reset, forgets applied image URLs and drops the disk-cached copy of cacheable
   * pages.
   */
  public void resetLoaded() {
    super.resetLoaded();
    this.loadedImages.clear();
    if (super.isCacheable()) DiskCache.remove(getLocation());
  }

  public static Image loadImage(String key, byte[] data, boolean cache) {
    try {
      // Memory cache first, then disk when no bytes are given; decoding starts 4 bytes in, so data
      // must hold at least 4 bytes.
      Image r = ImageCache.get(key);
      if (r != null) return r;
      if (data == null) data = DiskCache.read(key);
      if (data == null) return null;
      r = ImageLoader.loadImageRange(data, 4, data.length - 4);
      // The empty placeholder is never cached, so a later call can try again.
      if (r != Icons.EMPTY && cache) ImageCache.put(key, r);
      return r;
    } catch (OutOfMemoryError err) {
      MORANGE.log("DI: " + err);
      return null;
    }
  }

  /**
   * Expects alternating name and value entries, as built by resolveImages; value may be a decoded
   * Image or raw bytes to decode and cache. For [a, img, b, bytes] two updates run; a trailing
   * unpaired name is skipped.
   */
  public final void applyImages(Vector images) {
    if (images.isEmpty()) return;
    setRepaintEnabled(false);
    for (int i = 0; i < images.size() - 1; i += 2) {
      String name = (String) images.elementAt(i);
      Object o = images.elementAt(i + 1);
      if (o instanceof Image) updateImage(this, items, name, (Image) o);
      else if (o instanceof byte[]) updateImage(this, items, name, loadImage(name, (byte[]) o, true));
    }
    setRepaintEnabled(true);
    navigator.refreshView();
  }

  private static void updateImage(BrowserForm form, Vector items, String key, Image image) {
    // The key is recorded as loaded even when there are no items to update, so it is not requested
    // again.
    form.loadedImages.put(key, key);
    if (items == null) return;
    synchronized (items) {
      form.invalidateLayout();
      for (int i = 0; i < items.size(); i++) {
        Object o = items.elementAt(i);
        if (o instanceof MessageItem) {
          MessageItem m = (MessageItem) o;
          // Message icons match by resolved URL; messages with children are invalidated and their
          // children updated recursively.
          if (StringUtil.equals(key, form.resolveUrl(m.iconUrl), false)) m.setIcon(image);
          if (StringUtil.equals(key, form.resolveUrl(m.selectedIconUrl), false)) m.selectedIcon = image;
          Vector sub = m.children;
          if (sub != null) {
            m.invalidate();
            updateImage(form, sub, key, image);
          }
        } else if (o instanceof ImageItem) {
          ImageItem iItem = (ImageItem) o;
          if (key.equals(form.resolveUrl(iItem.src))) iItem.setImage(image);
          if (key.equals(form.resolveUrl(iItem.hoverSrc))) iItem.hoverImage = image;
        } else if (o instanceof Toolbar) {
          Toolbar toolbar = (Toolbar) o;
          for (int ti = 0; ti < toolbar.buttons.size(); ti++) {
            ToolbarButton button = (ToolbarButton) toolbar.buttons.elementAt(ti);
            // Slots 0, 1 and 2 of a button's icons hold the normal, pressed and disabled images.
            if (key.equals(form.resolveUrl(button.iconUrl))) button.icons[0] = image;
            if (key.equals(form.resolveUrl(button.pressedIconUrl))) button.icons[1] = image;
            if (key.equals(form.resolveUrl(button.disabledIconUrl))) button.icons[2] = image;
          }
        }
      }
    }
  }

  private String getUnloadedName(String name) {
    // Null for a null name or one already applied, so callers skip it.
    return name == null || this.loadedImages.containsKey(name) ? null : name;
  }

  private static void addMissingImage(
      String url, Image img, BrowserForm form, Vector list, int w, int h) {
    String name;
    // Requests an image only when none is set or only the placeholder is, and the resolved URL is
    // non-empty and not yet applied.
    if ((img == null || img == Icons.EMPTY)
        && (!TextUtil.isEmpty(url)
            && !TextUtil.isEmpty(name = form.getUnloadedName(form.resolveUrl(url))))) {
      list.addElement(new ImageRequest(name, w, h));
    }
  }

  private static void collectMissingImages(
      BrowserForm form, Vector items, Vector results, Vector lastChecked) {
    if (items == null) return;
    synchronized (items) {
      Vector changes = new Vector();
      for (int i = 0; i < items.size(); i++) {
        FormItem item = (FormItem) items.elementAt(i);
        // Messages with images disabled and lazy images are skipped; children are scanned after
        // the parent's own requests.
        if (item instanceof MessageItem && !((MessageItem) item).imagesDisabled) {
          MessageItem a = (MessageItem) item;
          addMissingImage(a.iconUrl, a.getIcon(), form, changes, a.iconWidth, a.iconHeight);
          addMissingImage(a.selectedIconUrl, a.getSelectedIcon(), form, changes, 0, 0);
        } else if (item instanceof ImageItem && !((ImageItem) item).lazy) {
          ImageItem iImg = (ImageItem) item;
          addMissingImage(iImg.src, iImg.image, form, changes, iImg.width, iImg.height);
          addMissingImage(iImg.hoverSrc, iImg.hoverImage, form, changes, 0, 0);
        } else if (item instanceof Toolbar) {
          Toolbar t = (Toolbar) item;
          for (int j = 0; j < t.buttons.size(); j++) {
            ToolbarButton r = (ToolbarButton) t.buttons.elementAt(j);
            addMissingImage(r.iconUrl, r.icons[0], form, changes, 0, 0);
            addMissingImage(r.pressedIconUrl, r.icons[1], form, changes, 0, 0);
            addMissingImage(r.disabledIconUrl, r.icons[2], form, changes, 0, 0);
          }
        }
        for (int c = 0; c < changes.size(); c++) {
          ImageRequest s = (ImageRequest) changes.elementAt(c);
          // Drops requests already in results or in lastChecked, so each URL is listed at most
          // once per scan.
          if (s == null || TextUtil.isEmpty(s.url) || ImageRequest.contains(results, s.url)) continue;
          if (lastChecked.contains(s.url)) continue;
          results.addElement(s);
        }
        // The scratch list is cleared per item so requests are not carried over.
        changes.removeAllElements();
        if (item instanceof MessageItem) {
          collectMissingImages(form, ((MessageItem) item).children, results, lastChecked);
        }
      }
    }
  }

  public final void collectMissing(Vector results, Vector lastChecked) {
    collectMissingImages(this, items, results, lastChecked);
  }

  public final boolean checkImagesLoaded() {
    Vector names = new Vector();
    Vector missing = new Vector();
    gatherImageNames(items, names, missing);
    // The fetcher gets the missing names along with the found pairs before those pairs are
    // applied.
    ImageFetcher.forPage(getUrl()).fetch(missing, names);
    applyImages(names);
    refresh();
    // True when no name was left missing after fetching.
    boolean ok = missing.isEmpty();
    names.removeAllElements();
    missing.removeAllElements();
    return ok;
  }

  private static void resolveImages(Vector changes, Vector found, Vector missing) {
    for (int i = 0; i < changes.size(); i++) {
      String name = (String) changes.elementAt(i);
      // found holds names and images interleaved, so a name seen before is skipped; a name that
      // fails again is not added to missing twice.
      if (found.contains(name)) continue;
      Image img = loadImage(name, null, true);
      if (img == null && missing.contains(name)) continue;
      // A loaded image adds its name and then the image, keeping found as name/image pairs for
      // applyImages; a failure adds only the name to missing.
      if (img != null) found.addElement(name);
      (img != null ? found : missing).addElement(img != null ? (Object) img : (Object) name);
    }
  }

  private void addIfMissing(Vector changes, String key, Image img) {
    if ((img == null || img == Icons.EMPTY) && !TextUtil.isEmpty(key)) {
      changes.addElement(this.resolveUrl(key));
    }
  }

  private void gatherImageNames(Vector items, Vector found, Vector missing) {
    if (items == null) return;
    synchronized (items) {
      Vector changes = new Vector();
      for (int i = 0; i < items.size(); i++) {
        FormItem item = (FormItem) items.elementAt(i);
        if (item instanceof MessageItem) {
          MessageItem m = (MessageItem) item;
          addIfMissing(changes, m.iconUrl, m.getIcon());
          addIfMissing(changes, m.selectedIconUrl, m.getSelectedIcon());
        } else if (item instanceof ImageItem) {
          ImageItem img = (ImageItem) item;
          addIfMissing(changes, img.src, img.image);
          addIfMissing(changes, img.hoverSrc, img.hoverImage);
        } else if (item instanceof Toolbar) {
          Toolbar toolbar = (Toolbar) item;
          for (int j = 0; j < toolbar.buttons.size(); j++) {
            ToolbarButton button = (ToolbarButton) toolbar.buttons.elementAt(j);
            addIfMissing(changes, button.iconUrl, button.icons[0]);
            addIfMissing(changes, button.pressedIconUrl, button.icons[1]);
            addIfMissing(changes, button.disabledIconUrl, button.icons[2]);
          }
        }
        // Resolves this item's names before descending into message children; names not cleared
        // here are skipped on later passes since found and missing already hold them.
        resolveImages(changes, found, missing);
        if (item instanceof MessageItem) {
          gatherImageNames(((MessageItem) item).children, found, missing);
        }
      }
      changes.removeAllElements();
    }
  }

  private boolean isSubmittable(FormItem item) {
    // Matches by substring, so any item whose form id contains submitFormId is included; among
    // buttons only the pressed one is sent.
    return TextUtil.nullToEmpty(item.getFormId()).indexOf(this.submitFormId)
            >= 0
        && (item == this.selectedItem || !(item instanceof FormButton));
  }

  public final void appendFormData(StringBuffer data) {
    appendFields(items, data);
  }

  private void appendFields(Vector items, StringBuffer sb) {
    synchronized (items) {
      // Records where this call started, so only its own trailing ampersand is removed and
      // existing buffer content is kept; two fields give a=1&b=2.
      int start = sb.length();
      for (int i = 0; i < items.size(); i++) {
        FormItem item = (FormItem) items.elementAt(i);
        if (!isSubmittable(item)) continue;
        TextUtil.urlEncode(item.getName(), "UTF-8", sb);
        sb.append("=");
        TextUtil.urlEncode(item.getValue(), "UTF-8", sb);
        sb.append("&");
      }
      if (sb.length() > start) sb.deleteCharAt(sb.length() - 1);
    }
  }

  private void writeFields(Vector items, OutputStream out) throws IOException {
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        if (!isSubmittable((FormItem) items.elementAt(i))) continue;
        ((FormItem) items.elementAt(i)).write(out);
      }
    }
  }

  public final void submit(OutputStream out) throws IOException {
    // The submit URL is resolved against the page before being written; the fields are cleared
    // once written, so each submit uses them once.
    String submitUrlResolved = resolveUrl(submitUrl);
    MORANGE.log("Submit: " + submitUrlResolved);
    Dialogs.writeBlock(out, TextUtil.toBytes(submitUrlResolved));
    Dialogs.writeShortBlock(out, TextUtil.toBytes(submitMethod));
    submitTarget = null;
    submitUrl = submitMethod = null;
    // Count of tagged blocks that follow: six fixed ones (4, 0x50, 0x51, 0x55, 0x56, 0x57) plus
    // one when a referrer is sent.
    out.write(6 + (TextUtil.isEmpty(referrer) ? 0 : 1));
    if (!TextUtil.isEmpty(referrer)) {
      out.write(9);
      Dialogs.writeBlock(out, TextUtil.toBytes(referrer));
    }
    out.write(4);
    Dialogs.writeBlock(out, TextUtil.toBytes(getLocation()));
    out.write(0x50);
    // Sends four fifths of the screen width; on a 240-pixel screen that is 192.
    Dialogs.writeBlock(out, Dialogs.shortBytes((short) (ItemForm.getScreenWidth() * 4 / 5)));
    out.write(0x51);
    Dialogs.writeBlock(out, new byte[] {QualitySetting.codes[QualitySetting.selected]});
    out.write(0x55);
    // A popup reports its own width instead of the full screen.
    int viewportWidth =
        this.popup != null ? getPopupWidth() : ItemForm.getScreenWidth();
    Dialogs.writeBlock(out, Dialogs.shortBytes((short) viewportWidth));
    out.write(0x56);
    Dialogs.writeBlock(out, TextUtil.toBytes(MORANGE.instance.userAgent));
    out.write(0x57);
    Dialogs.writeBlock(out, Dialogs.shortBytes((short) ItemForm.getScreenHeight()));
    // The body is one of three: a pending post item, a named binary upload, or the matching form
    // fields.
    if (pendingPost != null) {
      pendingPost.write(out);
      pendingPost = null;
    } else if (binaryBody != null && !TextUtil.isEmpty(binaryName)) {
      Dialogs.writeBlock(out, TextUtil.toBytes("mobinary:" + binaryName));
      Dialogs.writeBytes(out, binaryBody);
      binaryBody = null;
      binaryName = null;
    } else writeFields(items, out);
    // Cleared only after writeFields, because isSubmittable compares against selectedItem.
    selectedItem = null;
  }

  public final void pointerPressed(int x, int y) {
    Toolbar b = navigator.toolbar;
    // The navigator's toolbar sees presses and releases first; a handled pointer never reaches the
    // form.
    if (b != null && b.handlePointer(x, y)) return;
    super.pointerPressed(x, y);
  }

  public final void pointerDragged(int x, int y) {
    super.pointerDragged(x, y);
  }

  public final void pointerReleased(int x, int y) {
    Toolbar b = navigator.toolbar;
    if (b != null && b.handlePointer(x, y)) return;
    super.pointerReleased(x, y);
  }

  public final boolean handleKey(int code) {
    int mapped = keyAction(code);
    // The toolbar gets the mapped game action; the form still receives the raw key code.
    if (navigator.toolbar != null && navigator.toolbar.handleKey(mapped)) return true;
    return super.handleKey(code);
  }

  public void paint(Graphics g) {
    super.paint(g);
    // An empty page that is loading shows a centered hint; the text is empty when disconnected
    // with loadingHint 0.
    if (items.isEmpty() && navigator.isLoading() && navigator.hasStatusBar()) {
      g.setFont(Icons.smallFont);
      g.setColor(0xcccccc);
      String loader =
          (!navigator.connected && MORANGE.instance.settings.loadingHint == 0) ? ""
              : loadingText;
      int tW = g.getFont().stringWidth(loader);
      // Centered above the footer and shifted below the status bar: screen 320, footer 40, bar 20
      // gives y = 140 + 20 + 2 = 162.
      int ty = (screenHeight - getFooterHeight()) / 2
          + (navigator.hasStatusBar() ? StatusBar.getHeight() : 0) + 2;
      g.drawString(loader, (screenWidth - tW) / 2, ty, 0);
    }
    paintToolbar(g);
  }

  public final boolean hasToolbar() {
    return navigator.toolbar != null;
  }

  public final int getToolbarHeight() {
    Toolbar b = navigator.toolbar;
    if (b != null) return b.getImage(true).getHeight();
    return 0;
  }

  public final void paintToolbar(Graphics g) {
    if (navigator.toolbar == null) return;
    // The toolbar is painted only while it is marked visible.
    if (isToolbarVisible()) {
      navigator.toolbar.paint(g);
      return;
    }
  }

  public final String getLeftLabel() {
    // Home pages label the left key Apps, or Hide when the app can minimize, else a blank;
    // handleLeftKey follows the same order.
    if (isHome) {
      if (!MORANGE.instance.appsHidden && MORANGE.hasAppList())
        return "Apps";
      else if (MORANGE.instance.canMinimize) return "Hide";
      return " ";
    }
    // Elsewhere the left soft item's value wins, then Close for an open popup.
    if (leftSoftItem != null) return leftSoftItem.getValue();
    return this.popup != null ? "Close" : null;
  }

  public final boolean handleLeftKey() {
    // Outside home the key is handled only when a left soft item exists to activate.
    if (!isHome) {
      if (leftSoftItem != null) {
        leftSoftItem.activate();
        return true;
      }
      return false;
    }
    if (!MORANGE.instance.appsHidden && MORANGE.hasAppList()) {
      super.openUrl("moapp:mohomepage:ShowApps");
    } else if (MORANGE.instance.canMinimize) {
      MORANGE.instance.pauseApp();
    }
    return true;
  }

  public final void setup(Vector commands, CommandListener listener, boolean home) {
    isHome = home;
    // Null arguments keep the existing menu items and listener.
    if (commands != null) menuItems = commands;
    if (listener != null) setListener(listener);
  }

  public final void setUrl(String url) {
    String original = super.pageUrl;
    super.setUrl(url);
    // The registry entry moves from the old URL to the new one, so it holds at most one entry per
    // form.
    if (!TextUtil.isEmpty(original)) PageRegistry.getInstance().pages.remove(original);
    if (!TextUtil.isEmpty(url)) {
      PageRegistry.getInstance().pages.put(
          url,
          new Homepage(
              url,
              this,
              resolveUrl(iconPath)));
    }
  }

  public final void showMenu(String html) {
    // The menu navigator is created once and reused until hideMenu drops it.
    if (actionMenu == null) actionMenu = new Navigator();
    actionMenu.show(actionMenu.menuPage);
    actionMenu.menuPage.setContent(html);
    actionMenu.menuPage.setOwner(this);
    actionMenu.setMode((byte) 0);
    refresh();
  }

  public final void hideMenu() {
    actionMenu = null;
    refresh();
  }

  public boolean isDismissable() {
    return false;
  }
}
