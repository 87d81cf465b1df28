package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Per-enemy state machine. Facing 3 means left and 4 means right. Positions are pixels over
 * 16-pixel tiles.
 */
public final class Enemy {

	public boolean dead;
	public boolean charging;
	public boolean waiting;
	public boolean hit;
	public boolean onGround;
	public GameCanvas game;
	public int x;
	public int y;
	public int range;
	public int walked;
	public int moveSpeed;
	public int sightRange;
	public byte fallSpeed;
	public byte type;
	public byte state;
	public byte facing;
	public byte timer;
	public byte frame;
	public byte effectFrame;
	public byte animLength;
	public Image sprite;
	public Enemy next = null;

	public Enemy(GameCanvas gm) {
		game = gm;
	}

	public final void init(byte _type, int _x, int _y, int _range, int _sightRange, byte _side) {

		type = _type;
		range = _range;
		sightRange = _sightRange;
		moveSpeed = 1;
		state = 1;
		dead = false;
		charging = false;
		waiting = true;
		hit = false;
		// Starting walked at range makes the first patrol tick start a wait and reset walked to 0.
		walked = range;
		facing = _side;
		frame = 0;
		fallSpeed = 0;
		onGround = true;
		timer = 0;

		switch (type) {
			case 1:
				sprite = GameCanvas.loadImage("lr");
				animLength = 16;
				break;
			case 2:
				sprite = GameCanvas.loadImage("lr");
				animLength = 16;
				break;
			case 3:
				sprite = GameCanvas.loadImage("rz");
				animLength = 17;
				break;
			case 4:
				sprite = GameCanvas.loadImage("rz2");
				animLength = 20;
				break;
			case 5:
				sprite = GameCanvas.loadImage("rz");
				animLength = 17;
				break;
			case 6:
				sprite = GameCanvas.loadImage("qiufan");
				animLength = 6;
				frame = 1;
				break;
			case 7:
				sprite = GameCanvas.loadImage("boss");
				animLength = 16;
				frame = 1;
				break;
		}

		x = _x;
		y = _y;

	}

