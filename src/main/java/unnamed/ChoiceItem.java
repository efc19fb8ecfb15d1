/*
 * Form item that shows the selected entry of a list in a box with a drop-down arrow. openPopup
 * lists the entries as FileItem rows in a ChoicePopup, and applySelection takes the picked row's
 * index. Items, values and icons come from the constructor or from serialized
 * fields through readField, and named properties expose the selection and the colours.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends FormItem
                                 implements TextReceiver
                                 , Choosable
{
  /**
   * Shared empty array, so items is never null.
   */
  private static final String [] EMPTY_ITEMS = new String[0];

  public String label;
  private String title;

  public String [] items;
  /**
   * Set only by readField field 5; otherwise null.
   */
  private String [] itemValues;
  private Image [] icons;

  public int selectedIndex;

  /**
   * A negative colour means the default palette colour is used.
   */
  private int textColor = -1;
  private int labelColor = -1;
  private int boxBgColor = -1;

  public ChoiceItem(ItemForm form, String label, String title, String [] items, Image [] icons, int selectedIndex)
  {
    super(form, 3);
    this.label = label;
    setTitle(title);
    this.items = items == null ? EMPTY_ITEMS : items;
    this.icons = icons;
    this.selectedIndex = selectedIndex;
  }

  private void setTitle(String title)
  {
    // A null title falls back to label, so the constructor must set label before calling this.
    this.title = title == null ? this.label : title;
  }

  /**
   * Only the upper bound is clamped: 7 with five items becomes 4, an empty list gives -1, and
   * negative values are kept.
   */
  public final void setSelectedIndex(int idx)
  {
    selectedIndex = idx;

    if (selectedIndex >= items.length)
      selectedIndex = items.length - 1;

    form.refresh();
    ItemForm.invalidateLayout();
  }

  public final String getItem(int idx)
  {
    return items[idx];
  }

  public final int getItemCount()
  {
    return items.length;
  }

  public final String getSubmitValue()
  {
    if ((selectedIndex >= 0) && (selectedIndex < items.length))
      return itemValues != null ? itemValues[selectedIndex] : items[selectedIndex];
    else
      return "";
  }

  public final int getPreferredHeight()
  {
    // One row of the icon size plus 4, or two rows plus 4 when there is a label.
    return (Icons.ICON_SIZE * (StringUtil.isEmpty(label) ? 1 : 2)) + 4;
  }

  public final int getRowHeight()
  {
    return rowHeight;
  }

  public final boolean isSelectable()
  {
    return true;
  }

  private String getSelectedText()
  {
    if ((selectedIndex >= 0) && (selectedIndex < items.length))
      return items[selectedIndex];
    else
      return "";
  }

  public final void paint(Graphics g, int x, int y, int width, int offsetY, boolean selected)
  {
    Font saveFont = g.getFont();
    int iconSize = Icons.ICON_SIZE;

    x += (indent + 4);
    y += offsetY;

    // The box takes the item width minus margins, the arrow square and its gap.
    int boxWidth = width - 8 - iconSize - 2;
    int boxHeight = Icons.ICON_SIZE;

    if (!StringUtil.isEmpty(label))
    {
      int labelWidth = saveFont.stringWidth(label);
      int labelX = x;

      // Flag 8 right-aligns the label with the box's right edge.
      if ((flags & 8) != 0)
        labelX = x + boxWidth - labelWidth;

        TextPainter.drawText(g, label, 0, label.length(), labelWidth, labelX, y,
                         labelColor < 0 ? Colors.TEXT : labelColor, -1, -1, -1,
                         flags);

        y += saveFont.getHeight();
    }

    int color = Colors.TEXT;

    if (selected)
    {
      color = Colors.SELECTED_TEXT;

      // When Colors.BOX is negative, BOX_FILL is used in its place.
      Dialogs.drawBox(g, x, y, boxWidth, boxHeight, Colors.BOX, Colors.BOX_BORDER, Colors.BOX_FILL, Colors.BOX < 0 ? Colors.BOX_FILL : Colors.BOX);
    }
    else
    {
      if (textColor >= 0)
        color = textColor;

      Dialogs.drawBox(g, x, y, boxWidth, boxHeight, boxBgColor < 0 ? 0xFFFFFF : boxBgColor, 0xCCCCCC, Colors.BOX_BG, 0xFFFFFF);
    }

    x += 2;
    String text = StringUtil.nullToEmpty(getSelectedText());

    int txtX = x;

    Image image;

    // The selected entry's icon is centred vertically, and the text moves past it unless flag 8 or
    // flag 4 is set.
    if ((icons != null) && (selectedIndex >= 0) && (selectedIndex < icons.length) && ((image = icons[selectedIndex]) != null))
    {
      g.drawImage(image, txtX, y + ((boxHeight - image.getHeight()) / 2), 0);

      if (((flags & 8) == 0) && ((flags & 4) == 0))
        txtX = txtX + image.getWidth() + 2;
    }

    if (!StringUtil.isEmpty(text))
    {
      g.setColor(color);
      StringUtil.drawString(text, 0, text.length(), boxWidth - 4, g, txtX, y, flags);
    }

    // The arrow square sits to the right of the box after a 2-pixel gap.
    x += (boxWidth + 2);

    CardImageCache.drawShadow(g, x, y, iconSize, iconSize, selected ? Colors.SHADOW : 0xEEEEEE);
    g.drawImage(Icons.ICON_ARROW, x + 1 + ((iconSize - Icons.ICON_ARROW.getWidth()) / 2), y + ((iconSize - Icons.ICON_ARROW.getHeight()) / 2), 0);
    Dialogs.drawBox(g, x, y, iconSize, iconSize, -1, -1, 0xCECECE, 0x444444);
  }

  public final void openPopup()
  {
    Vector fileObjects = new Vector();

    // Rows keep list order, so row i stands for items[i]; entries without icons get the default
    // icon.
    for (int i = 0; i < items.length; i++)
      fileObjects.addElement(new FileItem(form, items[i], "", "", 1, icons == null || i >= icons.length ? Icons.DEFAULT_ICON : icons[i], new Integer(i)));

    new ChoicePopup(this, StringUtil.orDefault(title, Strings.get("Select")), fileObjects, false, false, selectedIndex, false).show();
  }

  public final void applySelection(Vector fileObjects)
  {
    if (fileObjects.isEmpty())
      return;

    // The picked row carries its index in items, which goes to setSelectedIndex.
    setSelectedIndex(((Integer)((FileItem)fileObjects.elementAt(0)).getData()).intValue());
    form.itemChanged(this);
  }

  /**
   * The copy shares the items, itemValues and icons arrays with this item instead of duplicating
   * them.
   */
  public final FormItem copy(String newName)
  {
    ChoiceItem copy = new ChoiceItem(form, null, null, null, null, -1);
    copy.setName(newName);

    copy.boxBgColor = boxBgColor;
    copy.title = title;

    copy.selectedIndex = selectedIndex;
    copy.icons = icons;

    copy.label = label;
    copy.labelColor = labelColor;
    copy.itemValues = itemValues;

    copy.items = items;

    copy.textColor = textColor;

    return copy;
  }

  public final void setProperty(String name, String value)
  {
    if (StringUtil.equals("labelColor", name, true))
    {
      // Parsed in base 16, with the current colour passed as the fallback.
      labelColor = StringUtil.parseInt(value, 16, labelColor);
      ItemForm.invalidateLayout();
    }
    else
    if (StringUtil.equals("boxBgColor", name, true))
    {
      boxBgColor = StringUtil.parseInt(value, 16, boxBgColor);
      ItemForm.invalidateLayout();
    }
    else
    if (StringUtil.equals("textColor", name, true))
    {
      textColor = StringUtil.parseInt(value, 16, textColor);
      ItemForm.invalidateLayout();
    }
    else
      super.setProperty(name, value);
  }

  public final String getProperty(String name)
  {
    if (StringUtil.equals("selectedText", name, true))
      return getSelectedText();
    else
      return super.getProperty(name);
  }

  public final int getIntProperty(String name)
  {
    if (StringUtil.equals("selectedIndex", name, true))
      return selectedIndex;
    else
      return super.getIntProperty(name);
  }

  public final void setIntProperty(String name, int value)
  {
    if (StringUtil.equals("selectedIndex", name, true))
      setSelectedIndex(value);
    else
      super.setIntProperty(name, value);
  }

  /**
   * Starts as an empty item in choice mode, then readFields passes each stored field to readField.
   */
  public ChoiceItem(ItemForm newForm, InputStream inputStream)
    throws IOException
  {
    this(newForm, null, null, null, null, -1);
    super.setFlags(FormItem.DEFAULT_FLAGS);
    Dialogs.readFields(inputStream, this);
  }

  public final void readField(byte tag, byte [] value)
      throws IOException
  {
    switch (tag)
    {
      case 1:

        setName(StringUtil.fromBytes(value));

        break;

      case 2:

        label = StringUtil.fromBytes(value);

        break;

      case 3:

        setTitle(StringUtil.fromBytes(value));

        break;

      case 4:

        selectedIndex = Dialogs.toInt(value);

        break;

      case 5:

        ByteArrayInputStream in = new ByteArrayInputStream(value);

        int len = Dialogs.readLength(in);

        // A count that is negative or larger than the remaining bytes is rejected before any array
        // is allocated.
        if ((len < 0) || (len > in.available()))
          throw new IOException("Invalid item count: " + len);

        itemValues = new String[len];
        items = new String[len];
        icons = new Image[len];

        for (int i = 0; i < len; i++)
        {
          itemValues[i] = StringUtil.fromBytes(Dialogs.readBytes(in));
          items[i] = StringUtil.fromBytes(Dialogs.readBytes(in));

          // A positive icon length means image data follows and is read from the stream; otherwise
          // the icon stays null.
          int iconLen = Dialogs.readLength(in);

          if (iconLen > 0)
          {
            byte [] data = new byte[iconLen];
            Dialogs.readFully(in, data);
            icons[i] = ImageLoader.loadImage(data);
          }
        }

        break;

      case 6:

        labelColor = Dialogs.toInt(value);

        break;

      case 7:

        boxBgColor = Dialogs.toInt(value);

        break;

      case 8:

        textColor = Dialogs.toInt(value);

        break;

      default:

        super.readField(tag, value);
    }
  }
}
