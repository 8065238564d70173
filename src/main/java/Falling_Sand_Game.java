/*
 * A Processing sketch that runs a falling-sand simulation in which the window's pixel array is the
 * world and each pixel's color is its material. Every frame, draw adds grains from four spigots
 * along the top, paints the pen stroke and draws the active explosion particles. It then loads the
 * pixels and runs update, which sweeps the rows and hands each non-empty, non-wall pixel to pset.
 * pset applies that material's rules through neighbour-lookup helpers and changes pixels in place
 * before updatePixels shows the result. Particles come from a fixed pool and paint fire onto the
 * screen, which becomes material in the next sweep. initVar must run before any of this, because
 * all material colors are zero until it does.
 */
import processing.core.PApplet;
import processing.core.PFont;

public class Falling_Sand_Game extends PApplet {

	//	Class to create Particles.
	class Particle {
	    /**
	     * Claims this pool slot for a burst at pixel index pos, choosing size and velocity by
	     * type.
	     */
	    public void initiate(int pos, int type) {
	        this.type = type;
	        // pos is a row-major pixel index; with width 520, pos 1045 gives x 5, y 2.
	        xpos = pos % width;
	        ypos = pos / width;
	        active = true;
	
	        switch (type) {
	        case 0: // explosion
	            strokecolor = FIRE_COLOR;
	            fillcolor = FIRE_COLOR;
	            // Speed is 5 to 15 in a random direction, so explosion fragments scatter outward.
	            float velocity = 5 + random(0, 10);
	            float angle = random(0, TWO_PI);
	            xvel = velocity * cos(angle);
	            yvel = velocity * sin(angle);
	            psize = (int) (1 + random(1, 8));
	            break;
	        case 1: // napalm
	            strokecolor = FIRE_COLOR;
	            fillcolor = FIRE_COLOR;
	            // pixels[pos] is passed as the color, so the size scales with the shorter of the
	            // horizontal and vertical runs of the material at pos.
	            psize = (int) (min(compoundHor(pos, pixels[pos]),
						compoundVer(pos, pixels[pos])) *
						random(4, 8));
	            xvel = 0;
	            yvel = 0;
	            break;
	        case 2:
	            strokecolor = FIRE_COLOR;
	            fillcolor = FIRE_COLOR;
	            psize = (int) (min(compoundHor(pos, pixels[pos]),
						compoundVer(pos, pixels[pos])) *
						random(4, 16));
	            xvel = 0;
	            yvel = 0;
	            // The larger napalm variant is stored as type 1, so it is drawn and shrunk like
	            // ordinary napalm.
	            this.type = 1;
	            break;
	        case 3: //c4
	            strokecolor = FIRE_COLOR;
	            fillcolor = FIRE_COLOR;
	            int c4 = floodSearch(pos, C4_COLOR);
	            // floodSearch returns at most 128. A blob of 100 gives a size of 8 to 16, while a
	            // blob of 20 gives 20 to 60.
	            if (c4 > 64) {
	                psize = (int) (c4 / random(6, 12));
	            } else {
	                psize = (int) (c4 * random(1, 3));
	            }
	            xvel = 0;
	            yvel = 0;
	            break;
	        }
	    }
	
	    /**
	     * Moves the particle, draws it in fire color and shrinks it. The slot is freed once the
	     * integer size reaches 0.
	     */
	    public void drawParticle() {
	        if (active) {
	            xpos += xvel;
	            ypos += yvel;
	
	            stroke(strokecolor);
	            fill(fillcolor);
	
	            count++;
	            switch (type) {
	            case 0: //explosion
	                strokeWeight(psize);
	                // Drawing from the previous position to the new one leaves a streak as long as
	                // the velocity.
	                line(xpos - xvel, ypos - yvel, xpos, ypos);
	                if (count % 15 == 0) {
	                    // Downward pull grows over time: at count 30 it adds 4.9 × 2 = 9.8.
	                    yvel += 1.4f * 3.5f * (count / 15);
	                }
	                if (count % 5 == 0) {
	                    // The compound division truncates back to int, so 7 becomes 4.
	                    psize /= 1.5f;
	                }
	                break;
	            case 1: // napalm
	                strokeWeight(1);
	                ellipseMode(CENTER);
	                ellipse(xpos, ypos, psize, psize);
	                if (count % 5 == 0) {
	                    // Halving every fifth frame takes a size of 40 down to 0 after six
	                    // halvings.
	                    psize /= 2;
	                }
	                break;
	            case 3: //c4
	                strokeWeight(1);
	                ellipseMode(CENTER);
	                ellipse(xpos, ypos, psize, psize);
	                if (count % 3 == 0) {
	                    psize /= 3;
	                }
	                break;
	            }
	            // Only an integer size of exactly 0 deactivates the particle, and the repeated
	            // divisions always get there.
	            if (psize == 0) {
	                active = false;
	            }
	        }
	        // Resets the weight so that later drawing in the frame is not thickened.
	        strokeWeight(1);
	    }
	
