/*
 * A canvas showing a time difference, a route map image and traffic-event icons pinned onto the
 * map, all built once in the constructor. A bar is painted into the blank space that the title's
 * trailing spaces leave. Left and right soft keys reach the base class only as commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SuggestedRouteScreen extends GameCanvas {
   // trailing spaces leave room for the bar drawn after the title text
   private static String titleText = "Suggested Route      ";
   private byte[] mapImageData = null;
   private int timeDelta;
   private TrafficEvent[] events;
   /**
    * Map edges in event coordinates: indexes 0 and 2 bound latitude, with 2 at the top, and 1 and
    * 3 bound longitude.
    */
   private int[] bounds;
   private int scaleX;
   private int scaleY;
   private ScrollingLabel mapLabel;
   private int barX;
   private int barY;
   /**
    * Negative until the first paint measures the bar; the measured position is then kept.
    */
   private int barWidth = -1;

   public SuggestedRouteScreen(int timeDelta, byte[] mapImageData, TrafficEvent[] events, int[] bounds) {
      super(true, true);
      this.setTitle(titleText);
      this.setBackgroundColor(Config.settings.backgroundColor);
      this.setTitleAlign(Config.settings.titleAlign);
      this.mapImageData = mapImageData;
      this.timeDelta = timeDelta;
      this.events = events;
      this.bounds = bounds;
      this.buildLayout();
   }

   private void buildLayout() {
      ContainerWidget layer = this.softKeyLayer;
      int top = 0;
      ScrollingLabel label;
      (label = new ScrollingLabel(this.formatTimeDelta(), layer.width)).alignment = 2;
      label.setLayer(6);
      label.disabledTextColor = 16777215;
      label.backgroundColor = Config.settings.backgroundColor;
      layer.addChild(label);
      // The map is placed just below the time label.
      top += label.height;
      Image mapImage = Image.createImage(this.mapImageData, 0, this.mapImageData.length);
      this.mapLabel = new ScrollingLabel(mapImage);
      this.mapLabel.setBounds(0, top, this.mapLabel.width, this.mapLabel.height);
      layer.addChild(this.mapLabel);
      // pixels per map unit, fixed point with 5 fractional bits
      this.scaleX = (this.mapLabel.width << 5) / (this.bounds[3] - this.bounds[1] >> 8);
      this.scaleY = (this.mapLabel.height << 5) / (this.bounds[2] - this.bounds[0] >> 8);

      for(int index = 0; index < this.events.length; ++index) {
         if ((label = this.createMarker(this.events[index])) != null) {
            layer.addChild(label);
         }
      }

   }

   /**
    * Null for a null event, a missing icon, or a point outside the map; otherwise the icon is
    * centred on the point, offset by the map's top.
    */
   private ScrollingLabel createMarker(TrafficEvent event) {
      if (event == null) {
         return null;
      } else {
         ScrollingLabel marker = null;
         Image icon;
         if ((icon = Icons.loadIcon(event.flags, false)) != null) {
            marker = new ScrollingLabel(icon);
            int x = (event.longitude - this.bounds[1] >> 8) * this.scaleX >> 5;
            // Latitude is measured down from bounds[2], so higher latitudes land nearer the top.
            int y = (this.bounds[2] - event.latitude >> 8) * this.scaleY >> 5;
            if (x >= 0 && x <= this.mapLabel.width && y >= 0 && y <= this.mapLabel.height) {
               marker.x = x - marker.width / 2;
               marker.y = y - marker.height / 2 + this.mapLabel.y;
            } else {
               marker = null;
            }
         }

         return marker;
      }
   }

   /**
    * Whole minutes, truncated; zero or negative deltas read slower, so -150 gives "2 min slower".
    */
   private String formatTimeDelta() {
      int minutes = Math.abs(this.timeDelta) / 60;
      String suffix = " min slower";
      if (this.timeDelta > 0) {
         suffix = " min faster";
      }

      String text = "" + minutes + suffix;
      return text;
   }

   public final void paintContent(Graphics g) {
      super.paintContent(g);
      g.setColor('\uff00');
      if (this.barWidth < 0) {
         this.barY = this.titleLabel.y + this.titleLabel.height / 2 - 2;
         // The bar is as wide as the trailing spaces less 3 pixels, right-aligned to the title and
         // centred on it vertically as a 4-pixel strip.
         this.barWidth = Config.getFont(this.titleLabel.layer).stringWidth(titleText) - Config.getFont(this.titleLabel.layer).stringWidth(titleText.trim()) - 3;
         this.barX = this.titleLabel.x + this.titleLabel.width - this.barWidth;
      }

      g.fillRect(this.barX, this.barY, this.barWidth, 4);
   }

   public final void keyPressed(int keyCode) {
      // Left and right key presses are ignored here; commandAction re-sends them to the base
      // class, so they act only through commands.
      if (keyCode != Config.settings.leftKeyCode && keyCode != Config.settings.rightKeyCode) {
         super.keyPressed(keyCode);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      int result = 0;
      if (command == this.leftCommand) {
         super.keyPressed(Config.settings.leftKeyCode);
      } else if (command == this.rightCommand) {
         super.keyPressed(Config.settings.rightKeyCode);
      } else {
         super.commandAction(command, displayable);
      }

   }
}
