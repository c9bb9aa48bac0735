/*
 * Builds the one-line text of a route step from an action code, the step's instruction and an
 * address, and shows it in the inherited text menu with an optional turn image. Action 0 gives a
 * start line, 1 an arrival line and any other value a "go ... to" line.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class InstructionText extends TextMenu
{
	private String startPrefix = "Start at ";
   
   private String goPrefix = " go ";
   
   private String arrivePrefix = " - arrive at ";
   
   private String toPrefix = " - to ";
	
	public InstructionText()
	{
      super(3);
	}
	
	/**
	 * With action 1, instruction "left" and address "Cafe@1 Main", the text becomes " go left -
	 * arrive at Cafe, 1 Main"; with action 0 the instruction is ignored and only "Start at " plus
	 * the address is shown.
	 */
	public final void showInstruction(int action, String instruction, String addressLine, Image turnImage)
	{
      StringBuffer prefixer;
		String prefix;
		
      if(action == 0)
      {
         prefixer = new StringBuffer();
         prefix = this.startPrefix;
      }
		else if(action == 1)
		{
			String menuName, menuAddress;
			int y = addressLine.indexOf("@");
			// An "@" at position 0 (y == 0) or no "@" (y == -1) leaves the address unchanged; only
			// the first "@" is replaced.
			if(y > 0)
			{
				menuName = addressLine.substring(0, y);
				menuAddress = addressLine.substring(y + 1);
            addressLine = new StringBuffer().append(menuName).append(", ").append(menuAddress).toString();
			}
			prefixer = new StringBuffer().append(this.goPrefix).append(instruction);
			prefix = this.arrivePrefix;
		}
		else
		{
			prefixer = new StringBuffer().append(this.goPrefix).append(instruction);
			prefix = this.toPrefix;
		}
		
		String text = prefixer.append(prefix).append(addressLine).toString();
		
		// The image label is added before setText runs, so it is in the menu when the text is set.
		if(turnImage != null)
		{
			this.imageLabel = new ScrollingLabel(turnImage);
			this.add(this.imageLabel);
		}
		this.setText(text);
	}
}