	    int type,xpos,ypos,strokecolor,fillcolor,psize,count;
	    boolean active;
	    float xvel,yvel;
	}
	
	int twidth = 520;
	int theight = 460;
	/**
	 * Makes draw run initVar and the first menu draw on its first frame only.
	 */
	boolean first = true;
	/**
	 * Counter shared by floodSearch and compoundFull.
	 */
	int searchcount = 0;
	int apixels[];
	/**
	 * Mouse state from the previous frame, used by drawmenu to act on a press only once.
	 */
	boolean pmousePressed = false;
	/**
	 * Fixed pool of burst particles; free slots are found by their active flag.
	 */
	Particle particles[];
	
	public void setup() {
		size(twidth, theight);
		loop();
		noSmooth();
		frameRate(100);
		// Leaves an 80-pixel strip at the bottom for the menu. The rules treat the space below
		// HEIGHT as outside the world.
		HEIGHT = height - 80;
		while (width != twidth || height != theight) {
		}
	}
	
	// HEIGHT is the height of the area used for drawing (basically everything
	// above the menu)
	int HEIGHT;
	
	public void draw() {
		if (first) {
			initVar();
			fill(BLANK);
			rect(0, 0, width, height);
			PFont font = loadFont("RotisSanSer-Bold.vlw.gz");
			textFont(font, 16);
			drawmenu();
			first = false;
		}
	
		// The wall columns at the left and right edges are never processed by update, so they hold
		// material inside the window.
		stroke(WALL_COLOR);strokeWeight(1);
		rect(0, 0, 1, height);
		rect(width-1,0,width-1,height);
		// The stream is 5 columns per menu step, so a setting of 2 gives 10 columns, and 0 turns
		// the spigot off.
		spigot(SAND_COLOR, 5 * menu_values[1][menu_count[1]], 25, 10, width, 1);
		spigot(WATER_COLOR, 5 * menu_values[2][menu_count[2]], 25, 10, width, 2);
		spigot(SALT_COLOR, 5 * menu_values[3][menu_count[3]], 25, 10, width, 3);
		spigot(OIL_COLOR, 5 * menu_values[4][menu_count[4]], 25, 10, width, 4);
	
		// Paints only above the menu. The pen color is the selected material, and the stroke is
		// twice the pen-size value.
		if (mousePressed && mouseY < HEIGHT) {
			stroke(resource_color[pen_type]);
			fill(resource_color[pen_type]);
			strokeWeight(2 * menu_values[0][menu_count[0]]);
			line(pmouseX, pmouseY, mouseX, mouseY);
			strokeWeight(1);
		}
	
		// Particles draw before loadPixels, so their fire pixels take part in this frame's sweep.
		for (int i = 0; i < particles.length; i++) {
			particles[i].drawParticle();
		}
	
		if (overRect(0, HEIGHT, width, (height - HEIGHT), mouseX, mouseY)) {
			drawmenu();
		}
	
		// update mutates pixels directly, so it must sit between loadPixels and updatePixels.
		loadPixels();
		update();
		for (int i = 0; i < pixels.length; i++) {
			apixels[i] = pixels[i];
		}
		updatePixels();
	
		pmousePressed = mousePressed;
	}
	
