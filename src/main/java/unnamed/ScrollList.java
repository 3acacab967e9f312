package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 *  ScrollableList, which is able to show elements in rows, with a title
 *  header and a scroll bar.
 *  Every row is split into "columns" by the '|' character; the array
 *  columnWidths holds the x offsets of the column boundaries.
 * @see ScrollableList
 */
public abstract class ScrollList extends ScrollableList
{

	/** alignment of each column; 0 centers the text in its column */
	private int alignments[];
	/** x offsets of the column boundaries, relative to the row start */
	private int columnWidths[];
	/** margin between columns */
	private int cellPadding;
	/** x of the row start */
	private int textX;
	private int columnCount;
	private SpriteSheet rowStyle;
	/** row height of this list, from its own style */
	private int lineHeight;

	public ScrollList( String xCaption, SpriteSheet xstyle, int[] xcolumnWidths, int[] xalignments )
	{
		super( null );

		rowStyle = xstyle;

		// Rows overlap by one pixel, so a row takes the style height minus one.
		lineHeight = rowStyle.height - 1;
		columnWidths = xcolumnWidths;
		// columnWidths holds boundaries, so n+1 entries describe n columns.
		columnCount = columnWidths.length - 1;
		alignments = xalignments;

		setPosition( 5, 35, 5 );
		cellPadding = 2;
		textX = posX + TextUtil.centerOffset( rowStyle.width, BaseScreen.screenWidth - posX - rightMargin );
		setCaption( xCaption );
		drawY = posY + titleHeight;
	}

	public final void setCaption( String xCaption )
	{
		if( xCaption != null ) {
			title = xCaption;
			layout();
		}
	}

	public final void layout()
	{
		if( title != null ) {
			titleX = TextUtil.centerOffset( BaseScreen.screenWidth, BaseScreen.titleFont.stringWidth( title ) );
			titleHeight = BaseScreen.titleFontHeight + 4;
		} else {
			titleHeight = 0;
		}
		drawY = posY + titleHeight;
		softKeyBarHeight = BaseScreen.softKeys.height + 1;
		textWidth = BaseScreen.screenWidth - posX - rightMargin;
		viewHeight = BaseScreen.screenHeight - posY - softKeyBarHeight - titleHeight;
		// One row height is held back; e.g. 100 px with 10 px rows gives 9 visible rows.
		visibleRows = ( viewHeight - lineHeight ) / lineHeight;
		GameLogic.mainCanvas.repaint();
	}

	/** Scrolls one row up (1) or down (6). */
	public final void handleKey( int action )
	{
		switch( action ) {
			case Canvas.UP:
				scrollOffset--;
				if( scrollOffset < 0 ) {
					scrollOffset = 0;
				}
				break;
			case Canvas.DOWN:
				scrollOffset++;
				// Keeps the last page full; with fewer elements than visible rows it stays at 0.
				if( scrollOffset + visibleRows > elements.size() ) {
					if( elements.size() > visibleRows ) {
						scrollOffset = elements.size() - visibleRows;
						break;
					}
					scrollOffset = 0;
				}
				break;
			default:
				break;
		}
		GameLogic.mainCanvas.repaint();
	}

	public final void paint( Graphics g )
	{
		Graphics target = null;
		if( backBuffer != null ) {
			target = g;
			g = backBuffer.getGraphics();
		}
		if( Painter.background != null ) {
			g.drawImage( Painter.background, 0, 0, Graphics.TOP | Graphics.LEFT );
		} else {
			g.setColor( 15579749 );
			g.fillRect( 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight );
		}
		int rowY = drawY;
		int rows = visibleRows < elements.size() ? visibleRows : elements.size();
		int boxHeight = rows * lineHeight + 6 + titleHeight;
		int boxWidth = BaseScreen.screenWidth - posX - rightMargin;
		g.setColor( 15579749 );
		g.fillRect( posX, posY - 3, boxWidth, boxHeight );
		g.setColor( 14564409 );
		g.drawRect( posX, posY - 3, boxWidth, boxHeight );
		if( title != null ) {
			BaseScreen.titleFont.drawString( g, titleX, posY, title );
		}
		GameFont.highlight = false;
		for( int row = 0; row < rows; row++ ) {
			rowStyle.paint( g, textX, rowY );
			String item = ( String )elements.elementAt( row + scrollOffset );
			int start = 0;
			for( int col = 0; col < columnCount; col++ ) {
				int x = columnWidths[ col ] + textX + cellPadding;
				int end;
				// A row with fewer '|' separators than columns gives the rest of the string for
				// the next cell, then empty cells.
				if( ( end = item.indexOf( '|', start ) ) == -1 ) {
					end = item.length();
				}
				String cell = start < end ? item.substring( start, end ) : "";
				switch( alignments[ col ] ) {
					case 0:
						// Centres the cell between its boundaries less padding on both sides; e.g.
						// boundaries 0 and 40, padding 2, gives 36 px of space.
						x = textX + columnWidths[ col ] + cellPadding + TextUtil.centerOffset( BaseScreen.textFont.stringWidth( cell ), columnWidths[ col + 1 ] - columnWidths[ col ] - ( cellPadding << 1 ) );
						break;
					default:
						break;
				}
				BaseScreen.textFont.drawString( g, x, rowY + TextUtil.centerOffset( lineHeight, BaseScreen.textFont.fontHeight() ), cell );
				start = end + 1;
			}
			rowY += lineHeight;
		}
		GameFont.highlight = false;
		if( elements.size() - visibleRows > 0 ) {
			// Maps scrollOffset onto the track less the 15 px thumb; e.g. 10 hidden rows, 115 px
			// box gives 10 px per row.
			thumbY = scrollOffset * ( boxHeight - 15 ) / ( elements.size() - visibleRows ) + posY - 3;
			g.setColor( 14513920 );
			g.fillRect( BaseScreen.screenWidth - 3, posY - 3, 3, boxHeight );
			g.setColor( 2189231 );
			g.fillRect( BaseScreen.screenWidth - 3, thumbY, 3, 15 );
		}
		if( leftCommand != null ) {
			BaseScreen.softKeys.setFrame( leftLabel );
			BaseScreen.softKeys.paint( g, BaseScreen.leftSoftKeyX, BaseScreen.softKeyY );
		}
		if( rightCommand != null ) {
			BaseScreen.softKeys.setFrame( rightLabel );
			BaseScreen.softKeys.paint( g, BaseScreen.rightSoftKeyX, BaseScreen.softKeyY );
		}
		if( target != null ) {
			target.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
	}
}
