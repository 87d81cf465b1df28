package unnamed;

public final class Mover {

	public boolean active = false;
	public int posX;
	public int posY;
	public byte speed;
	public byte direction;
	public byte frame;

	public final void reset(int x, int y, byte speed, byte direction) {

		posX = x;
		posY = y;
		this.direction = direction;
		this.speed = speed;
		active = true;
		frame = 0;

	}

	/**
	 * Direction 4 moves right, 3 moves left, others stay; frame cycles 0, 1, 2.
	 */
	public final void step() {

		if (direction == 4) {
			posX += speed;
		} else if (direction == 3) {
			posX -= speed;
		}

		frame++;

		if (frame > 2) {
			frame = 0;
		}

	}

}
