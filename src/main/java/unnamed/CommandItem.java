/*
 * A focusable form item drawn as a framed button with a text label, an optional icon and a colour;
 * activating it shows a confirmation dialog or navigates. It is built either from a Command, whose
 * label becomes the text, or from a stream through Dialogs.readItem, which calls readField back
 * for each tagged field. layout places the item and caches height and textWidth, and paint then
 * uses those values to size the box. setText resets both values to 0, so they stay zero until the
 * next layout. Property access by string key goes through the get and set property methods, which
 * fall back to FormItem for keys they do not handle.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CommandItem extends FormItem implements CommandTarget, CaptionSource {
  public Command command;
  public byte type;

  private String text;
  private int textColor;
  private String method;
  private String confirmMessage;
  
  /**
   * Bit set of USE_ICON and USE_SPACING, read by hasIcon and hasSpacing and written from stream
   * tag 6 or the "attributes" int property.
   */
  private byte attributes;
  private static final int USE_ICON = 1;
  private static final int USE_SPACING = 2;

  /**
   * Both are set by layout and cleared to 0 by setText; copy carries them over so a copy can paint
   * before its own layout.
   */
  private int height;
  private int textWidth;
  

  private CommandItem(ItemForm owner, byte type, String text, int attrib, int color, Command command) {
    super(owner, attrib);

    setText(text);
    this.textColor = color;
    this.type = type;
    this.command = command;
  }

  private CommandItem(ItemForm owner, byte type, String text, int attrib, int color) {
    this(owner, type, text, attrib, color, null);
  }

  /**
   * Used by copy and the stream constructor: type 0, no attributes, colour -1, which paint treats
   * as 0, and null text, which setText replaces through StringUtil.orDefault with " ".
   */
  private CommandItem(ItemForm owner, String text) {
    this(owner, (byte)0, text, 0, -1);
  }

  public CommandItem(ItemForm owner, Command command, int attrib) {
    this(owner, (byte)0, command.getLabel(), attrib, -1, command);
  }

  private boolean hasIcon() {
    return (attributes & USE_ICON) != 0;
  }

  private boolean hasSpacing() {
    return (attributes & USE_SPACING) != 0;
  }

  public final String getMethod() {
    return method;
  }

  /**
   * Depends on getAction from FormItem, not on confirmMessage: only type 0 items with a non-empty
   * action report true.
   */
  public final boolean needsConfirm() {
    return type == 0 && !StringUtil.isEmpty(getAction());
  }

  private void setText(String text) {
    this.text = StringUtil.orDefault(text, " ");
    this.height = 0;
    this.textWidth = 0;
  }

  public final String getText() {
    return StringUtil.plainText(text);
  }

  public final String getCaption() {
    return getText();
  }

  public final FormItem copy(String name) {
    // Fields are assigned directly rather than through setText, so the stored text is kept as it
    // is and the cached sizes stay filled.
    CommandItem copy = new CommandItem(form, (String) null);
    copy.setName(name);
    copy.attributes = attributes;
    copy.command = command;
    copy.confirmMessage = confirmMessage;
    copy.height = height;
    copy.method = method;
    copy.text = text; // we want the old text
    copy.textColor = textColor;
    copy.type = type;
    copy.textWidth = textWidth;
    return copy;
  }

  /**
   * out receives where the next item starts (out[0], out[1]) and the bottom of this item (out[2]);
   * x and y are updated in place.
   */
  public final void layout(Font font, short x, int y, short lineX, int lineY, short maxWidth, int[] out) {
    this.x = x; out[0] = x;
    this.y = y; out[1] = y;
    out[2] = y;

    boolean newLined = (flags & 2) != 0;
    String text = StringUtil.plainText(this.text);
    int textWidth = font.stringWidth(text);

    // Wraps to the line start when the plain text plus 2 pixels of padding on each side would pass
    // maxWidth; e.g. x 100, text 60 wide, maxWidth 150 gives 164 > 150, so the item moves to
    // lineX, lineY.
    if (this.x + 2 + 2 + textWidth > maxWidth) {
      this.x = lineX;
      this.y = lineY;
      out[1] = lineY;
    }

    this.height = font.getHeight() + 2 + 2;
    this.textWidth = 2 + 2 + font.stringWidth(text);
    // Next x is x plus 2, the padded text width, 2 more unless spacing is set, and the icon
    // width when USE_ICON is set; e.g. x 10, textWidth 44, no bits gives 10+2+44+2 = 58.
    out[0] = this.x + 2 + this.textWidth + (hasSpacing() ? 0 : 2) + (hasIcon() ? Icons.linkIcon.getWidth() : 0);

    // flags 8 and 4 select the horizontal placement
    if ((flags & 8) != 0) {
      // Right placement, e.g. lineX 0, maxWidth 150, x 10, textWidth 44 gives 150-10-44-4 = 92;
      // centred placement with the same values gives (150-44)/2 = 53.
      this.x = (short)(lineX + maxWidth - this.x - this.textWidth - 4);
    } else if ((flags & 4) != 0) {
      this.x = (short)(lineX + ((maxWidth - this.textWidth) / 2));
    }

    out[2] = this.y + height;

    // With flag 2 the next item starts at lineX on a fresh line just below this item.
    if (newLined) {
      out[1] = out[2];
      out[0] = lineX;
    }
  }

  public final int getHeight() {
    return height;
  }

  public final int getTextWidth() {
    return textWidth;
  }

  public final boolean isFocusable() {
    return true;
  }

  public final String getProperty(String key) {
    // Keys compare through StringUtil.equals with true as the third argument; "text" returns
    // the stored text, while getText returns StringUtil.plainText of it.
    if (StringUtil.equals("text", key, true)) return text;
    if (StringUtil.equals("method", key, true)) return method;
    if (StringUtil.equals("confirmMessage", key, true)) return confirmMessage;
    return super.getProperty(key);
  }

  public final void setProperty(String key, String value) {
    if (StringUtil.equals("text", key, true)) {
      // New text changes the item's size, so the form must lay out again; method and
      // confirmMessage are only stored.
      setText(value);
      form.invalidateLayout();
    } else if (StringUtil.equals("method", key, true)) {
      method = value;
    } else if (StringUtil.equals("confirmMessage", key, true)) {
      confirmMessage = value;
    } else if (StringUtil.equals("txtColor", key, true)) {
      // Parsed with radix 16 and the current colour as the third argument; colour does not change
      // size, so a repaint is enough.
      textColor = StringUtil.parseInt(value, 0x10, textColor);
      ItemForm.refresh();
    } else {
      super.setProperty(key, value);
    }
  }

  public final int getIntProperty(String key) {
    if (StringUtil.equals("type", key, true)) return type;
    if (StringUtil.equals("attributes", key, true)) return attributes;
    return super.getIntProperty(key);
  }

  public final void setIntProperty(String key, int value) {
    if (StringUtil.equals("type", key, true)) {
      // type only affects needsConfirm, so no relayout; attributes change the width through icon
      // and spacing, so they trigger one.
      type = (byte)value;
    } else if (StringUtil.equals("attributes", key, true)) {
      attributes = (byte)value;
      form.invalidateLayout();
    } else {
      super.setIntProperty(key, value);
    }
  }

  /**
   * With a confirmMessage a two-button dialog is shown in which Yes carries this item as its
   * target and No carries null; without one the form navigates to this item at once.
   */
  public final void activate() {
    if (!StringUtil.isEmpty(confirmMessage)) {
      Vector commands = new Vector();

      MenuCommand yes = new MenuCommand(2,
                                        "Yes",
                                        Command.SCREEN, 0, this);

      MenuCommand no = new MenuCommand(3,
                                       "No",
                                       Command.SCREEN, 1, null);

      commands.addElement(yes);
      commands.addElement(no);

      form.showChoice(confirmMessage, null, commands, 0);
    } else {
      form.navigateTo(this);
    }
  }

  public final void paint(Graphics g,
                          int x, int y, int width,
                          int offsetY, boolean isFocused) {
    int borderWidth = 2;
    int borderHeight = 1;
    final int textColor = isFocused ? Theme.focusTextColor :
                          this.textColor >= 0 ? this.textColor : 0;
    final int LINE = 0xCECECE;
    final int SHADOW = 0x444444;

    x += borderWidth;
    y += borderHeight;
    // offsetY is the vertical offset of the row, while this.height is the item height cached by
    // layout.
    final int LEFT = x + this.x;
    final int TOP = y + offsetY;
    // The box spans the padded text, 1 more pixel when USE_SPACING is set, and the icon width when
    // USE_ICON is set.
    final int RIGHT = LEFT + textWidth + (hasSpacing() ? 1 : 0) + (hasIcon() ? Icons.linkIcon.getWidth() : 0);
    final int BOTTOM = TOP + this.height - 2;
    
    if (isFocused) {
      CardImageCache.drawShadowCached(g, LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP, Theme.focusStart, Theme.focusEnd, false);
    } else {
      CardImageCache.drawShadow(g, LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP, 0xeeeeee);
    }

    // The frame starts one pixel left of and above the fill, using 0xCECECE for one pair of edges
    // and 0x444444 for the other.
    Dialogs.drawFrame(g,
                      LEFT - 1, TOP - 1,
                      RIGHT - LEFT + 1, BOTTOM - TOP + 1,
                      -1, -1,
                      LINE, LINE,
                      SHADOW, SHADOW);
    if (hasIcon()) {
      // The icon sits just after the padded text and is centred vertically in the box.
      g.drawImage(Icons.linkIcon,
                  LEFT + this.textWidth,
                  TOP + (BOTTOM - TOP - Icons.linkIcon.getHeight()) / 2, 0);
    }
    g.setColor(textColor);
    // Text is drawn 2 pixels in from the box's left edge and 1 pixel below its top, offset by
    // Icons.textOffset.
    g.drawString(getText(), x + this.x + 2, y + offsetY + 1 + Icons.textOffset, 0);
  }

  public CommandItem(ItemForm owner, InputStream in) throws IOException {
    // Defaults come from the text-only constructor and the default style first, so fields missing
    // from the stream keep them.
    this(owner, (String) null); // use default values for optionals
    super.setFlags(FormItem.DEFAULT_FLAGS);
    Dialogs.readFields(in, this);
  }

  public final void readField(byte tag, byte[] data) throws IOException {
    // Tag 5 falls back to the string for "Confirm?" from Strings.get when it decodes empty; tag 85
    // holds the text colour; tags not handled here go to FormItem.
    switch (tag) {
      case 1: setName(StringUtil.fromBytes(data)); break;
      case 2: setText(StringUtil.fromBytes(data)); break;
      case 3: if (data != null) type = data[0]; break;
      case 4: method = StringUtil.fromBytes(data); break;
      case 5:
        confirmMessage = StringUtil.orDefault(StringUtil.fromBytes(data), Strings.get("Confirm?"));
        break;
      case 6: if (data != null) attributes = data[0]; break;
      case 85: textColor = Dialogs.toInt(data); break;
      default: super.readField(tag, data);
    }
  }
}
