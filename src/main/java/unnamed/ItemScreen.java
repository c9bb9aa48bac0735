/*
 * Builds one row of a list screen and then draws it and handles its keys. Each builder method
 * (setHeading, addRow, showChoice, setInputRow, the detail builders and others) loads the row's
 * background images, creates positioned ScrollingLabel children inside width and height, and sets
 * mode. Both paint and handlesKey branch on that mode. A builder is expected to run once, after
 * the constructor and before the row is shown, because it adds children and often adds to height.
 * The methods that cast parent to ColumnList need the row to sit in a ColumnList. As a Waiter, the
 * row lets AlarmScheduler drive a countdown through sleepFor and close, and onHide cancels that
 * timer.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Waiter methods sleepFor and close let AlarmScheduler tick the row each second and select it
 * when the timer ends.
 */
public final class ItemScreen extends ContainerWidget implements Waiter
{
  /**
   * Holds the screen width minus the scrollbar width, fixed at class initialisation;
   * buildRatingDetail uses it as the right bound for its value labels.
   */
  public static final int screenWidth;
  /**
   * While true, the select key sends 1008 to the screen listener instead of firing menuId.
   */
  public boolean busy;
  /**
   * Set only by setOptions when its flag is true, together with selectedPosition.
   */
  public boolean scrollable;
  public int selectedPosition;
  /**
   * When true, paint draws the arrow image on the focused row whatever the mode.
   */
  public boolean editing;
  /**
   * Together with locked, lets the select key switch the field between input modes 3 and 1 once
   * and then unlock the row.
   */
  public boolean canEdit;
  /**
   * While true, handlesKey skips the children's key handling, so the field ignores typing until
   * select unlocks it.
   */
  public boolean locked;
  /**
   * Layout kind set by the builder. Heading rows use 2, labeled input uses 3, route rows 4, text
   * rows 5, caption rows 6, action rows 14, choice rows 7, numbered headings 8, rating and listing
   * rows 11, detail panels 12, messages 13, and setInputRow uses its own value. Mode 10 and mode
   * 15 are read only by paint and handlesKey.
   */
  public int mode;
  /**
   * Starts as the constructor's first argument, where 1000 is stored as 44. setInputMode and the
   * select toggle later set it to 22, 23 or -1.
   */
  public int command;
  /**
   * Id passed to ColumnList.fireCommand when the row is selected.
   */
  public int menuId;
  /**
   * Left inset in pixels that most layouts start their labels at.
   */
  private int margin;
  /**
   * X position of mainLabel in setOptions rows.
   */
  private int labelStyle;
  /**
   * Used as a font index (setLayer, fonts[rowGap]) for captions, not as a pixel gap.
   */
  public static int rowGap;
  public static int textColor;
  public static int highlightColor;
  /**
   * Font index for the part of a heading after '@' (see setHeading).
   */
  public static int indent;
  public static int accentColor;
  /**
   * Indexed by setOptions' first argument, so only 0 to 3 are valid.
   */
  private short leftIcons[];
  private short rightIcons[];
  /**
   * Both icon labels sit at the same place; paint shows leftLabel while focused and rightLabel
   * otherwise.
   */
  private ScrollingLabel leftLabel;
  private ScrollingLabel rightLabel;
  /**
   * Must be set by setOptions, setHeading or setRatedHeading before setMainText, updateCounter or
   * onHide uses it.
   */
  public ScrollingLabel mainLabel;
  public ScrollingLabel numberLabel;
  private ScrollingLabel titleLabel;
  /**
   * Shows the current option of a choice row; the left/right keys and advanceChoice replace its
   * text.
   */
  private ScrollingLabel valueLabel;
  /**
   * Label that was wider than its slot and was clipped; onShow starts it scrolling and onHide
   * stops it.
   */
  private ScrollingLabel overflowLabel;
  /**
   * Pixel width left for the choice value after the caption and margins; the value label is
   * clipped to it.
   */
  private int valueWidth;
  /**
   * When false, handlesKey ignores the select key entirely.
   */
  public boolean inputEnabled;
  public boolean inputAttached;
  public TextInput inputField;
  /**
   * Background tiled behind a focused row (and behind mode 3 rows always).
   */
  public Image topImage;
  /**
   * Background tiled behind an unfocused row.
   */
  public Image tileImage;
  private Waiter listener;
  private CarouselPanel choiceList;
  private String numberText;
  /**
   * Label that sleepFor writes the countdown into, after title; handlesKey restores it to title in
   * mode 10.
   */
  private ScrollingLabel owner;
  private boolean singleChoice;
  private String title;
  /**
   * Text that onHide writes back into mainLabel; updateCounter stores the numbered text here.
   */
  public String currentText;
  private ScrollArea contentPanel;
  /**
   * Last whole second written by sleepFor, so the label changes and repaints only when the second
   * changes.
   */
  private int lastSecond;
  /**
   * Same field as inputField after setInputRow; onShow activates it and onHide deactivates it when
   * no label is scrolling.
   */
  private TextInput listField;
  /** Whether the row takes the focus (see isShown2). */
  public boolean wantsFocus = true;
  /** The row's text field, as the screens name inputField. */
  public TextInput input, textField;
  /** Whether the row's value may be edited, as the screens set and read it. */
  public boolean editable;
  /** Header image of a scrollable option row (set with its position by setOptions). */
  public int imageId;
  /** Caption the row was built with. */
  public String label;
  /** Checked state of a toggle row. */
  public boolean selected;

  /**
   * Reads Config.settings at class initialisation, so the settings must be loaded before
   * ItemScreen is first touched.
   */
  static 
  {
    rowGap = 10;
    // The colour fields hold font indices, as ScrollingLabel.setLayer takes them.
    textColor = Config.settings.textFontIndex;
    highlightColor = Config.settings.highlightFontIndex;
    indent = 8;
    accentColor = Config.settings.accentFontIndex;
    new Hashtable();
    screenWidth = Config.settings.screenWidth - Config.settings.scrollbarWidth;
  }

  /**
   * Builds a row with no command and no menu id (-1).
   */
  public ItemScreen()
  {
    this(-1, -1);
  }

  /**
   * Sets the defaults that every builder relies on; the icon tables are read from Config.resources
   * once per row.
   */
  public ItemScreen(int i, int j)
  {
    editing = false;
    scrollable = false;
    canEdit = false;
    locked = false;
    numberLabel = null;
    margin = 6;
    labelStyle = 39;
    leftIcons = (new short[] {
      (short)Config.resources.leftIconId1, (short)Config.resources.leftIconId2, (short)Config.resources.leftIconId3, (short)Config.resources.leftIconId4
    });
    rightIcons = (new short[] {
      (short)Config.resources.rightIconId1, (short)Config.resources.rightIconId2, (short)Config.resources.rightIconId3, (short)Config.resources.rightIconId4
    });
    overflowLabel = null;
    inputEnabled = true;
    command = i;
    if(command == 1000)
      command = 44;
    menuId = j;
    busy = false;
    listener = null;
  }

  /**
   * Replaces the two icon images, right from i and left from j. It does nothing unless setOptions
   * or addRow has already created both icon labels.
   */
  public void setLabelTexts(int i, int j)
  {
    if(rightLabel == null || leftLabel == null)
      return;
    rightLabel.setImage(ImageCache.loadResource(i));
    leftLabel.setImage(ImageCache.loadResource(j));
    repaint2();
  }