	public void drawmenu() {
		int range = 0;
		fill(60, 60, 60);
		stroke(60, 120, 200);
		rect(0, HEIGHT, width, height - HEIGHT);

		for (int i = 0; i < resource_text.length; i++) {
			fill(resource_color[i]);
			textSize(16);
			// Item i goes in column i/5 and row i%5; item 7 is drawn at x 80 on the third row.
			text(resource_text[i], range / 5 * 80, HEIGHT + (range % 5) *
					16 + 16);
			range++;
		}

		// With 17 resources, range ends at 17, so the settings start at 17/5*80+80 = 320.
		int menu_x = range / 5 * 80 + 80;
		range = 0;
		for (int i = 0; i < menu_text.length; i++) {
			fill(0xffffff80);
			textSize(16);
			text(menu_text[i] + menu_values[i][menu_count[i]], menu_x + range / 5
					* 90, HEIGHT + (range % 5) * 16 + 16);
			range++;
		}

		if (overRect(0, HEIGHT, (resource_text.length / 5 + 1) * 80, 80, mouseX, mouseY))
		{
			// This inverts the layout. A mouse at x 170, 40 pixels into the menu, gives 2*5+2 =
			// 12, which is NAPALM.
			int pos = (mouseX / 80 * 5) + (mouseY - HEIGHT) / 16;
			// Empty cells in the last column map past the end of the list and are ignored.
			if (pos < resource_text.length) {
				fill(BLANK);
				noStroke();
				rect((pos / 5 * 80), HEIGHT + ((pos % 5) * 16), 80, 16);

				if (mousePressed) {
					pen_type = pos;
				}

				fill(255);
				textSize(16);
				text(resource_text[pos], pos / 5 * 80, HEIGHT + (pos % 5) * 16 + 16);
			}
		} else if (mousePressed && !pmousePressed) {
			int pos = (mouseX - menu_x) / 90 * 5 + (mouseY - HEIGHT) / 16;

			if (overRect(menu_x, HEIGHT, (menu_count.length / 5 + 1) * 90, 80, mouseX,
					mouseY) && pos < menu_count.length) {
				// Cycles through the allowed values and wraps, so pen size index 6 goes back to 0.
				menu_count[pos] = (menu_count[pos] + 1) % menu_values[pos].length;
			}
		}

		noFill();
		stroke(255);
		rect((pen_type / 5 * 80), HEIGHT + ((pen_type % 5) * 16), 80, 16);
		fill(resource_color[pen_type]);
		textSize(16);
		text(resource_text[pen_type], pen_type / 5 * 80, HEIGHT + (pen_type % 5) * 16 + 16);
	}
	
	/**
	 * Sprinkles color p into a band l rows high and t columns wide, filling each cell with a 10%
	 * chance. The band is placed in slot index across width w with spacing sp.
	 */
	public void spigot(int p, int t, int sp, int l, int w, int index) {
		noStroke();
		fill(p);
		for (int i = 0; i < l; i++) {
			for (int j = 0; j < t; j++) {
				if (random(0, 1.0f) < .1f) {
					// With w 520 and sp 25, the slot pitch is (520-100)/5+25 = 109, so slot 1
					// starts at x 84 and slot 4 at x 411.
					rect((((w - sp * 4) / 5 + sp) * index) + j - sp, i, 1, 1);
				}
			}
		}
	}
	
	public void update() {
		// Rows are swept bottom to top, so a grain that falls lands in a row already handled and
		// is not moved twice in one frame.
		for (int y = HEIGHT; y >= 0; y--) {
			// Alternating the scan direction on each row keeps sideways movement from drifting one
			// way.
			if ((y & 1) == 1) {
				// Skips the edge columns, so the p-1 and p+1 lookups stay within the row.
				for (int x = 1; x < width - 1; x++) {
					if (pixels[y * width + x] != BLANK
							&& pixels[y * width + x] != WALL_COLOR) {
						pset(y * width + x);
					}
				}
			} else {
				for (int x = width - 2; x > 1; x--) {
					if (pixels[y * width + x] != BLANK
							&& pixels[y * width + x] != WALL_COLOR) {
						pset(y * width + x);
					}
				}
			}
		}
	}
	