	public final void update() {

		// Types 5 and up are put back to state 1 every tick, so they never stay in another state.
		if (type >= 5) {
			state = 1;
		}

		// While onGround is set, fallSpeed goes -1, -2, ... and y -= fallSpeed moves the enemy
		// down 1, 2, ... pixels a tick.
		if (onGround) {
			if (fallSpeed < 5) {
				fallSpeed--;
			}

			if (fallSpeed <= 0) {
				if (game.getTile(x >> 4, (y + 41) >> 4, 3) == 0) {
					y -= fallSpeed;
				} else {
					// This snaps the feet onto the tile top. For y=59, y+41=100 gives row 6, so y
					// = 96-36 = 60.
					y = (((y + 41) >> 4) << 4) - 36;
					onGround = false;
				}
			}
		}

		switch (state) {
			case 1:

				switch (type) {
					case 1:
						// Type 1 never walks; it turns around every 51 ticks.
						if (timer < 50) {
							timer++;
						} else {
							waiting = false;
							timer = 0;

							if (facing == 4) {
								facing = 3;
							} else {
								facing = 4;
							}
						}
						break;
					case 2:
					case 3:
					case 4:

						if (waiting) {

							if (timer < 10) {
								timer++;
							} else {
								waiting = false;
								timer = 0;

								if (facing == 4) {
									facing = 3;
								} else {
									facing = 4;
								}
							}
						} else {
							switch (facing) {
								case 3:
									if (walked + moveSpeed <= range) {
										x -= moveSpeed;

										if (x <= 0) {
											x = 0;
										}

										walked += moveSpeed;
									} else {
										waiting = true;
										walked = 0;
									}
									break;
								case 4:
									if (walked + moveSpeed <= range) {
										x += moveSpeed;

										// Keeps x within 0 and mapWidth*16-32. For mapWidth 20 the
										// limit is 288.
										if (x >= (game.mapWidth << 4) - 32) {
											x = (game.mapWidth << 4) - 32;
										}

										walked += moveSpeed;
									} else {
										waiting = true;
										walked = 0;
									}
									break;
							}
						}

						if (waiting) {
							frame = 0;
						} else {
							if (game.frameCounter % 3 == 0) {
								if (frame < 4) {
									frame++;
								} else {
									frame = 1;
								}
							}
						}
						break;
					default:
						break;
				}

				// Any idle enemy whose reach box holds the player winds up in state 7.
				if (canHit(sightRange)) {
					state = 7;
					timer = 0;
				}

				break;
			case 2:

				switch (type) {
					case 1:
					case 2:
					case 4:

						if (facing == 4) {

							// A -1 tile just ahead ends the chase in state 5.
							if (game.getTile((x + 20) >> 4, (y + 5) >> 4, 3) == -1) {
								state = 5;
								timer = 0;
							} else {
								// Moving right needs empty tiles at both the top and y+17; moving
								// left has no such check.
								if (game.getTile((x + 15) >> 4, y >> 4, 3) == 0 && game.getTile((x + 15) >> 4, (y + 17) >> 4, 3) == 0) {
									x += moveSpeed;

									if (x >= (game.mapWidth << 4) - 32) {
										x = (game.mapWidth << 4) - 32;
									}
								}
							}
						} else {
							if (game.getTile((x - 3) >> 4, (y + 5) >> 4, 3) == -1) {
								state = 5;
								timer = 0;
							} else {
								x -= moveSpeed;

								if (x <= 0) {
									x = 0;
								}
							}
						}

						if (game.frameCounter % 3 == 0) {
							if (frame < 12) {
								frame++;
							} else {
								frame = 9;
							}
						}
						break;
					case 3:

						if (facing == 4) {
							if (overlaps(x + 10, y, 20, 40)) {
								state = 3;
								frame = 13;
							} else {
								// Type 3 chases only while the player is not hanging and is low
								// enough. Otherwise it waits in state 9.
								if (!game.hanging && (game.playerY + 20) >= y) {
									if ((game.playerX - x) > 0) {
										facing = 4;
										x += moveSpeed;

										if (x >= (game.mapWidth << 4) - 32) {
											x = (game.mapWidth << 4) - 32;
										}
									} else if ((game.playerX - x) < 0) {
										facing = 3;
									}
								} else {
									state = 9;
									frame = 0;
								}
							}
						} else {
							if (overlaps(x - 10, y, 20, 40)) {
								state = 3;
								frame = 13;
							} else {
								if (!game.hanging && (game.playerY + 20) >= y) {
									if ((game.playerX - x) > 0) {
										facing = 4;
									} else if ((game.playerX - x) < 0) {
										facing = 3;
										x -= moveSpeed;

										if (x <= 0) {
											x = 0;
										}
									}
								} else {
									state = 9;
									frame = 0;
								}
							}
						}

						if (charging) {
							if (game.frameCounter % 3 == 0) {
								if (frame < 12) {
									frame++;
								} else {
									frame = 9;
								}
							}
						}
						break;
					default:
						break;
				}
				break;
			case 3:

				if (game.frameCounter % 3 == 0) {
					if (frame < 16) {
						frame++;

						// Frame 14 is passed once per swing, so each swing deals 13 damage at most
						// once.
						if (frame == 14) {
							if (facing == 4) {
								if (overlaps(x + 10, y, 20, 40)) {
									game.healthBar -= 13;
								}
							} else {
								if (overlaps(x - 10, y, 20, 40)) {
									game.healthBar -= 13;
								}
							}
						}
					} else {
						frame = 13;
						state = 8;
						timer = 0;
					}
				}
				break;
			case 4:

				if (game.frameCounter % 5 == 0) {
					if (frame < 8) {
						frame++;
					} else {
						dead = true;
					}
				}
				break;
			case 5:
				// The timer stops at 10, so once it gets there setState(7) is called on every
				// update.
				if (game.frameCounter % 2 == 0) {
					if (timer < 10) {
						timer++;
					}
				}

				switch (timer) {
					case 1:
					case 2:
					case 3:
						frame = 0;
						break;
					case 4:
					case 5:
						frame = (byte) (animLength - 3);
						break;
					case 6:
					case 7:
						frame = (byte) (animLength - 2);
						break;
					case 8:
					case 9:
						frame = (byte) (animLength - 1);
						break;
					case 10:
						frame = (byte) (animLength - 1);
						game.setState((byte) 7);
						break;
				}
				break;
			case 6:
				if (!onGround) {
					onGround = true;
				}

				state = 2;
				break;
			case 7:

				// There is a six-tick wind-up, timer 0 to 5, before the charge at speed 5.
				if (timer < 5) {
					timer++;
				} else {

					switch (type) {
						case 1:
							
							state = 2;
							frame = 13;
							chooseDirection();
							moveSpeed = 5;
							break;
						case 2:

							state = 2;
							frame = 13;
							chooseDirection();
							moveSpeed = 5;
							break;
						case 3:
							state = 2;
							charging = true;
							moveSpeed = 5;
							frame = 13;
							break;
						case 4:
							state = 2;
							frame = 13;
							chooseDirection();
							moveSpeed = 5;
							break;
					}
				}

				break;
			case 8:

				if (timer < 5) {
					timer++;
				} else {
					state = 2;
				}
				break;
			case 9:

				// While waiting, the enemy turns every 50 counter ticks and resumes the chase once
				// it faces the player.
				if (game.frameCounter % 50 == 0) {
					if (facing == 3) {
						facing = 4;
					} else {
						facing = 3;
					}
				}

				if (!game.hanging) {
					if ((game.playerX - x) > 0 && facing == 4) {
						state = 2;
						frame = 9;
					} else if ((game.playerX - x) < 0 && facing == 3) {
						state = 2;
						frame = 9;
					}
				}
				break;
			default:
				break;
		}
	}

