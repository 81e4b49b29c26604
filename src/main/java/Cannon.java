/**
 * Holds a cannon's x, y position and color, set by its constructor.
 */
class Cannon
{
	int x;
	int y;
	int color;

	public Cannon(int x, int y, int color) {
		this.x = x;
		this.y = y;
		this.color = color;
	}
}