  /**
   * Builds a scrolling detail view into contentPanel. The view holds a rating bar, a count line, a
   * "Categories:" pair, an optional "Average Price=" pair and a wrapped description. k is the
   * running y offset and each block adds its height to it. The panel is handed to
   * detailform.scrollArea so the form can scroll it.
   */
  public void buildRatingDetail(MenuScreen detailform, int i, int j, String s, String s1, String s2)
  {
    mode = 11;
    // The area is sized with the width the row has before the next line widens the row to the full
    // screen.
    contentPanel = new ScrollArea(this, 0, 0, width, height);
    width = Config.settings.screenWidth;
    RatingBar ratingbar = new RatingBar(RatingBar.STYLE_HIGHLIGHT, i);
    ratingbar.setPosition(0, 0);
    contentPanel.add(ratingbar);
    int k = ratingbar.height;
    ScrollingLabel scrollinglabel = null;
    // A count of 1 gives "(1 rating)", 2 or more gives "(N ratings)", and 0 or less gives "(Not
    // yet rated)", so the label is never null below.
    if(j > 0)
    {
      if(j == 1)
        scrollinglabel = new ScrollingLabel((new StringBuffer()).append("(").append(j).append(" rating)").toString());
      else
      if(j > 1)
        scrollinglabel = new ScrollingLabel((new StringBuffer()).append("(").append(j).append(" ratings)").toString());
    } else
    {
      scrollinglabel = new ScrollingLabel("(Not yet rated)");
    }
    scrollinglabel.setLayer(6);
    scrollinglabel.setPosition(2, k);
    k += scrollinglabel.getHeight();
    styleHeader(scrollinglabel);
    contentPanel.add(scrollinglabel);
    ScrollingLabel scrollinglabel1 = new ScrollingLabel("Categories: ");
    scrollinglabel1.setLayer(5);
    scrollinglabel1.setPosition(2, k);
    styleHeader(scrollinglabel1);
    contentPanel.add(scrollinglabel1);
    // The value label is limited to screenWidth minus the caption width so it fits beside its
    // caption on the same line; k advances only after the pair is placed.
    ScrollingLabel scrollinglabel2 = new ScrollingLabel(s, screenWidth - scrollinglabel1.getWidth());
    scrollinglabel2.setLayer(6);
    scrollinglabel2.setPosition(2 + scrollinglabel1.getWidth(), k);
    k += scrollinglabel1.getHeight();
    styleHeader(scrollinglabel2);
    contentPanel.add(scrollinglabel2);
    if(s1 != null && s1.length() > 0)
    {
      ScrollingLabel scrollinglabel3 = new ScrollingLabel("Average Price= ");
      scrollinglabel3.setLayer(5);
      scrollinglabel3.setPosition(2, k);
      styleHeader(scrollinglabel3);
      contentPanel.add(scrollinglabel3);
      ScrollingLabel scrollinglabel4 = new ScrollingLabel(s1, screenWidth - scrollinglabel3.getWidth());
      scrollinglabel4.setLayer(6);
      scrollinglabel4.setPosition(2 + scrollinglabel3.getWidth(), k);
      styleHeader(scrollinglabel4);
      contentPanel.add(scrollinglabel4);
      k += scrollinglabel3.getHeight();
    }
    if(s2 != null && s2.length() > 0)
    {
      // Each wrapped line at font 15 becomes its own label stacked under the previous one.
      Vector vector = Config.wrapText(s2, 15, screenWidth - 2);
      for(int l = 0; l < vector.size(); l++)
      {
        ScrollingLabel scrollinglabel5 = new ScrollingLabel((String)vector.elementAt(l));
        scrollinglabel5.setLayer(15);
        scrollinglabel5.setPosition(2, k);
        k += scrollinglabel5.getHeight();
        contentPanel.add(scrollinglabel5);
      }

    }
    detailform.scrollArea = contentPanel;
    addChild(contentPanel);
    // The row takes the focus only when the area needed a scroll bar, so short details are passed
    // over.
    wantsFocus = contentPanel.barCreated;
  }

  /**
   * Shows one centred message in font 6 across the row's width, and the row never takes the focus.
   */
  public void showMessage(String s)
  {
    mode = 13;
    ScrollingLabel scrollinglabel = new ScrollingLabel(s, 6, width);
    // The subtraction binds before the shift, so y = (height - labelHeight) / 2; for example a
    // height of 40 and a label of 12 give 14.
    scrollinglabel.setY(height - scrollinglabel.getHeight() >> 1);
    scrollinglabel.setAlignment(2);
    addLabel(scrollinglabel);
    wantsFocus = false;
  }

  /**
   * Builds a scrolling detail of a rating bar, the description wrapped at font 15, and a final
   * "s1-s2" line in font 5, all inside contentPanel.
   */
  public void buildSearchDetail(MenuScreen detailform, int i, String s, String s1, String s2)
  {
    mode = 12;
    contentPanel = new ScrollArea(this, 0, 0, width, height);
    int j = 0;
    RatingBar ratingbar = new RatingBar(RatingBar.STYLE_HIGHLIGHT, i);
    contentPanel.add(ratingbar);
    j += ratingbar.height;
    // The wrap width leaves room for the scrollbar plus a 2 px inset.
    Vector vector = Config.wrapText(s, 15, (width - Config.settings.scrollbarWidth) - 2);
    for(int k = 0; k < vector.size(); k++)
    {
      ScrollingLabel scrollinglabel1 = new ScrollingLabel((String)vector.elementAt(k));
      scrollinglabel1.setLayer(15);
      scrollinglabel1.setPosition(2, j);
      j += scrollinglabel1.getHeight();
      contentPanel.add(scrollinglabel1);
    }

    ScrollingLabel scrollinglabel = new ScrollingLabel((new StringBuffer()).append(s1).append("-").append(s2).toString(), 5, width - Config.settings.scrollbarWidth);
    scrollinglabel.setY(j);
    contentPanel.add(scrollinglabel);
    addChild(contentPanel);
    detailform.scrollArea = contentPanel;
    // As in buildRatingDetail, the row is focusable only when the area scrolls.
    wantsFocus = contentPanel.barCreated;
    contentPanel.showBorder = false;
  }

  /**
   * Builds a detail with an icon and a text centred side by side, then up to two wrapped
   * paragraphs below them.
   */
  public void buildPriceDetail(MenuScreen detailform, int i, String s, String s1, String s2)
  {
    mode = 12;
    contentPanel = new ScrollArea(this, 0, 0, width, height);
    int j = 0;
    ScrollingLabel scrollinglabel = new ScrollingLabel(ImageCache.loadResource(i));
    ScrollingLabel scrollinglabel1 = new ScrollingLabel(s);
    scrollinglabel1.setLayer(5);
    int k = Math.max(scrollinglabel1.getHeight(), scrollinglabel.getHeight());
    // The pair's total width includes an 8 px gap, and i1 centres it. For example, a 176 px area,
    // a 16 px icon and a 60 px text give l = 84 and i1 = 46.
    int l = scrollinglabel1.getWidth() + scrollinglabel.getWidth() + 8;
    j = 4;
    int i1 = contentPanel.getWidth() - l >> 1;
    // Each item is centred in a band of height k that starts at y = 4. With k = 20 and an icon of
    // 16, (16 - 20) >> 1 = -2, so the icon sits at y = 6.
    scrollinglabel.setPosition(i1, j - (scrollinglabel.getHeight() - k >> 1));
    contentPanel.add(scrollinglabel);
    scrollinglabel1.setPosition(i1 + scrollinglabel.getWidth() + 8, j - (scrollinglabel1.getHeight() - k >> 1));
    contentPanel.add(scrollinglabel1);
    // Leaves a 7 px gap under the band.
    j += 7 + k;
    // The first paragraph is skipped when it is null, empty, or the literal word "null" in any
    // case.
    if(s1 != null && s1.length() > 0 && !s1.equalsIgnoreCase("null"))
    {
      ScrollingLabel scrollinglabel2 = new ScrollingLabel(s1, 6, contentPanel.getWidth() - 3);
      scrollinglabel2.setPosition(3, j);
      contentPanel.add(scrollinglabel2);
      j += scrollinglabel2.getHeight() + 5;
    }
    if(s2 != null)
    {
      ScrollingLabel scrollinglabel3 = new ScrollingLabel(s2, 6, contentPanel.getWidth() - 3);
      scrollinglabel3.setPosition(3, j);
      contentPanel.add(scrollinglabel3);
    }
    addChild(contentPanel);
    detailform.scrollArea = contentPanel;
    wantsFocus = contentPanel.barCreated;
    contentPanel.showBorder = false;
  }

  /**
   * Each of these three helpers sets a pair of images: topImage is drawn behind a focused row and
   * tileImage behind an unfocused one (see paint).
   */
  private void useDefaultImages()
  {
    topImage = ImageCache.loadResource(Config.resources.topImageId);
    tileImage = ImageCache.loadResource(Config.resources.tileImageId);
  }

  private void useAltImages()
  {
    topImage = ImageCache.loadResource(Config.resources.altTopImageId);
    tileImage = ImageCache.loadResource(Config.resources.altTileImageId);
  }