	/**
	 * Applies one step of the rules for the material at pos. Each rule is tried in order, and the
	 * first one that acts ends the step by returning.
	 */
	public void pset(int pos) {
		int temp = 0, temp2 = 0;
		// case labels are the values the *_COLOR fields get in initVar
		switch (pixels[pos]) {
		case -14671617: // WATER_COLOR
			// Water turns touching salt into salt water, sinks beneath oil, and otherwise falls.
			if (combineRule(pos, SALT_COLOR, SALT_WATER_COLOR, .25f))
				return;
			if (densityRule(pos, OIL_COLOR, .25f))
				return;
			if (fallingRule(pos, true))
				return;
			break;
		case -14627808: // PLANT_COLOR
			// Plant converts a neighbouring water cell into plant.
			if (growRule(pos, WATER_COLOR, .5f))
				return;
			break;
		case -13339130: // NITRO_COLOR
			// Near fire, nitro explodes 30% of the time, and otherwise it ignites 20% of the time.
			if (random(0, 1) < .3f && touching(pos, FIRE_COLOR) > -1) {
				explosion(pos);
				break;
			} else if (random(0, 1) < .2f && touching(pos, FIRE_COLOR) > -1) {
				pixels[pos] = FIRE_COLOR;
			}
			if (densityRule(pos, OIL_COLOR, .25f))
				return;
			if (densityRule(pos, WATER_COLOR, .25f))
				return;
			if (fallingRule(pos, true))
				return;
			break;
		case -12906480: // WELL_COLOR
			doSpigot(pos, OIL_COLOR, .1f);
			break;
		case -12549889: // SALT_WATER_COLOR
			if (fallingRule(pos, true))
				return;
			if (densityRule(pos, WATER_COLOR, .5f))
				return;
			break;
		case -9395969: // SPOUT_COLOR
			doSpigot(pos, WATER_COLOR, .05f);
			break;
		case -8372160: // OIL_COLOR
			if (random(0, 1) < .3f && touchingDirect(pos, FIRE_COLOR) != -1) {
				doOilFire(pos);
				break;
			}
			if (fallingRule(pos, true))
				return;
			break;
		case -7626078: // CONC_COLOR
			if (densityRule(pos, WATER_COLOR, .35f))
				return;
			if (fallingRule3(pos, true))
				return;
			// Concrete hardens into wall with a 10% chance when it rests on or beside wall, and
			// very rarely on its own.
			if ((belowD(pos, WALL_COLOR) > -1 || adjacent(pos, WALL_COLOR) > -1)
					&& random(0, 1) < .1f) {
				pixels[pos] = WALL_COLOR;
			}
			if (random(0, 1) < .001f) {
				pixels[pos] = WALL_COLOR;
			}
			break;
		case -6453650: // GUNP_COLOR
			if (random(0, 1) < .95f && touchingDirect(pos, FIRE_COLOR) > -1) {
				doGunpowder(pos);
				break;
			}
			if (fallingRule(pos, true))
				return;
			break;
		case -1531362: // NAPA_COLOR
			if (random(0, 1) < .25f && touchingDirect(pos, FIRE_COLOR) > -1) {
				doNapalm(pos);
			}
			if (fallingRule(pos, true))
				return;
			break;
		case -1127296: // SAND_COLOR
			if (fallingRule(pos, true))
				return;
			if (densityRule(pos, WATER_COLOR, .25f))
				return;
			break;
		case -1122867: // CERA2_COLOR
			// Melted wax drips while there is space below, then sets back into solid wax.
			if ((temp = belowD(pos, BLANK)) != -1) {
				change(pos, temp);
				break;
			}
			pixels[pos] = CERA_COLOR;
			break;
		case -701681: // TORCH_COLOR
			doSpigot2(pos, FIRE_COLOR, .25f);
			break;
		case -331108: // C4_COLOR
			if (random(0, 1) < .6f && touchingDirect(pos, FIRE_COLOR) > -1) {
				doC4(pos);
			}
			break;
		case -49088: // FIRE_COLOR
			// Each branch rolls its own chance only after the earlier ones fail. Fire spreads to
			// plant, melts wax and drops a drip beneath the lower cell, or dies out when no plant
			// or wax is near. Water quenches it, blanking both cells; otherwise it may rise into
			// empty space above.
			if (random(0, 1) < .2f && (temp = touching(pos, PLANT_COLOR)) != -1) {
				pixels[temp] = FIRE_COLOR;
				break;
			} else if (random(0, 1) < .01f && (temp = touchingDirect(pos, CERA_COLOR)) != -1) {
				pixels[pos] = FIRE_COLOR;
				pixels[temp] = FIRE_COLOR;
				if ((temp2 = below(max(pos, temp), BLANK)) != -1) {
					pixels[temp2] = CERA2_COLOR;
				}
				break;
			} else if (random(0, 1) < .4f && touching(pos, PLANT_COLOR) == -1
					&& touchingDirect(pos, CERA_COLOR) == -1) {
				pixels[pos] = BLANK;
				break;
			} else if (random(0, 1) < .8f && (temp = touching(pos, WATER_COLOR)) != -1) {
				pixels[temp] = BLANK;
				pixels[pos] = BLANK;
				break;
			} else if (random(0, 1) < .5f && (temp = above(pos, BLANK)) > -1) {
				pixels[temp] = FIRE_COLOR;
			}
			break;
		case -1286: // FLASH_COLOR
			if (random(0, 1) < .3f)
				pixels[pos] = BLANK;
			break;
		case -1: // SALT_COLOR
			if (fallingRule(pos, true))
				return;
			break;
		}
	}
	
