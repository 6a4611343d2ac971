/*
 * Draws a list's highlight bar, up and down arrows, track and thumb, and records the arrow
 * positions and a computed first row in fields. paintScrollbar clamps the scroll start so the rows
 * fit, works out the highlight's y from selected and scrollPos, then draws at fixed coordinates
 * with rows 18 pixels tall starting at y 31.
 */
package stone.util;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the selection highlight and the scrollbar of a vertical list.
 */
public final class ScrollMenu {
	/**
	 * Width and height of the arrow triangles.
	 */
	public int width = 0x6;
	public int height = 0x6;
	public int upArrowX = 0;
	public int upArrowY = 0;
	public int downArrowX = 0;
	public int downArrowY = 0;
	public int visibleCount = 0;
	public int firstIndex = 0;

	public final void paintScrollbar(int rows, int count, int selected, int scrollStart, Graphics graphics) {
		int scrollPos = scrollStart;
		int pointerY = 0;

		int radius = 0;

		int scrollOffset = 2;
		// A GameUtil.actionType of 1 or 2 picks the matching branch below. Any other value uses
		// branch 2.
		if (GameUtil.actionType == 1 || GameUtil.actionType == 2) {
			scrollOffset = GameUtil.actionType;
		}

		// e.g. rows 5, count 7, scrollStart 4 gives 2. With count 3 it gives -2, raised to 0.
		if ((scrollPos + rows) > count) {
			scrollPos = count - rows;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
		}

		if (count != 0) {
			if (count == 1) {
				radius = 31;
				pointerY = 0;
			} else if(scrollOffset ==2) {
				// When selected is just past the window, the highlight goes on the last row, e.g.
				// rows 5, scrollPos 2, selected 7 gives radius 31+4*18=103 and pointerY 3.
				if(scrollPos+rows-1 +1 == selected) {
					radius = 31+(rows-1)*18;
					pointerY = (scrollPos + 1);
				} else {
					if(selected==0) {
						pointerY =  0;
						radius = 31;
					}else {
						// The highlight sits selected-scrollPos rows down, and pointerY reduces to
						// scrollPos, e.g. selected 4, scrollPos 2 gives radius 67 and pointerY 2.
						radius = 31+(selected-scrollPos)*18;
						pointerY = selected- (selected - scrollPos);
					}
				}
			} else if(scrollOffset ==1) {
				if(scrollPos-1 == selected) {
					pointerY = (scrollPos - 1);
					radius = 31;
				} else if((count-1)== selected) {
					// The last item goes on the bottom visible row, e.g. count 7, rows 5 gives
					// radius 103 and pointerY 2.
					radius =  31+ (Math.min(count, rows) - 1)*18;
					pointerY = ( count - Math.min(count, rows));
				} else {
					radius = 31 + (selected - scrollPos)*18;
					pointerY = selected- (selected - scrollPos);
				}
			}


		}

		if (count < rows) { //only display the avaiable items
			this.visibleCount = count;
		} else {
			this.visibleCount = rows;
		}

		// An empty list draws nothing, but firstIndex is still set.
		if (count > 0) {
			GameUtil.drawFramedRect(5, radius, 0x99, 18, 0xFFBD49, 0x5E3A24, graphics);
			graphics.setColor(0xFFBD49);
			//up
			graphics.drawLine(145+19, 31, 145+16, 31 + this.height);
			graphics.drawLine(145+19, 31, 161+width , 31 + this.height);
			graphics.drawLine(145+16, 31 + this.height, 161+width , 31 + this.height);
			upArrowX = 145+16;
			upArrowY = 31;
			//down
			int bottomY = 31+ (rows*18) - this.height;
			graphics.drawLine(145+16, bottomY , 161+width , bottomY);
			graphics.drawLine(145+16, bottomY+1 , 145+19, bottomY + this.height);
			graphics.drawLine(161+width , bottomY+1 , 145+19, bottomY + this.height);
			downArrowX = 161;
			downArrowY = bottomY;

			//middle
			int trackX = 145+16+width/2;
			int trackTop = 31 + this.height + 1;
			int trackBottom = bottomY-1;
			graphics.setColor(0xFFFFFF);
			graphics.drawLine(trackX, trackTop, trackX, trackBottom);

			// scrollbar thumb
			trackX-=2;
			// e.g. rows 5: bottomY 115, trackBottom 114, trackTop 38, so totalLength 71.
			int totalLength = trackBottom - trackTop -6  +1;

			int scrollEdge = 0;
			if(selected==0) {
				scrollEdge = 0;
			} else if((selected+1)==count) {
				scrollEdge = totalLength -1;
			}else {
				// The first and last items pin the thumb to the ends. Otherwise it moves
				// (selected+1)*(totalLength/count), e.g. 71/7=10 and selected 3 gives 40.
				scrollEdge = selected+1;
				int item = totalLength/count;
				scrollEdge = item*scrollEdge;
			}

			// 38 equals 31 plus height plus 1 while height is 6.
			trackTop = 38 + scrollEdge;
			GameUtil.drawFramedRect(trackX, trackTop, 4, 6, 0xFFBD49, 0x5E3A24, graphics);
		}

		this.firstIndex = pointerY;
	}
}