  private void useHeaderImages()
  {
    topImage = ImageCache.loadResource(Config.resources.headerImageId);
    tileImage = ImageCache.loadResource(Config.resources.headerTileImageId);
  }

  /**
   * Shows a rating bar with a line of the text in font 11 under it, at x = 2.
   */
  public void showListing(int i, String s)
  {
    mode = 11;
    Vector vector = null;
    int k = 0;
    useAltImages();
    RatingBar ratingbar = new RatingBar(RatingBar.STYLE_PLAIN, i);
    addChild(ratingbar);
    // only the first wrapped line is shown
    for(vector = Config.wrapText(s, 11, width); k < vector.size(); k++)
    {
      String s1 = (String)vector.elementAt(k);
      ScrollingLabel scrollinglabel;
      if(k == 0)
      {
        scrollinglabel = new ScrollingLabel(s1);
        scrollinglabel.setLayer(11);
        scrollinglabel.setPosition(2, ratingbar.height);
        addLabel(scrollinglabel);
      }
    }

    // The row's height follows the alt top image rather than its children.
    height = topImage.getHeight();
  }

  /**
   * Stacks a title in font 5 and up to two lines in font 6. A null or empty second or third line
   * is skipped, and each line is placed 1 px below the previous one.
   */
  public void showThreeLines(String s, String s1, String s2)
  {
    mode = 2;
    useHeaderImages();
    ScrollingLabel scrollinglabel = new ScrollingLabel(s);
    scrollinglabel.setPosition(5, 2);
    scrollinglabel.setLayer(5);
    scrollinglabel.setBgColor(-1);
    scrollinglabel.setHighlightFgColor(0xffffff);
    addLabel(scrollinglabel);
    int i = scrollinglabel.getY() + scrollinglabel.getHeight() + 1;
    if(s1 != null && s1.length() != 0)
    {
      ScrollingLabel scrollinglabel1 = new ScrollingLabel(s1);
      scrollinglabel1.setLayer(6);
      scrollinglabel1.setPosition(5, i);
      scrollinglabel1.setBgColor(-1);
      scrollinglabel1.setHighlightFgColor(0xffffff);
      addLabel(scrollinglabel1);
      i += scrollinglabel1.getHeight() + 1;
    }
    if(s2 != null && s2.length() != 0)
    {
      ScrollingLabel scrollinglabel2 = new ScrollingLabel(s2);
      scrollinglabel2.setLayer(6);
      scrollinglabel2.setPosition(5, i);
      scrollinglabel2.setBgColor(-1);
      scrollinglabel2.setHighlightFgColor(0xffffff);
      addLabel(scrollinglabel2);
    }
    height = topImage.getHeight();
  }

  /**
   * Shows a title and one line under it. The second line is cut to fit the row and ends with "..."
   * when it is too wide.
   */
  public void showTwoLines(String s, String s1)
  {
    mode = 2;
    useAltImages();
    ScrollingLabel scrollinglabel = new ScrollingLabel(s);
    scrollinglabel.setX(5);
    scrollinglabel.setLayer(5);
    scrollinglabel.setBgColor(-1);
    scrollinglabel.setHighlightFgColor(0xffffff);
    addLabel(scrollinglabel);
    TextFont fontstyle = Config.fontFor(6);
    int i = fontstyle.stringWidth("...");
    // For example, with a width of 176 and a 9 px ellipsis, an over-long line is wrapped at 165 px
    // and only its first wrapped line is kept, followed by "...".
    if(fontstyle.stringWidth(s1) > width - 5)
    {
      Vector vector = Config.wrapText(s1, 6, (width - 2) - i);
      s1 = (new StringBuffer()).append((String)vector.firstElement()).append("...").toString();
    }
    ScrollingLabel scrollinglabel1 = new ScrollingLabel(s1);
    scrollinglabel1.setLayer(6);
    scrollinglabel1.setPosition(5, scrollinglabel.getHeight());
    scrollinglabel1.setBgColor(-1);
    scrollinglabel1.setHighlightFgColor(0xffffff);
    addLabel(scrollinglabel1);
    height = topImage.getHeight();
  }

  /**
   * Builds a menu row with an icon pair chosen by i (0 to 3), a caption at x = labelStyle, and the
   * menuRowHeight. A true flag marks it scrollable and stores j in both selectedPosition and
   * imageId.
   */
  public void setOptions(int i, String s, boolean flag, int j)
  {
    if(flag)
    {
      scrollable = true;
      selectedPosition = j;
      imageId = j;
    }
    leftLabel = new ScrollingLabel(ImageCache.loadResource(leftIcons[i]));
    rightLabel = new ScrollingLabel(ImageCache.loadResource(rightIcons[i]));
    useDefaultImages();
    mainLabel = new ScrollingLabel(s);
    mainLabel.setLayer(textColor);
    width = Config.settings.screenWidth;
    height = Config.settings.menuRowHeight;
    // Starts with the unfocused icon hidden; paint swaps the two icons on every draw.
    rightLabel.setVisible(false);
    mainLabel.setPosition(labelStyle, height - mainLabel.getHeight() >> 1);
    addLabel(leftLabel);
    addLabel(rightLabel);
    addLabel(mainLabel);
  }

  /**
   * Builds a row holding a caption and a TextInput. The field's mode, style and optional maximum
   * length come from the arguments. The value l becomes mode and picks the layout: 16 puts the
   * caption and field on one line, and 17 puts the caption above the field.
   */
  public void setInputRow(String s, String s1, int i, int j, boolean flag, int k, int l)
  {
    mode = l;
    inputAttached = true;
    titleLabel = new ScrollingLabel(s);
    titleLabel.setLayer(5);
    inputField = new TextInput(s1);
    input = textField = inputField;
    inputField.usePanelText = flag;
    inputField.setInputMode(i);
    inputField.inputStyle = k;
    inputField.setCursor(0);
    listField = inputField;
    // A maximum length of 0 or less leaves the field's own limit in place.
    if(j > 0)
      inputField.setMaxLength(j);
    if(l == 16)
    {
      useDefaultImages();
      height = topImage.getHeight();
      inputField.setHeight(inputField.preferredHeight());
      // With margin 6 this puts the caption at x = 4.
      titleLabel.setX(margin - 8 + 6);
      titleLabel.setY(tileImage.getHeight() - titleLabel.getHeight() >> 1);
      // The field's x is estimated as the width of 'S' times the caption length. For example,
      // "To:" with a 7 px 'S' gives 6 - 5 + 6 + 21 = 28.
      inputField.setX(margin - 5 + 6 + Config.fontFor(titleLabel.getLayer()).charWidth('S') * titleLabel.getText().length());
      inputField.setY(tileImage.getHeight() - inputField.getHeight() >> 1);
      inputField.setWidth(width - inputField.getX() - 4);
    } else
    if(l == 17)
    {
      useAltImages();
      // The extra pixel affects only where the field is placed at the bottom; the last line of
      // this method sets the height back to the top image height.
      height = topImage.getHeight() + 1;
      inputField.setHeight(inputField.preferredHeight());
      titleLabel.setX(margin);
      titleLabel.setY(1);
      inputField.setX(margin);
      inputField.setY(height - inputField.getHeight() - 1);
      inputField.setWidth(width - inputField.getX() - 4);
    }
    addLabel(titleLabel);
    addChild(inputField);
    height = topImage.getHeight();
  }

  /**
   * Applies styleLabel before adding, which overwrites any colour, background or highlight colour
   * set earlier. To override the colour, set it after this call, as addRow does for the rate tag.
   */
  void addLabel(ScrollingLabel scrollinglabel)
  {
    styleLabel(scrollinglabel);
    super.addChild(scrollinglabel);
  }

  private static void styleLabel(ScrollingLabel scrollinglabel)
  {
    scrollinglabel.setColor(0x222427);
    scrollinglabel.setBgColor(-1);
    scrollinglabel.setHighlightFgColor(0xffffff);
  }

  /**
   * Gives labels inside the detail areas a fixed background and highlight, unlike styleLabel.
   */
  private static void styleHeader(ScrollingLabel scrollinglabel)
  {
    scrollinglabel.setColor(0x222427);
    scrollinglabel.setHighlightBgColor(0xffffff);
    scrollinglabel.setBgColor(0xffffff);
    scrollinglabel.setHighlightFgColor(0x222427);
  }

