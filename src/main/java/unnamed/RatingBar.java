/*
 * Builds a row of five star labels in a container as wide as the screen minus the left inset and
 * as tall as the empty-star image; STYLE_PLAIN uses the alternate images, drops the spacing and
 * left-aligns the row, while other styles center it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/*
Row of five star images for a rating given in tenths; a remainder of 3 to 7 adds a half star,
a higher one rounds up.
*/
public final class RatingBar extends ContainerWidget
{
	public static byte STYLE_PLAIN = 0, STYLE_HIGHLIGHT = 1;
	public static byte STYLE_DEFAULT = 0;
	private static int startIndex = 1, maxCount = 5;
	public RatingBar(byte style, int rating)
	{
		int remainder;
		remainder = rating % 10;
		rating /= 10;
		boolean halfStar;
		halfStar = false;
		// For example, 47 gives four filled stars and a half star, 48 gives five filled, and 42
		// leaves the fifth star empty.
		if (remainder >= 3)
		{
			if (remainder >= 3 && remainder <= 7)
			{
				halfStar = true;
			}
			else
			{
				rating++;
			}
		}
		active = false;
		int emptyId;
		emptyId = Config.resources.emptyStar;
		int filledId;
		filledId = Config.resources.filledStar;
		int halfId;
		halfId = Config.resources.halfStar;
		int spacing = 5;
		if (style == STYLE_PLAIN)
		{
			emptyId = Config.resources.altEmptyStar;
			filledId = Config.resources.altFilledStar;
			halfId = Config.resources.altHalfStar;
			spacing = 0;
		}
		int rowWidth = Config.settings.screenWidth - Config.settings.leftInset;
		Image emptyImage;
		emptyImage = ImageCache.loadResource(emptyId);
		int starWidth = emptyImage.getWidth();
		int starHeight = emptyImage.getHeight();
		setBounds(0, 0, rowWidth, starHeight);
		int left;
		// The 20 matches the four 5-pixel gaps between the five stars.
		left = (rowWidth - starWidth * 5 - 20) / 2;
		if (style == STYLE_PLAIN)
		{
			left = 0;
		}
		Image starImage;
		for (int star = startIndex; star <= maxCount; star++)
		{
			starImage = emptyImage;
			if (star <= rating)
			{
				starImage = ImageCache.loadResource(filledId);
			}
			else if (star == rating + 1 && halfStar)
			{
				starImage = ImageCache.loadResource(halfId);
			}
			ScrollingLabel starLabel;
			starLabel = new ScrollingLabel(starImage);
			starLabel.setBounds(left, 0, starWidth, starHeight);
			addChild(starLabel);
			left += starWidth + spacing;
		}
	}
}
