/**
 * A ball in flight, held in 1/256-pixel fixed point, with whole pixels derived on each step. Each
 * step saves the previous pixels, adds the velocity and mirrors off the side walls, so a fixedX of
 * -300 becomes 300.
 */
class Projectile
{
	int x,y;
	int prevX,prevY;
	int color;
	// position and velocity in 1/256 pixel
	int fixedX,fixedY;
	int speedX,speedY;

	public Projectile(int x, int y, int angle, int speed, int color) {
		this.x = x;
		this.y = y;
		this.color = color;
		fixedX = x*256;
		fixedY = y*256;
		speedX = speed*BallGameCanvas.getAimCos(angle);
		speedY = -speed*BallGameCanvas.getAimSin(angle);
	}

	public void step() {
		prevX = x;
		prevY = y;
		int maxX = (BallGameCanvas.playWidth-BallGameCanvas.cellWidth)*256;
		fixedX += speedX;
		fixedY += speedY;
		// bounce off the side walls
		if (fixedX < 0) {
			fixedX = -fixedX;
			speedX = -speedX;
		} else if (fixedX > maxX) {
			fixedX = 2*maxX-fixedX;
			speedX = -speedX;
		}
		x = fixedX/256;
		y = fixedY/256;
	}
}
