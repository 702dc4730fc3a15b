/*
 * Pairs a unit's stats, items and position with a sheet of equal-sized frames; drawFrame copies
 * one frame to the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements UiConstants {
	Image image;
	int width;
	int height;
	String name;
	int level;
	int exp;
	int hp;
	int maxHp;
	int attack;
	int defence;
	int[] textIds;
	int[] skillLevels;
	PoolNode items;
	int x;
	int y;
	int frame;

	Sprite( Image image, int width, int height ) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	final int frameWidth( int frame ) {
		return width;
	}

	final int frameHeight( int frame ) {
		return height;
	}

	// frames lie in rows across the image; transform 0 none, 1 flip vertical, 2 flip horizontal, 3 both
	final void drawFrame( Graphics g, int frame, int x, int y, int transform ) {
		int columns = image.getWidth( ) / width;
		// A 96-wide image with width 24 has 4 columns, so frame 5 is cut from x 24, one height
		// down.
		g.drawRegion( image, frame % columns * width, frame / columns * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT );
	}
}