  /**
   * Builds a heading row whose text is drawn in colour i. The labels are added with addChild, so
   * styleLabel does not override that colour.
   */
  public void setHeading(String s, int i)
  {
    label = s;
    useDefaultImages();
    // an '@' splits the heading into two parts drawn in different fonts
    int j = s.indexOf('@');
    mode = 2;
    if(j < 0)
    {
      currentText = s;
      mainLabel = new ScrollingLabel(s);
      mainLabel.setLayer(rowGap);
      mainLabel.setColor(i);
      width = Config.settings.screenWidth;
      height = Config.settings.rowHeight;
      mainLabel.setPosition(margin, height - mainLabel.getHeight() >> 1);
      mainLabel.setBgColor(-1);
      mainLabel.setHighlightFgColor(0xffffff);
      addChild(mainLabel);
    } else
    {
      width = Config.settings.screenWidth;
      height = Config.settings.rowHeight;
      // For example, "Pizza@ 2km" gives "Pizza" in font rowGap and " 2km" in font indent.
      String s1 = s.substring(0, j);
      String s2 = s.substring(j + 1);
      currentText = (new StringBuffer()).append(s1).append(s2).toString();
      // currentText keeps the raw heading, including the '@', for onHide to restore.
      currentText = s;
      mainLabel = new ScrollingLabel(s1);
      mainLabel.setLayer(rowGap);
      mainLabel.setPosition(margin, height - mainLabel.getHeight() >> 1);
      // Fixing the first label to the exact string width lets the second label start right where
      // the first text ends.
      mainLabel.setWidth(Config.settings.fonts[rowGap].stringWidth(s1));
      mainLabel.setColor(i);
      mainLabel.setBgColor(-1);
      mainLabel.setHighlightFgColor(0xffffff);
      addChild(mainLabel);
      ScrollingLabel scrollinglabel = new ScrollingLabel(s2);
      scrollinglabel.setLayer(indent);
      scrollinglabel.setPosition(margin + mainLabel.getWidth(), height - scrollinglabel.getHeight() >> 1);
      scrollinglabel.setColor(i);
      scrollinglabel.setBgColor(-1);
      scrollinglabel.setHighlightFgColor(0xffffff);
      addChild(scrollinglabel);
    }
  }

  /**
   * Builds a heading row with a rating bar placed 2 px to the right of the caption and centred
   * vertically.
   */
  public void setRatedHeading(String s, int i)
  {
    useDefaultImages();
    mainLabel = new ScrollingLabel(s);
    mainLabel.setLayer(rowGap);
    mainLabel.setColor(0);
    width = Config.settings.screenWidth;
    height = Config.settings.rowHeight;
    mainLabel.setPosition(margin, height - mainLabel.getHeight() >> 1);
    addLabel(mainLabel);
    RatingBar ratingbar = new RatingBar(RatingBar.STYLE_DEFAULT, i);
    ratingbar.setX(mainLabel.getX() + mainLabel.getWidth() + 2);
    ratingbar.setY(height - ratingbar.height >> 1);
    addChild(ratingbar);
  }

  /**
   * Builds an icon row with an optional " Rate This! " tag (flag). mode 14 replaces the 6 that
   * addRow sets.
   */
  public void addAction(int i, int j, String s, boolean flag)
  {
    addRow(i, j, s, null, 0, flag, false);
    mode = 14;
  }

  public void addActionWithNote(int i, int j, String s, boolean flag, String s1)
  {
    addRow(i, j, s, s1, 0, flag, false);
    mode = 14;
  }

  /**
   * Builds a row with no icons; i above 0 adds the number prefix "i. ".
   */
  public void addCaptionedRow(String s, String s1, int i)
  {
    addRow(-1, -1, s, s1, i);
  }

  private void addRow(int i, int j, String s, String s1, int k)
  {
    addRow(i, j, s, s1, k, false, false);
  }

  /**
   * Builds a caption row. It has an optional right/left icon pair (i and j, both needed), an
   * optional rate tag (flag), an optional number k and a dark tile (flag1). The caption s carries
   * the '%' and "%%" markup handled below. The leftover width k1 bounds the caption labels.
   */
  private void addRow(int i, int j, String s, String s1, int k, boolean flag, boolean flag1)
  {
    label = s;
    mode = 6;
    int l = 0;
    if(i != -1 && j != -1)
    {
      rightLabel = new ScrollingLabel(ImageCache.loadResource(i));
      leftLabel = new ScrollingLabel(ImageCache.loadResource(j));
      addLabel(leftLabel);
      addLabel(rightLabel);
      l = leftLabel.getWidth();
    }
    topImage = ImageCache.loadResource(Config.resources.topImageId);
    tileImage = flag1 ? ImageCache.loadResource(Config.resources.darkTileImageId) : ImageCache.loadResource(Config.resources.tileImageId);
    width = Config.settings.screenWidth;
    height = Config.settings.rowHeight;
    // An icon is centred vertically only when it is shorter than the row; both icons sit at x = 2.
    if(rightLabel != null && rightLabel.getHeight() < height)
      rightLabel.setPosition(2, height - rightLabel.getHeight() >> 1);
    if(leftLabel != null && leftLabel.getHeight() < height)
      leftLabel.setPosition(2, height - leftLabel.getHeight() >> 1);
    int i1 = 0;
    if(flag)
    {
      ScrollingLabel scrollinglabel = new ScrollingLabel(" Rate This! ");
      scrollinglabel.setLayer(accentColor);
      // The tag is right-aligned with its icon placed just left of it, and i1 is the width they
      // take together.
      scrollinglabel.setPosition(width - scrollinglabel.getWidth(), height - scrollinglabel.getHeight() >> 1);
      addLabel(scrollinglabel);
      scrollinglabel.setColor(0xff0000ff);
      ScrollingLabel scrollinglabel1 = new ScrollingLabel(ImageCache.loadResource(Config.resources.rateIconId));
      scrollinglabel1.setPosition(scrollinglabel.getX() - scrollinglabel1.getWidth(), height - scrollinglabel1.getHeight() >> 1);
      addLabel(scrollinglabel1);
      i1 = width - scrollinglabel1.getX();
    }
    int j1 = 0;
    if(k > 0)
    {
      numberText = (new StringBuffer()).append(k).append(". ").toString();
      numberLabel = new ScrollingLabel(numberText);
      // The number label sits at margin, and j1 is where its text ends.
      numberLabel.setText(numberText, false);
      numberLabel.setLayer(rowGap);
      numberLabel.setPosition(margin, height - numberLabel.getHeight() >> 1);
      addLabel(numberLabel);
      j1 = numberLabel.getX() + numberLabel.getWidth();
    }
    // For example, a width of 176, a number ending at 20, a 16 px icon and no tag give k1 = 140.
    int k1 = ((width - j1) - l) - i1;
    // a '%' splits caption and detail, "%%" puts both into one two-font label; '@' stands for a comma
    String s2 = s;
    if(s.indexOf("%%") == -1)
      s2 = s2.replace('@', ',');
    int l1 = s2.indexOf('%');
    if(l1 == -1)
    {
      // An empty caption adds no text label.
      if(s2 == null || s2.length() == 0)
        return;
      // A plain caption gets k1 minus both margins. It starts at margin + l + j1, while the split
      // captions below start at 2 + l + j1.
      int i2 = k1 - (margin << 1);
      ScrollingLabel scrollinglabel4 = new ScrollingLabel(s2);
      scrollinglabel4.setLayer(rowGap);
      scrollinglabel4.setPosition(margin + l + j1, height - scrollinglabel4.getHeight() >> 1);
      // When wider than its slot the caption is clipped and becomes overflowLabel, so onShow
      // scrolls it.
      if(scrollinglabel4.getWidth() > i2)
      {
        overflowLabel = scrollinglabel4;
        scrollinglabel4.setWidth(i2);
      }
      addLabel(scrollinglabel4);
    } else
    {
      int j2 = s2.indexOf("%%");
      if(j2 == -1)
      {
        String s5 = s2.substring(0, l1);
        ScrollingLabel scrollinglabel5 = new ScrollingLabel(s5);
        scrollinglabel5.setLayer(rowGap);
        scrollinglabel5.setPosition(2 + l + j1, height - scrollinglabel5.getHeight() >> 1);
        // Fixing the caption to its string width lets the detail start 2 px after its last
        // character.
        scrollinglabel5.setWidth(Config.fontFor(rowGap).stringWidth(s5));
        addLabel(scrollinglabel5);
        int k2 = k1 - (margin << 1);
        // The detail gets what is left after the caption, for example 128 - 40 = 88 px.
        int j3 = k2 - scrollinglabel5.getWidth();
        // A '%' as the last character leaves only the caption.
        if(l1 >= s2.length() - 1)
          return;
        s5 = s2.substring(l1 + 1);
        // A single leading separator after the '%' is dropped, so "Cafe%,Main St" shows "Cafe" and
        // "Main St".
        if(s5.charAt(0) == ',' || s5.charAt(0) == '%' || s5.charAt(0) == '@')
          s5 = s5.substring(1);
        ScrollingLabel scrollinglabel7 = new ScrollingLabel(s5);
        scrollinglabel7.setLayer(accentColor);
        scrollinglabel7.setPosition(scrollinglabel5.getX() + scrollinglabel5.getWidth() + 2, height - scrollinglabel7.getHeight() >> 1);
        if(scrollinglabel7.getWidth() > j3)
        {
          overflowLabel = scrollinglabel7;
          scrollinglabel7.setWidth(j3);
        }
        addLabel(scrollinglabel7);
      } else
      {
        String s3 = s2.substring(0, j2);
        if(s3 != null)
          s3 = s3.replace('@', ',');
        String s4 = s2.substring(j2 + 2);
        if(s4 != null)
          s4 = s4.replace('@', ',');
        // A single label draws the part before "%%" in font rowGap and the part after it in
        // accentColor, clipped to the whole budget k1 without margins.
        ScrollingLabel scrollinglabel3 = new ScrollingLabel(s3, rowGap, s4, accentColor);
        scrollinglabel3.setPosition(2 + l + j1, height - scrollinglabel3.getHeight() >> 1);
        if(scrollinglabel3.getWidth() > k1)
        {
          overflowLabel = scrollinglabel3;
          scrollinglabel3.setWidth(k1);
        }
        addLabel(scrollinglabel3);
      }
    }
  }

