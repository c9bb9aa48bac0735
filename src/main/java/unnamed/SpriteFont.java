/*
 * Draws text with a bitmap font whose glyph frames and per-character widths come from resource 11
 * of Config.currentMenu. The constructor reads a header, a table of character widths and a glyph
 * sheet cut into equal frames. drawChar picks a frame from the character's position in the
 * inherited alphabet and the text angle, while charWidth serves the width table for layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont extends TextRenderer
{
   private Hashtable widths = new Hashtable();
   
   private Sprite glyphs;
   
   public SpriteFont(int maxTextWidth, int scaleFactor)
   {
      super(maxTextWidth, scaleFactor, TextRenderer.PROPORTIONAL_SPACING);
      
      try
      {
         byte[] data = null;
         if (Config.currentMenu != null)
            data = Config.currentMenu.read(new Integer(11));
         // With no current menu, data stays null and building the stream throws; the catch below
         // then leaves glyphs unset and widths empty.
         ByteArrayInputStream loadedResource = new ByteArrayInputStream(data);
         DataInputStream dataStream = new DataInputStream(loadedResource);
         String version = dataStream.readUTF();
         if(!version.startsWith("TELENAV"))
            throw new Exception("wrong font version");

         // The count is a signed byte, so at most 127 width entries are read; the gap value is
         // read but not used.
         byte glyphWidth = dataStream.readByte(), glyphHeight = dataStream.readByte(), safetyGap = dataStream.readByte(), glyphs = dataStream.readByte();
         
         for (int i = 0; i < glyphs; i++)
         {
            char letter = (char) dataStream.readByte();
            byte letterWidth = dataStream.readByte();
            this.widths.put(new Character(letter), new Byte(letterWidth));
         }
         
         Image glyphResources = Image.createImage(dataStream);
         this.glyphs = new Sprite(glyphResources, glyphWidth, glyphHeight);
      }
      catch (Exception e)
      {
      }
   }
   
   public final void drawChar(char letter, int rotationAngle, int x, int y, Graphics g)
   {
      try
      {
         if (x > this.x || y > this.y)
            return;
         int index = TextRenderer.alphabet.indexOf(letter);
         
         // Rounds the angle into one of twelve 30-degree steps: step % 3 picks one of three
         // pre-drawn frame blocks and step / 3 picks a 90-degree transform. An angle of 100 gives
         // step 3, block 0 with TRANS_ROT90; 45 gives step 2, block 2, upright.
         int quarterTurn = ((rotationAngle + 16) % 360) / 30;
         int spriteFrame = quarterTurn % 3;
         
         if (index == -1)
            return;
         // each rotation step holds a block of 39 glyph frames
         spriteFrame = index + 39 * spriteFrame;
         if (spriteFrame < glyphs.getFrameSequenceLength())
            glyphs.setFrame(spriteFrame);
         else
            glyphs.setFrame(0);

         glyphs.defineReferencePixel(6, 6);
         glyphs.setRefPixelPosition(x, y);
         
         if (quarterTurn >= 0 && quarterTurn < 3)
         {
            // upright glyph, no transform
         }
         else if (quarterTurn >= 3 && quarterTurn < 6)
            glyphs.setTransform(Sprite.TRANS_ROT90);
         else if (quarterTurn >= 6 && quarterTurn < 9)
            glyphs.setTransform(Sprite.TRANS_ROT180);
         else if (quarterTurn >= 9 && quarterTurn < 12)
            glyphs.setTransform(Sprite.TRANS_ROT270);
	
         // Frame rendering
         glyphs.paint(g);
         // The upright case sets no transform, so it relies on this reset after every drawn
         // character.
         glyphs.setTransform(Sprite.TRANS_NONE);
      }
      catch (Throwable e)
      {
      }
   }
   
   public final int charWidth(char letter)
   {
      if (widths == null)
         return 0;
      Byte maybeWidth = (Byte) widths.get(new Character(letter));
      // Characters missing from the table take the space's width, and 0 if that is missing too.
      if (maybeWidth == null)
         maybeWidth = (Byte) widths.get(new Character(' '));
      if (maybeWidth == null)
         return 0;
      return maybeWidth.byteValue();
   }
}