	private boolean canHit(int reach) {

		// The enemy never starts an attack while game.stealthed is set. The reach box extends reach
		// pixels on the facing side and is 40 high.
		if (game.stealthed) {
			return false;
		} else {
			if (facing == 3) {
				if (overlaps(x - reach, y, reach, 40)) {
					if (game.dodgeRequested) {
						return true;
					} else {
						return true;
					}
				} else {
					return false;
				}
			} else if (facing == 4) {
				if (overlaps(x, y, reach, 40)) {
					if (game.dodgeRequested) {
						return true;
					} else {
						return true;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	public final void draw(Graphics g) {
		if (facing == 3) {
			// Left-facing sprites are drawn 20 pixels further left through drawFrameMirrored.
			game.drawFrameMirrored(g, sprite, animLength, 1, frame, x - game.cameraX + game.cameraOffsetX - 20, y - game.cameraY + game.cameraOffsetY);
		} else if (facing == 4) {
			GameCanvas.drawFrame(g, sprite, animLength, 1, frame, x - game.cameraX + game.cameraOffsetX, y - game.cameraY + game.cameraOffsetY);
		}

		if (state == 4 && !hit) {
			if (effectFrame < 3) {
				// Each draw in state 4 shows the next of three effect images, then no more. Anchor
				// 20 is TOP|LEFT.
				g.drawImage(game.effectImages[effectFrame], (x - game.cameraX + game.cameraOffsetX) - 60, y - game.cameraY + game.cameraOffsetY, 20);
				effectFrame++;
			}
		} else {
			effectFrame = 0;
		}
	}

	// Turns toward the nearer alarm post (a -1 cell), or flips if both are equally far.
	private void chooseDirection() {

		int left = 0;
		int right = 0;
		boolean postLeft = true;
		boolean postRight = true;

		while (((x + 20) >> 4) + right < game.collisions[0].length) {
			if (game.getTile(((x + 20) >> 4) + right, (y + 5) >> 4, 3) == -1) {
				postRight = true;
				break;
			} else {
				postRight = false;
				right++;
			}
		}

		// A scan that cannot start at the left map edge leaves postLeft true with left at 0.
		while (((x - 3) >> 4) - left > 0) {
			if (game.getTile(((x - 3) >> 4) - left, (y + 5) >> 4, 3) == -1) {
				postLeft = true;
				break;
			} else {
				postLeft = false;
				left++;
			}
		}

		// If no -1 is found on one side, the enemy faces the other way. If neither side has one,
		// facing ends at 3.
		if (!postLeft) {
			facing = 4;
		}

		if (!postRight) {
			facing = 3;
		}

		// When both sides have a -1, the smaller count wins. With left 5 and right 2 the enemy
		// faces 4.
		if (postLeft && postRight) {

			if (left > right) {
				facing = 4;
			} else if (left < right) {
				facing = 3;
			} else if (left == right) {
				if (facing == 3) {
					facing = 4;
				} else {
					facing = 3;
				}
			}
		}
	}

	private boolean overlaps(int rectX, int rectY, int rectWidth, int rectHeight) {
		switch (game.facing) {
			case 3:
				// Only the player's two horizontal and two vertical edges are tested, and each
				// must lie strictly inside the rectangle.
				if ((game.playerX > rectX && game.playerX < (rectX + rectWidth)) || ((game.playerX + 21) > rectX && (game.playerX + 21) < (rectX + rectWidth))) {
					if ((game.playerY > rectY && game.playerY < (rectY + rectHeight)) || ((game.playerY + 31) > rectY && (game.playerY + 31) < (rectY + rectHeight))) {
						return true;
					}
				}
				break;
			case 4:
				if (((game.playerX + 8) > rectX && (game.playerX + 8) < (rectX + rectWidth)) || ((game.playerX + 21) > rectX && (game.playerX + 21) < (rectX + rectWidth))) {
					if ((game.playerY > rectY && game.playerY < (rectY + rectHeight)) || ((game.playerY + 31) > rectY && (game.playerY + 31) < (rectY + rectHeight))) {
						return true;
					}
				}
				break;
		}

		return false;
	}
	
}