  /**
   * Builds a caption in font rowGap on the left with a value in accentColor filling the rest of
   * the row. Either part may be null or empty.
   */
  public void setPair(String s, String s1)
  {
    useDefaultImages();
    width = Config.settings.screenWidth;
    height = Config.settings.rowHeight;
    int i = width;
    if(s != null && s.length() != 0)
    {
      ScrollingLabel scrollinglabel = new ScrollingLabel(s);
      scrollinglabel.setLayer(rowGap);
      scrollinglabel.setPosition(margin, height - scrollinglabel.getHeight() >> 1);
      i = (i - scrollinglabel.getWidth()) - 6;
      addLabel(scrollinglabel);
    }
    if(s1 != null && s1.length() != 0)
    {
      // For example, a width of 176, a 50 px caption and margin 6 give i = 120, j = 114, and a
      // value x of 62. Without a caption the value spans from margin to the right edge.
      int j = i - margin;
      ScrollingLabel scrollinglabel1 = new ScrollingLabel(s1);
      scrollinglabel1.setLayer(accentColor);
      scrollinglabel1.setPosition(width - j, height - scrollinglabel1.getHeight() >> 1);
      scrollinglabel1.setWidth(j);
      // The value is always marked as overflowLabel, so onShow scrolls it whatever its length.
      overflowLabel = scrollinglabel1;
      addLabel(scrollinglabel1);
    }
  }

  /**
   * Builds a non-focusable route block. A "Route:" caption puts the first value on the same line.
   * Otherwise up to three lines are stacked, and the height is taken from the last one. Without
   * the "Route:" case a non-empty s1 is needed, because the third line and the height are measured
   * against it.
   */
  public void setRouteRows(String s, String s1, String s2)
  {
    wantsFocus = false;
    if(s2 != null)
      s2 = s2.trim();
    ScrollingLabel scrollinglabel = null;
    ScrollingLabel scrollinglabel1 = null;
    ScrollingLabel scrollinglabel2 = null;
    if(s != null && s.length() != 0)
    {
      scrollinglabel = new ScrollingLabel(s);
      scrollinglabel.setLayer(rowGap);
    }
    if(s1 != null && s1.length() != 0)
    {
      scrollinglabel1 = new ScrollingLabel(s1);
      scrollinglabel1.setLayer(highlightColor);
    }
    if(s2 != null && s2.length() != 0)
    {
      scrollinglabel2 = new ScrollingLabel(s2);
      scrollinglabel2.setLayer(highlightColor);
    }
    width = Config.settings.screenWidth;
    if(s != null)
    {
      scrollinglabel.setPosition(margin, 1);
      addLabel(scrollinglabel);
    }
    if(s != null && s.equals("Route:") && scrollinglabel1 != null)
    {
      scrollinglabel1.setX(margin + scrollinglabel.getX() + scrollinglabel.getWidth());
      height = scrollinglabel.getHeight();
      // Adding 1 before halving rounds the centring up; for example, (12 - 9 + 1) / 2 = 2.
      scrollinglabel1.setY((height - scrollinglabel1.getHeight() + 1) / 2);
      addLabel(scrollinglabel1);
      mode = 4;
      return;
    }
    if(scrollinglabel1 != null)
    {
      scrollinglabel1.setX(margin);
      // Each stacked line overlaps the one above it by 2 px.
      scrollinglabel1.setY(scrollinglabel == null ? 0 : scrollinglabel.getY() + scrollinglabel.getHeight() - 2);
      scrollinglabel1.setWidth(width - scrollinglabel1.getX());
      scrollinglabel1.truncateToWidth();
      addLabel(scrollinglabel1);
    }
    if(scrollinglabel2 != null)
    {
      scrollinglabel2.setX(margin);
      scrollinglabel2.setY(scrollinglabel1.getY() + scrollinglabel1.getHeight() - 2);
      scrollinglabel2.setWidth(width - scrollinglabel2.getX());
      scrollinglabel2.truncateToWidth();
      addLabel(scrollinglabel2);
    }
    height = scrollinglabel2 != null ? scrollinglabel2.getY() + scrollinglabel2.getHeight() + 1 : scrollinglabel1.getY() + scrollinglabel1.getHeight() + 1;
    mode = 4;
  }

  /**
   * Stacks up to four lines in rows 2 px apart, with 6 px of padding above and below. The text in
   * s1 after " AT " (matched in any case) goes to its own row. The lines start from the current
   * height rather than 0.
   */
  public void addTextRows(String s, String s1, String s2)
  {
    mode = 5;
    ScrollingLabel scrollinglabel = null;
    ScrollingLabel scrollinglabel1 = null;
    ScrollingLabel scrollinglabel2 = null;
    ScrollingLabel scrollinglabel3 = null;
    int i = accentColor;
    if(s != null && s.length() != 0)
    {
      scrollinglabel = new ScrollingLabel(s);
      scrollinglabel.setLayer(rowGap);
      // The lines under the caption use highlightColor only when the caption and both other texts
      // are all present; otherwise they use accentColor.
      if(s1 != null && s1.length() > 0 && s2 != null && s2.length() > 0)
        i = highlightColor;
    }
    if(s1 != null && s1.length() != 0)
    {
      // text after " AT " goes to its own row
      int j = s1.toUpperCase().indexOf(" AT ");
      // j > 0 skips a match at the very start. The second part keeps the word, so "Lunch at Joe's"
      // gives "Lunch" and "at Joe's".
      if(j > 0)
      {
        scrollinglabel1 = new ScrollingLabel(s1.substring(0, j));
        scrollinglabel1.setLayer(i);
        scrollinglabel2 = new ScrollingLabel(s1.substring(j + 1));
        scrollinglabel2.setLayer(i);
      } else
      {
        scrollinglabel1 = new ScrollingLabel(s1);
        scrollinglabel1.setLayer(i);
      }
    }
    if(s2 != null && s2.length() != 0)
    {
      scrollinglabel3 = new ScrollingLabel(s2);
      scrollinglabel3.setLayer(i);
    }
    width = Config.settings.screenWidth;
    height += 6;
    if(scrollinglabel != null)
    {
      scrollinglabel.setPosition(margin, height);
      scrollinglabel.setWidth(width - 2 * margin);
      scrollinglabel.truncateToWidth();
      height += scrollinglabel.getHeight();
      height += 2;
      addLabel(scrollinglabel);
    }
    if(scrollinglabel1 != null)
    {
      scrollinglabel1.setPosition(margin, height);
      scrollinglabel1.setWidth(width - 2 * margin);
      scrollinglabel1.truncateToWidth();
      height += scrollinglabel1.getHeight();
      height += 2;
      addLabel(scrollinglabel1);
    }
    if(scrollinglabel2 != null)
    {
      scrollinglabel2.setPosition(margin, height);
      scrollinglabel2.setWidth(width - 2 * margin);
      scrollinglabel2.truncateToWidth();
      height += scrollinglabel2.getHeight();
      height += 2;
      addLabel(scrollinglabel2);
    }
    if(scrollinglabel3 != null)
    {
      scrollinglabel3.setPosition(margin, height);
      scrollinglabel3.setWidth(width - 2 * margin);
      scrollinglabel3.truncateToWidth();
      height += scrollinglabel3.getHeight();
      addLabel(scrollinglabel3);
    }
    height += 6;
  }

