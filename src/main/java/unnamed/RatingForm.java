/*
 * Rating entry screen. Digit keys 1 to 5 become ratings 10 to 50, which are checked against
 * minRating..maxRating, stored, and shown by rebuilding the layout as a centred title, a prompt
 * and a rating bar. The first accepted rating adds the submit entry and sets both soft-key
 * commands. Later ratings only rebuild and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RatingForm extends MenuScreen {

    private String submitLabel;
    private String titleText;
    private String promptText;
    private int labelX;
    private int labelY;

    private boolean submitted;
    public int rating;
    public int minRating = 0;
    public int maxRating = 50;

    public RatingForm() {
        super(true, 2);
        submitLabel = "Submit";
        titleText = "Enter rating";
        promptText = "(Press keys 1-5):";
        labelX = 2;
        labelY = 30;
        submitted = false;
        rating = 0;
        buildLayout();
    }

    private void buildLayout() {
        int w = Config.settings.displayWidth;
        super.primaryMenu.clearChildren();
        super.primaryMenu.backColor = 16777215;
        // The primary menu fills the display above the secondary menu and the bottom margin, and
        // the secondary menu is then placed directly below it.
        super.primaryMenu.height = (Config.settings.displayHeight - super.secondaryMenu.height) - Config.settings.bottomMargin;
        super.secondaryMenu.setBounds(0, super.primaryMenu.height, w, super.secondaryMenu.height);
        TextFont font = Config.getFont(labelX);

        ScrollingLabel header = new ScrollingLabel(titleText);
        ScrollingLabel title = header;
        header.setLayer(labelX);
        int lw = title.width;
        int lh = title.height;
        // Both labels are centred with the font for layer labelX, the same layer they are drawn
        // on.
        title.setBounds((w - font.stringWidth(titleText)) / 2, labelY, lw, lh);
        super.primaryMenu.addChild(title);

        ScrollingLabel header1 = new ScrollingLabel(promptText);
        ScrollingLabel hint = header1;
        header1.setLayer(labelX);
        lw = hint.width;
        lh = hint.height;
        hint.setBounds((w - font.stringWidth(promptText)) / 2, labelY + title.height + 5, lw, lh);
        super.primaryMenu.addChild(hint);

        // The bar is recreated on every rebuild so that it shows the current rating. clearChildren
        // above drops the previous one.
        RatingBar bar = new RatingBar(RatingBar.STYLE_HIGHLIGHT, rating);
        Widget bar1 = bar;
        bar1.y = hint.y + hint.height + 15;
        super.primaryMenu.addChild(bar1);
    }

    public final void moveToIndex(int value) {
        boolean valid = (value >= minRating) & (value <= maxRating);
        if (valid) {
            rating = value;
            // submitted makes sure the submit entry and the command ids are set only once.
            if (!submitted) {
                submitted = true;
                super.addColoredEntry(submitLabel, 4, 1227);
                super.setLeftCommandId(3);
                super.setRightCommandId(4);
            }
            buildLayout();
            super.repaint();
        }
    }

    public final void keyPressed(int keyCode) {
        if (keyCode >= 49 && keyCode <= 53) {
            // Key code 49 ('1') gives 10 and 53 ('5') gives 50. Every key, accepted or not, still
            // goes on to the superclass.
            moveToIndex((keyCode - 48) * 10);
        }
        super.keyPressed(keyCode);
    }
}
