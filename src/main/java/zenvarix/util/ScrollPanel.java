package zenvarix.util;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that fits the width of the viewport it is scrolled in, and scrolls only up and down.
 */
public class ScrollPanel extends JPanel implements Scrollable{

	public Dimension getPreferredScrollableViewportSize(){
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ){
		return 20;
	}

	public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ){
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public boolean getScrollableTracksViewportWidth(){
		return true;
	}

	public boolean getScrollableTracksViewportHeight(){
		return false;
	}

}