  /**
   * Lays out like addTextRows but resets height to 0 first, does not split at " AT " and leaves no
   * gap after the second line; mode is left to the caller.
   */
  private void measureRows(String s, String s1, String s2)
  {
    ScrollingLabel scrollinglabel = null;
    ScrollingLabel scrollinglabel1 = null;
    ScrollingLabel scrollinglabel2 = null;
    int i = accentColor;
    if(s != null && s.length() != 0)
    {
      scrollinglabel = new ScrollingLabel(s);
      scrollinglabel.setLayer(rowGap);
      if(s1 != null && s1.length() > 0 && s2 != null && s2.length() > 0)
        i = highlightColor;
    }
    if(s1 != null && s1.length() != 0)
    {
      scrollinglabel1 = new ScrollingLabel(s1);
      scrollinglabel1.setLayer(i);
    }
    if(s2 != null && s2.length() != 0)
    {
      scrollinglabel2 = new ScrollingLabel(s2);
      scrollinglabel2.setLayer(i);
    }
    width = Config.settings.screenWidth;
    height = 0;
    height += 6;
    if(scrollinglabel != null)
    {
      scrollinglabel.setPosition(margin, height);
      scrollinglabel.setWidth(width - 2 * margin);
      scrollinglabel.truncateToWidth();
      height += scrollinglabel.getHeight();
      height += 2;
      addLabel(scrollinglabel);
    }
    if(scrollinglabel1 != null)
    {
      scrollinglabel1.setPosition(margin, height);
      scrollinglabel1.setWidth(width - 2 * margin);
      scrollinglabel1.truncateToWidth();
      height += scrollinglabel1.getHeight();
      addLabel(scrollinglabel1);
    }
    if(scrollinglabel2 != null)
    {
      scrollinglabel2.setPosition(margin, height);
      scrollinglabel2.setWidth(width - 2 * margin);
      scrollinglabel2.truncateToWidth();
      height += scrollinglabel2.getHeight();
      addLabel(scrollinglabel2);
    }
    height += 6;
  }

  /**
   * Lays out the three texts with measureRows. A non-empty vector then adds one more line joining
   * its non-empty entries with spaces, clipped and scrolled when too wide.
   */
  public void addListRows(String s, String s1, String s2, Vector vector)
  {
    measureRows(s, s1, s2);
    if(vector != null && vector.size() > 0)
    {
      // Replaces the 6 px bottom padding from measureRows with a 2 px gap before the extra line.
      height = height - 6 + 2;
      String s3 = "";
      for(int i = 0; i < vector.size(); i++)
      {
        String s4 = (String)vector.elementAt(i);
        if(s4 != null && s4.length() != 0)
          s3 = (new StringBuffer()).append(s3).append(s4).append(" ").toString();
      }

      ScrollingLabel scrollinglabel = new ScrollingLabel(s3);
      scrollinglabel.setPosition(margin, height);
      scrollinglabel.setLayer(s != null && s.length() > 0 ? highlightColor : accentColor);
      int j = width - 2 * margin;
      if(scrollinglabel.getWidth() > j)
      {
        overflowLabel = scrollinglabel;
        scrollinglabel.setWidth(j);
      }
      addLabel(scrollinglabel);
      height += scrollinglabel.getHeight();
    }
    // With no entries, this 6 px and the padding from measureRows add up to 12.
    height += 6;
    mode = 5;
  }

  /**
   * Builds a choice row with a caption and the option at index i, right-aligned in accentColor. An
   * i outside the array shows an empty value. A CarouselPanel holds all the options for the select
   * key and the left/right keys. A true flag makes select commit the option at once.
   */
  public void showChoice(String s, String as[], int i, boolean flag)
  {
    mode = 7;
    singleChoice = flag;
    useDefaultImages();
    ScrollingLabel scrollinglabel = null;
    String s1 = "";
    if(i >= 0 && i < as.length)
      s1 = as[i];
    width = Config.settings.screenWidth;
    height = Config.settings.rowHeight;
    valueWidth = width;
    if(s != null && s.length() != 0)
    {
      scrollinglabel = new ScrollingLabel(s);
      scrollinglabel.setLayer(rowGap);
      scrollinglabel.setPosition(margin, height - scrollinglabel.getHeight() >> 1);
      valueWidth -= scrollinglabel.getWidth();
      valueWidth -= 6;
      addLabel(scrollinglabel);
    }
    // For example, a width of 176, a 60 px caption and margin 6 give valueWidth = 176 - 60 - 6 -
    // 12 = 98 and a value x of 72.
    valueWidth -= margin * 2;
    valueLabel = new ScrollingLabel(s1);
    valueLabel.setLayer(accentColor);
    valueLabel.setPosition((width - margin) - valueWidth, height - valueLabel.getHeight() >> 1);
    if(valueLabel.getWidth() > valueWidth)
    {
      overflowLabel = valueLabel;
      valueLabel.setWidth(valueWidth);
    }
    addLabel(valueLabel);
    choiceList = new CarouselPanel(s);
    choiceList.setOptions(as);
    // The carousel counts from 1, so i = 0 is stored as 1 and getSelectedIndex subtracts 1 again;
    // handlesKey sets owner again before opening the list.
    choiceList.setCurrentIndex(i + 1);
    choiceList.owner = getScreen();
  }

  /**
   * Builds a labeled input row of inputRowHeight. The caption sits at x = margin - 2, and the
   * field takes the rest of the row minus 8 px. i = 3 gives input mode 3, i = 5 gives 4, and any
   * other value gives 1.
   */
  public void setLabeledInput(String s, String s1, int i)
  {
    ScrollingLabel scrollinglabel = new ScrollingLabel(s);
    scrollinglabel.setLayer(rowGap);
    scrollinglabel.setColor(0);
    inputField = new TextInput(s1);
    input = textField = inputField;
    inputAttached = true;
    width = Config.settings.screenWidth;
    height = Config.settings.inputRowHeight;
    inputField.setHeight(inputField.preferredHeight());
    scrollinglabel.setX(margin - 6 + 4);
    scrollinglabel.setY(height - scrollinglabel.getHeight() >> 1);
    // The caption's width is measured in the font of the row's own layer.
    inputField.setX(margin + Config.fontFor(layer).stringWidth(s) + 8);
    inputField.setY(height - inputField.getHeight() >> 1);
    inputField.setWidth(Config.settings.screenWidth - inputField.getX() - 8);
    if(i == 3)
      inputField.setInputMode(3);
    else
    if(i == 5)
      inputField.setInputMode(4);
    else
      inputField.setInputMode(1);
    inputField.fixedValue = true;
    addLabel(scrollinglabel);
    addChild(inputField);
    // Mode 3 makes paint always use the focused background and skip the unfocused tile.
    mode = 3;
  }

  /**
   * Returns the text of the field's panel item when usePanelText is on and that item has text,
   * otherwise the field's value, or null for rows without a field.
   */
  public String getValue()
  {
    String s = null;
    if(inputField != null)
    {
      ScrollingLabel panelitem;
      if(inputField.usePanelText && (panelitem = inputField.panelItem) != null)
        s = panelitem.text;
      if(s == null)
        s = inputField.getValue();
    }
    return s;
  }

