/*
 * Builds a panel sized to a frame image, with a title on top, a level icon below it, then a time
 * line and a text label. update changes only the parts whose icon index, formatted time or text
 * differ from the stored ones, and moves the icon left when text is shown.
 */
package unnamed;

// ========================================================================
// SECTION: UI LAYOUT (MIDP)
// ========================================================================

/**
 * Traffic information panel widget.
 * Composes title, icon, text and time labels.
 */
public final class TrafficPanel extends ContainerWidget {
    public ScrollingLabel titleLabel;
    public ScrollingLabel iconSlot;
    public ScrollingLabel textLabel;
    public ScrollingLabel timeLabel;
    public ScrollingLabel frame;
    public int level = 3;
    public String timeText = DistanceFormat.format(0L);
    public String label = "";
    private String titleText = "Traffic";

    public TrafficPanel() {
        int yOffset = 0;
        frame = new ScrollingLabel(ImageCache.loadResource(Config.resources.sprite2058));
        titleLabel = new ScrollingLabel(titleText, frame.width);
        titleLabel.y = 1;
        titleLabel.alignment = 2;
        titleLabel.setLayer(Config.settings.labelLayer);
        // The icon sits just under the title: with a title 12 pixels high it goes at y = 13.
        yOffset += 1 + titleLabel.height;
        iconSlot = new ScrollingLabel(Icons.get(level, false));
        // Centres the icon: a 60-pixel frame and a 20-pixel icon give x = (60 - 20) >> 1 = 20.
        iconSlot.x = frame.width - iconSlot.width >> 1;
        iconSlot.y = yOffset;
        yOffset += iconSlot.height;
        textLabel = new ScrollingLabel(label, frame.width);
        textLabel.alignment = 1;
        timeLabel = new ScrollingLabel(timeText, frame.width);
        timeLabel.y = yOffset;
        timeLabel.alignment = 2;
        timeLabel.setLayer(Config.settings.labelLayer);
        // The frame is added first, and the panel takes its width and height from the frame alone,
        // so labels are not counted in the size.
        add(frame);
        add(titleLabel);
        add(iconSlot);
        add(timeLabel);
        add(textLabel);
        super.width = frame.width;
        super.height = frame.height;
    }

    public final void update(int iconIdx, int time, String text) {
        // The text must not be null, since equals is called on it. Non-empty text moves the icon
        // to x = 5, beside the text; empty text centres it again.
        if (!text.equals(label)) {
            label = text;
            textLabel.setText(label, true);
            if (label.length() > 0) {
                iconSlot.x = 5;
            } else {
                iconSlot.x = frame.width - iconSlot.width >> 1;
            }
        }

        if (iconIdx != level) {
            iconSlot.setImage(Icons.get(iconIdx, false));
            level = iconIdx;
        }

        String t = DistanceFormat.format((long) time);
        // The label is reset only when the formatted string changes, so times that format the same
        // cause no redraw.
        if (!timeText.equals(t)) {
            timeText = t;
            timeLabel.setText(timeText, true);
        }
    }
}