	/**
	 * With chance l, p sinks by trading places with a cell of color n below it, straight or
	 * diagonal.
	 */
	public boolean densityRule(int p, int n, float l) {
		int temp = 0;
		if (random(0, 1) < l && (temp = belowD(p, n)) != -1) {
			pixels[temp] = pixels[p];
			pixels[p] = n;
			return true;
		}
		return false;
	}
	
	/**
	 * Two materials merge: p becomes blank and the c1 cell it touches becomes c2.
	 */
	public boolean combineRule(int p, int c1, int c2, float l) {
		int temp = 0;
		if (random(0, 1) < l) {
			if ((temp = below(p, c1)) != -1 || (temp = adjacent(p, c1)) != -1
					|| (temp = above(p, c1)) != -1) {
				pixels[p] = BLANK;
				pixels[temp] = c2;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies p's color onto a touching cell of color c while p itself stays.
	 */
	public boolean growRule(int p, int c, float l) {
		int temp = 0;
		if (random(0, 1) < l) {
			if ((temp = belowD(p, c)) != -1 || (temp = adjacent(p, c)) != -1
					|| (temp = aboveD(p, c)) != -1) {
				pixels[temp] = pixels[p];
				return true;
			}
		}
		return false;
	}
	
	public boolean fallingRule(int p, boolean c) {
		int temp = 0;
		// A blank cell below is preferred; a sideways move lets piles and liquids spread.
		if (random(0, 1) < .95f && ((temp = belowD(p, BLANK)) != -1 || (temp = adjacent(p, BLANK)) != -1)) {
			change(p, temp);
			return true;
		}
		return false;
	}
	
	public boolean fallingRule2(int p, boolean c) {
		int temp = 0;
		if (random(0, 1) < .05f)
			return true;
		if ((temp = belowD(p, BLANK)) != -1 || (temp = adjacent(p, BLANK)) != -1) {
			change(p, temp);
			return true;
		}
		return false;
	}
	
	public boolean fallingRule3(int p, boolean c) {
		int temp = 0;
		if (random(0, 1) < .95f && ((temp = belowD(p, BLANK)) != -1 || (temp = adjacent(p, BLANK)) != -1)) {
			change(p, temp);
			return true;
		} else if (random(0, 1) < .95f && belowD(p, CONC_COLOR) != -1) {
			return true;
		}
		return false;
	}
	
	public void explosion(int p) {
		int index;
		// Looks for the first free slot. When the pool is full the whole explosion is skipped,
		// including its fire.
		for (index = 0; index < particles.length && particles[index].active; index++) {
		}
		if (index == particles.length)
			return;
		doOilFire(p);
		particles[index].initiate(p, 0);
	}
	
	public void doNapalm(int p) {
		int index;
		for (index = 0; index < particles.length && particles[index].active; index++) {
		}
		if (index == particles.length)
			return;
		particles[index].initiate(p, 1);
	}
	
	public void doC4(int p) {
		int index;
		for (index = 0; index < particles.length && particles[index].active; index++) {
		}
		// Unlike explosion, a full pool still produces a fire burst.
		if (index == particles.length) {
			doOilFire(p);
			return;
		}
	
		particles[index].initiate(p, 3);
	}
	
	/**
	 * 40% of the time the pixel bursts into fire with some gunpowder spared. Otherwise gunpowder
	 * is copied into its four neighbours.
	 */
	public void doGunpowder(int p) {
		boolean explode = false;
		if (random(0, 1) < .4f)
			explode = true;
	
		// Only the upward neighbour is guarded against going off the top.
		if (p - width > -1) {
			if (explode)
				doOilFire2(p - width, GUNP_COLOR);
			else
				pixels[p - width] = GUNP_COLOR;
		}
		if (explode) {
			doOilFire2(p + width, GUNP_COLOR);
			doOilFire2(p + 1, GUNP_COLOR);
			doOilFire2(p - 1, GUNP_COLOR);
		} else {
			pixels[p + width] = GUNP_COLOR;
			pixels[p + 1] = GUNP_COLOR;
			pixels[p - 1] = GUNP_COLOR;
		}
	}
	
	/**
	 * Sets p and its four direct neighbours to fire.
	 */
	public void doOilFire(int p) {
		if (p - width > -1)
			pixels[p - width] = FIRE_COLOR;
	
		pixels[p + width] = FIRE_COLOR;
		pixels[p + 1] = FIRE_COLOR;
		pixels[p - 1] = FIRE_COLOR;
		pixels[p] = FIRE_COLOR;
	}
	
	public void doOilFire2(int p, int c) {
		// Neighbours that are already c only ignite half the time, so part of a gunpowder mass
		// survives each burst.
		if (p - width > -1 && (pixels[p - width] != c || random(0, 1) < .5f))
			pixels[p - width] = FIRE_COLOR;
	
		if (pixels[p + width] != c || random(0, 1) < .5f)
			pixels[p + width] = FIRE_COLOR;
		if (pixels[p + 1] != c || random(0, 1) < .5f)
			pixels[p + 1] = FIRE_COLOR;
		if (pixels[p - 1] != c || random(0, 1) < .5f)
			pixels[p - 1] = FIRE_COLOR;
		pixels[p] = FIRE_COLOR;
	}
	
	/**
	 * Fills only blank neighbours, so sources never overwrite material.
	 */
	public void doSpigot(int p, int c, float n) {
		if (random(0, 1) < n) {
			if (p - width > -1 && pixels[p - width] == BLANK)
				pixels[p - width] = c;
	
			if (pixels[p + width] == BLANK)
				pixels[p + width] = c;
			if (pixels[p + 1] == BLANK)
				pixels[p + 1] = c;
			if (pixels[p - 1] == BLANK)
				pixels[p - 1] = c;
		}
	}
	
	/**
	 * Unlike doSpigot, this overwrites neighbours whatever they hold.
	 */
	public void doSpigot2(int p, int c, float n) {
		if (random(0, 1) < n) {
			if (p - width > -1)
				pixels[p - width] = c;
			pixels[p + width] = c;
			pixels[p + 1] = c;
			pixels[p - 1] = c;
		}
	}
	
	/**
	 * Checks the four direct neighbours in the order sides, below, above, and returns the first
	 * match or -1.
	 */
	public int touchingDirect(int p, int c) {
		int temp = 0;
	
		if ((temp = adjacent(p, c)) != -1 || (temp = below(p, c)) != -1 || (temp = above(p, c))
				!= -1) {
			return temp;
		}
		return -1;
	}
	
	/**
	 * Like touchingDirect but also counts the diagonal cells above and below.
	 */
	public int touching(int p, int c) {
		int temp = 0;
	
		if ((temp = adjacent(p, c)) != -1 || (temp = belowD(p, c)) != -1
				|| (temp = aboveD(p, c)) != -1) {
			return temp;
		}
		return -1;
	}
	
	public int adjacent(int p, int c) {
		if (pixels[p - 1] == c && pixels[p + 1] == c) {
			// When both sides match, one is picked at random so there is no left or right bias.
			return random(0, 1.0f) < .5f ? p - 1 : p + 1;
		} else if (pixels[p - 1] == c) {
			return p - 1;
		} else if (pixels[p + 1] == c) {
			return p + 1;
		}
	
		return -1;
	}
	
	public int above(int p, int c) {
		int temp = 0;
	
		if (p - width < 0) {
			// On the top row, a BLANK query returns the negative index p - width. Callers testing
			// > -1 therefore find nothing there.
			return c == BLANK ? p - width : -1;
		}
	
		if (pixels[temp = p - width] == c) {
			return temp;
		}
		return -1;
	}
	
	public int below(int p, int c) {
		int temp = 0;
	
		// Below the drawing area counts as blank. change then blanks the grain, so material
		// falling out of the world vanishes.
		if (p + width > HEIGHT * width && c == BLANK)
			return p + width;
	
		if (pixels[temp = p + width] == c) {
			return temp;
		}
	
		return -1;
	}
	
	public int aboveD(int p, int c) {
		int temp = 0;
	
		if (p - width - 1 < 0) {
			return c == BLANK ? p - width : -1;
		}
		if (pixels[temp = p - width] == c || pixels[temp = p - width - 1] == c
				|| pixels[temp = p - width + 1] == c) {
			return temp;
		}
		return -1;
	}
	
	public int belowD(int p, int c) {
		int temp = 0;
	
		if (p + width > HEIGHT * width && c == BLANK) {
			return p + width;
		}
	
		// Because || stops at the first match, temp holds the matching index; straight down is
		// preferred, then left, then right.
		if (pixels[temp = p + width] == c || pixels[temp = p + width - 1] == c
				|| pixels[temp = p + width + 1] == c) {
			return temp;
		}
	
		return -1;
	}
	
	/**
	 * Counts c cells scanning right from p and then left, continuing the same i. The result is
	 * used only as a size factor.
	 */
	public int compoundHor(int p, int c) {
		int count = 0, i = 0;
	
		if (pixels[p] == c)
			count++;
	
		for (i = 0; pixels[p + i] == c; i++) {
			count++;
		}
	
		for (; pixels[p - i] == c; i++) {
			count++;
		}
	
		return count;
	}
	
	public int compoundVer(int p, int c) {
		int count = 0, i = 0;
	
		if (pixels[p] == c)
			count++;
	
		// Vertical counterpart of compoundHor, stepping by whole rows.
		for (i = 0; pixels[p + i * width] == c; i++) {
			count++;
			if (p + i * width < HEIGHT * width)
				break;
		}
	
		for (; pixels[p - i * width] == c; i++) {
			count++;
			if (p - i * width > 0)
				break;
		}
	
		return count;
	}
	
	/**
	 * The first pass marks up to 128 connected c cells as ARBIT. The second pass restores them to
	 * c while counting, so the result is the blob size, at most 128.
	 */
	public int floodSearch(int p, int c) {
		searchcount = 0;
		compoundFull(p, c, ARBIT, .95f);
		searchcount = 0;
		compoundFull(p, ARBIT, c, 1f);
		return searchcount;
	}
	
	/**
	 * A recursive four-way fill that stops out of range, at a different color, on a failed roll of
	 * chance l, or at 128 cells. Recoloring before recursing stops cells from being revisited.
	 */
	public void compoundFull(int p, int c, int n, float l) {
		if (p < 0 || p > HEIGHT * width)
			return;
		if (pixels[p] != c)
			return;
		if (random(0, 1.0f) > l)
			return;
		if (searchcount >= 128)
			return;
	
		pixels[p] = n;
		searchcount++;
	
		compoundFull(p + 1, c, n, l);
		compoundFull(p - 1, c, n, l);
		compoundFull(p + width, c, n, l);
		compoundFull(p - width, c, n, l);
	}
	
	public void change(int p, int e) {
		// If either index is outside the drawing area, the one still inside is blanked instead of
		// swapped.
		if (p >= HEIGHT * width || p <= 0) {
			if (e < HEIGHT * width && e > 0)
				pixels[e] = BLANK;
			return;
		} else if (e >= HEIGHT * width || e <= 0) {
			if (p < HEIGHT * width && p > 0)
				pixels[p] = BLANK;
			return;
		}
	
		int c = pixels[p];
		pixels[p] = pixels[e];
		pixels[e] = c;
	}
	
	public final void initVar() {
	
		println(width + ":" + height);
	
		while (width != twidth || height != theight) {
		}
	
		// These values must match the case labels in pset.
		SAND_COLOR = -1127296;
		WATER_COLOR = -14671617;
		FIRE_COLOR = -49088;
		WALL_COLOR = -8355712;
		PLANT_COLOR = -14627808;
		SPOUT_COLOR = -9395969;
		TORCH_COLOR = -701681;
		WELL_COLOR = -12906480;
		NITRO_COLOR = -13339130;
		NAPA_COLOR = -1531362;
		GUNP_COLOR = -6453650;
		CONC_COLOR = -7626078;
		C4_COLOR = -331108;
		ICE_COLOR = -4598273;
		CERA_COLOR = -1122868;
		CERA2_COLOR = -1122867;
		OIL_COLOR = -8372160;
		SALT_WATER_COLOR = -12549889;
		SALT_COLOR = -1;
		BLANK = -16777216;
		FLASH_COLOR = -1286;
		ARBIT = -8891442;
	
		pen_type = 0; //default
	
		resource_text = new String[] { "WALL", "FIRE", "WATER", "PLANT", "SAND",
				"WAX", "OIL", "SALT", "SPOUT", "WELL", "TORCH", "NITRO", "NAPALM",
				"GUNPOWDER", "C-4", "CONCRETE", "ERASER" };
	
		// Parallel to resource_text by index, and pen_type indexes both.
		resource_color = new int[] { WALL_COLOR, FIRE_COLOR, WATER_COLOR,
				PLANT_COLOR, SAND_COLOR, CERA_COLOR, OIL_COLOR, SALT_COLOR,
				SPOUT_COLOR, WELL_COLOR, TORCH_COLOR, NITRO_COLOR, NAPA_COLOR,
				GUNP_COLOR, C4_COLOR, CONC_COLOR, BLANK, };
	
		menu_text = new String[] { "PEN-size: x", "SAND: x", "WATER: x",
				"SALT: x", "OIL: x", "AcmeWare: " };
	
		// One row of choices per menu_text entry; menu_count holds the current index into each
		// row.
		menu_values = new int[][] { { 1, 2, 4, 8, 16, 24, 32 },
				{ 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 },
				{ 0, 1, 2, 3, 4, 5 }, { 2 }, };
	
		// Starts at index 1, so the pen is 2 and each spigot is 5 columns wide.
		menu_count = new int[] { 1, 1, 1, 1, 1, 0, };
	
		apixels = new int[width * height];
	
		particles = new Particle[1000];
	
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
		}
	}
	
	public boolean overRect(float x, float y, float width, float height, float mx,
			float my) {
		boolean overRect = false;
	
		// Bounds are inclusive on every side.
		if (mx >= x && mx <= x + width && my >= y && my <= y + height) {
			overRect = true;
		}
	
		return overRect;
	}
	
	// Colors for active particle types
	int SAND_COLOR, WATER_COLOR, FIRE_COLOR, WALL_COLOR, PLANT_COLOR,
			SPOUT_COLOR,
			// water spout
			TORCH_COLOR, WELL_COLOR,// oil well
			NITRO_COLOR, // nitroglycerine
			NAPA_COLOR, // napalm
			GUNP_COLOR, // gunpowder
			CONC_COLOR, // concrete
			C4_COLOR, // composition c-4 (explosive)
			ICE_COLOR, CERA_COLOR, CERA2_COLOR, OIL_COLOR,
			SALT_WATER_COLOR, SALT_COLOR, BLANK, FLASH_COLOR, ARBIT;
	
	int pen_type;
	String resource_text[];
	int resource_color[];
	String menu_text[];
	int menu_values[][];
	int menu_count[];
	
	public static void main(String[] args) {
		PApplet.main(new String[] { "Falling_Sand_Game" });
	}
}