  /**
   * Same choice as getValue, but falls back to the field's display text.
   */
  public String getDisplayText()
  {
    String s = null;
    if(inputField != null)
    {
      ScrollingLabel panelitem;
      if(inputField.usePanelText && (panelitem = inputField.panelItem) != null)
        s = panelitem.text;
      if(s == null)
        s = inputField.getDisplayText();
    }
    return s;
  }

  /**
   * A null text is ignored, as is any text on a row without a field.
   */
  public void setText(String s)
  {
    if(s == null)
      return;
    if(inputField != null)
      inputField.setValue(s);
  }

  /**
   * Draws the background chosen by focus and mode, then the children, then the focus arrow and the
   * mode 15 border.
   */
  public void paint(Graphics g)
  {
    if(!visible)
      return;
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    // Mode 3 rows fall through to the focused branch even without the focus.
    if(!hasFocus() && mode != 3)
    {
      if(mode == 4 || mode == 12 || mode == 5)
      {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
      } else
      if(mode == 10)
        g.drawImage(topImage, 0, 0, 0x14);
      else
      {
        if(tileImage == null)
        {
          g.setColor(Config.settings.altBackground);
          g.fillRect(0, 0, width, height);
        } else
        {
          // Tiles the image: its left 6 px are drawn once, then a 6 px slice from its right edge
          // is repeated. With a width of 176, (176 - 6) / 6 + 1 = 29 slices, and the +1 covers the
          // remainder.
          Image image = Image.createImage(tileImage, 0, 0, 6, tileImage.getHeight(), 0);
          Image image1 = Image.createImage(tileImage, tileImage.getWidth() - 6, 0, 6, tileImage.getHeight(), 0);
          g.drawImage(image, 0, 0, 0x14);
          int i = (width - image.getWidth()) / image1.getWidth() + 1;
          for(int i1 = 0; i1 < i; i1++)
            g.drawImage(image1, image.getWidth() + i1 * image1.getWidth(), 0, 0x14);

        }
        if(leftLabel != null && rightLabel != null)
        {
          leftLabel.setVisible(false);
          rightLabel.setVisible(true);
        }
      }
    } else
    {
      if(topImage == null)
      {
        // Without a top image, modes 3, 13, 11 and 12 use altBackground and all other modes use
        // normalBackground.
        g.setColor(mode != 3 && mode != 13 && mode != 11 && mode != 12 ? Config.settings.normalBackground : Config.settings.altBackground);
        g.fillRect(0, 0, width, height);
      } else
      {
        Image image2 = Image.createImage(topImage, 0, 0, 6, topImage.getHeight(), 0);
        Image image3 = Image.createImage(topImage, topImage.getWidth() - 6, 0, 6, topImage.getHeight(), 0);
        g.drawImage(image2, 0, 0, 0x14);
        int j = (width - image2.getWidth()) / image3.getWidth() + 1;
        for(int j1 = 0; j1 < j; j1++)
          g.drawImage(image3, image2.getWidth() + j1 * image3.getWidth(), 0, 0x14);

      }
      if(leftLabel != null && rightLabel != null)
      {
        leftLabel.setVisible(true);
        rightLabel.setVisible(false);
      }
    }
    // Children are drawn after the background so the labels stay on top.
    super.paint(g);
    if(hasFocus())
    {
      GameCanvas appscreen = getScreen();
      boolean flag = false;
      if(appscreen != null && appscreen instanceof MenuScreen)
        flag = ((MenuScreen)appscreen).pagingEnabled;
      // The arrow is hidden while the MenuScreen is paging; it is drawn 1 px from the right edge
      // and centred vertically.
      if(!flag && (mode == 2 || mode == 0 || mode == 8 || editing))
      {
        Image image4 = ImageCache.loadResource(Config.resources.arrowImageId);
        if(image4 != null)
          g.drawImage(image4, width - image4.getWidth() - 1, height - image4.getHeight() >> 1, 0x14);
      }
    }
    if(mode == 15)
    {
      g.setColor(0);
      g.drawRect(1, 1, width - 2, height - 2);
    }
  }

  /**
   * Handles keys in a fixed order: the children first (unless locked), then mode 10, then digits
   * on numbered rows, the select key, and the left/right keys on choice rows. It returns true when
   * the key was used.
   */
  public boolean handlesKey(int i)
  {
    if(!locked && super.handlesKey(i))
    {
      repaint2();
      return true;
    }
    if(mode == 10)
    {
      // In mode 10 the select key goes to the screen listener as 4 when one exists. Any other key
      // stops the alarm and puts title back into the owner label.
      if(display != null && display.listener != null && i == Config.settings.selectKey)
        display.listener.onRecord(display, 4);
      else
      {
        AlarmScheduler.getInstance().stop();
        owner.setText(title, true);
        repaint2();
      }
      return true;
    }
    boolean flag = i >= 48 && i <= 57;
    // digit keys pick the matching numbered row
    if(mode == 8 && flag)
    {
      // Key codes 48 to 57 are '0' to '9', so '1' picks row 0 and '3' (51) picks row 2. '0' gives
      // -1 and is ignored. The chosen row is then selected through the parent.
      int k = (i - 48) - 1;
      if(k >= 0 && k < parent.children.size())
      {
        parent.select(k);
        parent.handlesKey(Config.settings.selectKey);
        return true;
      }
    }
    if(inputEnabled && i == Config.settings.selectKey)
    {
      if(mode == 7 && choiceList != null)
      {
        getScreen().listPanel = choiceList;
        choiceList.owner = getScreen();
        // Finds the option equal to the shown value (0 when none matches) so the list opens on it.
        String as[] = choiceList.options;
        int j = 0;
        for(int l = 0; l < as.length; l++)
        {
          if(!valueLabel.getText().equals(as[l]))
            continue;
          j = l;
          break;
        }

        choiceList.setCurrentIndex(j + 1);
        if(singleChoice)
        {
          choiceList.commit();
        } else
        {
          getScreen().listener.onRecord(getScreen(), -121);
        }
        return true;
      }
      if(busy)
      {
        getScreen().listener.onRecord(getScreen(), 1008);
        return true;
      }
      // Every other select fires menuId through the parent ColumnList and is always consumed.
      ColumnList columnlist = (ColumnList)parent;
      columnlist.fireCommand(menuId);
      if(canEdit && inputField != null && locked)
      {
        // Switches between input modes 3 and 1 with the same commands setInputMode uses, then
        // unlocks the row and refocuses it.
        if(inputField.inputMode == 3)
        {
          command = 23;
          inputField.setInputMode(1);
        } else
        {
          command = 22;
          inputField.setInputMode(3);
        }
        locked = false;
        columnlist.setFocused(this);
      }
      return true;
    }
    // indexOf2 result 2 steps back and 5 steps forward. Digit keys are excluded so they are not
    // taken as directions.
    if(indexOf2(i) == 2 && !flag && mode == 7 && choiceList != null)
    {
      valueLabel.setText(choiceList.previousOption(), false);
      // A value too wide for valueWidth is clipped and starts scrolling once. A value that fits
      // stops any scrolling and clears overflowLabel.
      if(valueLabel.getWidth() > valueWidth)
      {
        valueLabel.setWidth(valueWidth);
        if(overflowLabel == null)
        {
          overflowLabel = valueLabel;
          overflowLabel.startScrolling();
        }
      } else
      if(overflowLabel != null)
      {
        overflowLabel.stopScrolling();
        overflowLabel = null;
      }
      repaint2();
      return true;
    }
    if(indexOf2(i) == 5 && !flag && mode == 7 && choiceList != null)
    {
      valueLabel.setText(choiceList.nextOption(), false);
      if(valueLabel.getWidth() > valueWidth)
      {
        valueLabel.setWidth(valueWidth);
        if(overflowLabel == null)
        {
          overflowLabel = valueLabel;
          overflowLabel.startScrolling();
        }
      } else
      if(overflowLabel != null)
      {
        overflowLabel.stopScrolling();
        overflowLabel = null;
      }
      repaint2();
      return true;
    } else
    {
      return false;
    }
  }

  public boolean isShown2()
  {
    return wantsFocus;
  }

  /**
   * Starts scrolling an overflowing label, or else activates the input field, then registers the
   * row as focused in its ColumnList.
   */
  public void onShow()
  {
    if(overflowLabel != null)
      overflowLabel.startScrolling();
    else
    if(listField != null)
      listField.activate();
    ColumnList columnlist = (ColumnList)parent;
    columnlist.setFocused(this);
    super.onShow();
  }

  /**
   * Sends -109 to the screen listener first, then stops scrolling or deactivates the field,
   * releases the field, and cancels a pending timer.
   */
  public void onHide()
  {
    GameCanvas appscreen = getScreen();
    if(appscreen != null && appscreen.listener != null)
      appscreen.listener.onRecord(appscreen, -109);
    if(overflowLabel != null)
      overflowLabel.stopScrolling();
    else
    if(listField != null)
      listField.deactivate();
    if(inputField != null)
      inputField.release();
    if(listener != null)
    {
      AlarmScheduler.getInstance().cancel(listener);
      setMainText(currentText);
    }
    super.onHide();
  }

  public void setActive(boolean flag)
  {
    // Focusability follows the active state, and the field is switched with it.
    active = wantsFocus = flag;
    if(inputField != null)
      inputField.active = flag;
    repaint2();
  }

  /**
   * A field made read-only also gets its cursor moved back to 0.
   */
  public void setEditable(boolean flag)
  {
    if(inputField != null)
    {
      inputField.editable = flag;
      if(!flag)
        inputField.setCursor(0);
    }
  }

  /**
   * Does nothing when there is no field or the mode is unchanged. Mode 1 sets command 23, mode 3
   * sets 22 and mode 4 sets -1. Other values change nothing but still refocus the row.
   */
  public void setInputMode(int i)
  {
    if(inputField == null)
      return;
    if(inputField.inputMode == i)
      return;
    if(i == 1)
    {
      command = 23;
      inputField.setInputMode(1);
    } else
    if(i == 3)
    {
      command = 22;
      inputField.setInputMode(3);
    } else
    if(i == 4)
    {
      command = -1;
      inputField.setInputMode(4);
    }
    ColumnList columnlist = (ColumnList)parent;
    columnlist.setFocused(this);
  }

  public void setScrollable(boolean flag)
  {
    if(inputField != null)
      inputField.setScrollable(flag);
  }

  public void setInputText(String s)
  {
    if(inputField != null)
      inputField.setInputText(s);
  }

  public boolean hasInput()
  {
    if(inputField != null)
      return inputField.hasContent;
    else
      return false;
  }

  public void setMainText(String s)
  {
    // Compares references, so an equal text held in a different String object is still set again
    // and repainted.
    if(mainLabel.getText() != s)
    {
      mainLabel.setText(s, false);
      repaint2();
    }
  }

  public void setSuppressed(boolean flag)
  {
    if(inputField != null)
      inputField.suppressed = flag;
  }

  public void setCursor(int i)
  {
    if(inputField != null)
      inputField.setCursor(i);
  }

  /**
   * Returns -1 when the row has no field.
   */
  public int getCursor()
  {
    if(inputField != null)
      return inputField.cursorPosition;
    else
      return -1;
  }

  public void setHint(String s)
  {
    if(inputField != null)
      inputField.hint = s;
  }

  /**
   * After the carousel has chosen, shows its current option on choice rows, with the same
   * clip-and-scroll rule as the left/right keys.
   */
  public void advanceChoice()
  {
    if(mode != 7)
      return;
    if(choiceList != null)
    {
      valueLabel.setText(choiceList.currentOption(), false);
      if(valueLabel.getWidth() > valueWidth)
      {
        valueLabel.setWidth(valueWidth);
        if(overflowLabel == null)
        {
          overflowLabel = valueLabel;
          overflowLabel.startScrolling();
        }
      } else
      if(overflowLabel != null)
      {
        overflowLabel.stopScrolling();
        overflowLabel = null;
      }
      repaint2();
    }
  }

  /**
   * Converts the carousel's one-based index to zero-based; returns -1 for rows that are not choice
   * rows.
   */
  public int getSelectedIndex()
  {
    if(mode != 7)
      return -1;
    if(choiceList != null)
      return choiceList.selectedIndex - 1;
    else
      return -1;
  }

  /**
   * On an autoScroll MenuScreen, prefixes a heading with "i. " and moves it to mode 8 so digit
   * keys can select it. A second call finds mode 8 and adds no second prefix.
   */
  public void updateCounter(int i)
  {
    if(mode == 2)
    {
      GameCanvas appscreen = getScreen();
      if(appscreen instanceof MenuScreen && ((MenuScreen)appscreen).autoScroll)
      {
        mode = 8;
        currentText = (new StringBuffer()).append(i).append(". ").append(mainLabel.getText()).toString();
        mainLabel.setText(currentText, false);
      }
    }
  }

  /** Value of the row's field, as the screens read it (see getValue). */
  public String getText()
  {
    return getValue();
  }

  /** Value of the row's field, as the route screen reads it (see getValue). */
  public String getText2()
  {
    return getValue();
  }

  public void setCursorPosition(int i)
  {
    setCursor(i);
  }

  /** Whether the screen's suggestion panel belongs to the row's field (see setSuggest). */
  public boolean isSuggestEnabled()
  {
    GameCanvas appscreen = getScreen();
    return inputField != null && appscreen != null && appscreen.infoPanel != null && appscreen.infoPanel.input == inputField;
  }

  /** Text the row's field shows, as the screens read it (see getDisplayText). */
  public String getAltText()
  {
    return getDisplayText();
  }

  /** Whether the row's text can be changed: a row marked editable, or one whose field takes typing. */
  public boolean isEditable()
  {
    return editable || inputField != null && inputField.editable;
  }

  /** Empties the row's field. */
  public void clearInput()
  {
    setText("");
  }

  /** Centred message row, as ColumnList builds it (see showMessage). */
  public void setMessage(String s)
  {
    showMessage(s);
  }

  /** Heading with an inline rating, as ColumnList builds it (see setRatedHeading). */
  public void setCaption(String s, int i)
  {
    setRatedHeading(s, i);
  }

  /** Changes the row's main text, e.g. a countdown (see setMainText). */
  public void setLabel(String s)
  {
    setMainText(s);
  }

  /**
   * Shows the row, enabled (it takes the focus), or hides it, as the forms call it for their Done row: they
   * read enabled back to tell whether Done is offered (see setActive).
   */
  public void setChecked(boolean flag)
  {
    // Enabled state and focus are set together so the row is either offered and focusable or
    // neither.
    setEnabled(flag);
    setActive(flag);
  }

  /**
   * Gives the row's field the screen's side panel for its suggestions, placed under the field; the
   * screens read it back (getSideBar) and fill it (MessagePanel.setLines) as suggestions arrive.
   * With flag the field's typed text comes back when the user leaves the suggestions without picking one.
   */
  public void setSuggest(boolean flag)
  {
    GameCanvas appscreen = getScreen();
    if(inputField == null || appscreen == null)
      return;
    MessagePanel messagepanel = new MessagePanel();
    messagepanel.input = inputField;
    messagepanel.editable = flag;
    messagepanel.display = appscreen;
    // The panel starts with height 0 and replaces whatever info panel the screen held.
    messagepanel.setBounds(x + inputField.x, getAbsoluteY() + inputField.y + inputField.height, inputField.width, 0);
    messagepanel.enabled = false;
    messagepanel.active = false; // the field keeps the keys until Down moves into the suggestions
    appscreen.infoPanel = messagepanel;
  }

  /** Timer end (Waiter): takes the row as chosen (see sleepFor2). */
  public void close() throws Exception
  {
    sleepFor2();
  }

  /**
   * Selects the row by sending the select key, but only while its display is shown.
   */
  public void sleepFor2() throws Exception
  {
    if(display != null && ((Displayable)display).isShown())
      handlesKey(Config.settings.selectKey);
  }

  /**
   * Writes the remaining seconds after title, as in "title  <4>". The cast applies before the
   * division, so 4500 ms and 4200 ms both give 4 and only the first repaints. A display that is
   * not shown stops the alarm.
   */
  public void sleepFor(long l) throws Exception{
	  if(display==null || !((Displayable)display).isShown())
		  AlarmScheduler.getInstance().stop();
	  int k = (int)l/1000;
	  if(k!=lastSecond){
		  lastSecond = k;		
		  owner.setText(title+"  <"+lastSecond+">", true);
		  repaint2();
	  }  
  }
}
