/*
 * Runs the game without a window by setting its size fields, giving it an off-screen
 * PGraphicsJava2D surface and calling draw() directly, one call per frame. Each test starts from
 * blankField: a blank field with a one-pixel wall floor at y = 300 and a fixed random seed, so
 * random spreading repeats from run to run. Materials are painted straight into pixels and pushed
 * back with updatePixels. count and at reload pixels first, so they see the frame draw() last
 * produced.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PGraphicsJava2D;

// Steps the game's own draw() frame by frame on an off-screen surface, with the spigots off.
public class MaterialsTest {

	static final int W = 520, FLOOR = 300;
	Falling_Sand_Game game;

	@Before
	public void blankField() {
		game = new Falling_Sand_Game();
		game.width = W;
		game.height = 460;
		game.HEIGHT = 380;
		game.initVar();
		// draw() and loadPixels() work on g, so the surface must be attached and begun before any
		// step.
		game.g = new PGraphicsJava2D();
		game.g.setParent(game);
		game.g.setSize(W, 460);
		game.g.beginDraw();
		game.noSmooth();
		game.first = false;
		game.menu_count = new int[] { 1, 0, 0, 0, 0, 0 };
		game.randomSeed(1);
		game.loadPixels();
		Arrays.fill(game.pixels, game.BLANK);
		// The floor spans x = 1 to 460, so anything dropped at x 461 or beyond has nothing to land
		// on.
		put(game.WALL_COLOR, 1, FLOOR, 460, 1);
	}

	void put(int c, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				game.pixels[j * W + i] = c;
		// Pushed back at once so the next draw() sees the change.
		game.updatePixels();
	}

	// walls left and right of the w x h area above the floor
	void box(int x, int w, int h) {
		// box(100, 1, 2) puts walls in columns 99 and 101, rows 298 and 299, making a one-wide
		// well two deep.
		put(game.WALL_COLOR, x - 1, FLOOR - h, 1, h);
		put(game.WALL_COLOR, x + w, FLOOR - h, 1, h);
	}

	int count(int c, int x, int y, int w, int h) {
		game.loadPixels();
		return GameWindowTest.count(game, c, x, y, w, h);
	}

	int count(int c) {
		// Rows 0 to HEIGHT - 1 only, which keeps the menu strip below the field out of the count.
		return count(c, 0, 0, W, game.HEIGHT);
	}

	int at(int x, int y) {
		game.loadPixels();
		return game.pixels[y * W + x];
	}

	void step(int frames) {
		for (int i = 0; i < frames; i++)
			game.draw();
	}

	@Test
	public void powdersAndLiquidsFallAndSpread() {
		int[] fluids = { game.SAND_COLOR, game.SALT_COLOR, game.WATER_COLOR, game.OIL_COLOR,
				game.SALT_WATER_COLOR };
		// Five 4 x 4 blocks, 16 pixels each, at x = 30, 120, 210, 300 and 390.
		for (int i = 0; i < fluids.length; i++)
			put(fluids[i], 30 + 90 * i, 100, 4, 4);
		put(game.SAND_COLOR, 490, 100, 4, 4);
		step(300);
		for (int i = 0; i < fluids.length; i++) {
			// All 16 pixels must reach the bottom ten rows, and fewer than 16 may stay under their
			// drop point, so some must have spread sideways.
			assertEquals(16, count(fluids[i], 0, FLOOR - 10, 470, 10));
			assertTrue(count(fluids[i], 30 + 90 * i, FLOOR - 10, 4, 10) < 16);
		}
		// The block at x = 490 is off the end of the floor.
		assertEquals("past the bottom", 0, count(game.SAND_COLOR, 470, 0, 49, 460));
	}

	@Test
	public void heavierSinksAndSaltDissolvesInWater() {
		int[][] pairs = { { game.SAND_COLOR, game.WATER_COLOR }, { game.WATER_COLOR, game.OIL_COLOR },
				{ game.SALT_WATER_COLOR, game.WATER_COLOR }, { game.NITRO_COLOR, game.WATER_COLOR },
				{ game.CONC_COLOR, game.WATER_COLOR }, { game.SALT_COLOR, game.WATER_COLOR } };
		for (int i = 0; i < pairs.length; i++) {
			// Wells at x = 100, 102, up to 110, each holding the first colour over the second.
			box(100 + 2 * i, 1, 2);
			put(pairs[i][0], 100 + 2 * i, FLOOR - 2, 1, 1);
			put(pairs[i][1], 100 + 2 * i, FLOOR - 1, 1, 1);
		}
		step(100);
		// In the first five pairs the lower colour must end on top; the last pair is checked apart
		// below.
		for (int i = 0; i < pairs.length - 1; i++)
			assertEquals("pair " + i, pairs[i][1], at(100 + 2 * i, FLOOR - 2));
		assertEquals(game.SALT_WATER_COLOR, at(110, FLOOR - 1));
		assertEquals(game.BLANK, at(110, FLOOR - 2));
	}

	@Test
	public void fireBurnsPlantAndOilThenDiesOutAndTorchKeepsIt() {
		put(game.PLANT_COLOR, 100, FLOOR - 6, 6, 6);
		put(game.FIRE_COLOR, 99, FLOOR - 1, 1, 1);
		box(200, 6, 6);
		put(game.OIL_COLOR, 200, FLOOR - 4, 6, 4);
		put(game.FIRE_COLOR, 202, FLOOR - 5, 1, 1);
		put(game.TORCH_COLOR, 400, 200, 1, 1);
		boolean rose = false;
		for (int i = 0; i < 30; i++) {
			step(1);
			// Looks for fire above the plant's top row (rows 0 to 293) in x 90 to 219 during the
			// first 30 frames.
			rose |= count(game.FIRE_COLOR, 90, 0, 130, FLOOR - 6) > 0;
		}
		assertTrue("rises", rose);
		step(400);
		assertEquals(0, count(game.PLANT_COLOR) + count(game.OIL_COLOR));
		// Fire must be gone from x 0 to 299, yet still appear near the torch at (400, 200).
		assertEquals(0, count(game.FIRE_COLOR, 0, 0, 300, game.HEIGHT));
		assertTrue(count(game.FIRE_COLOR, 390, 0, 20, 210) > 0);
	}

	@Test
	public void waterPutsOutFireAndWaxMeltsDripsAndSets() {
		for (int x = 100; x < 120; x += 2) {
			box(x, 1, 2);
			put(game.FIRE_COLOR, x, FLOOR - 2, 1, 1);
			put(game.WATER_COLOR, x, FLOOR - 1, 1, 1);
		}
		put(game.CERA_COLOR, 300, 100, 6, 6);
		put(game.FIRE_COLOR, 299, 105, 1, 1);
		step(500);
		// At most nine of the ten water pixels may be left anywhere.
		assertTrue(count(game.WATER_COLOR) < 10);
		assertTrue(count(game.CERA_COLOR, 280, FLOOR - 10, 50, 10) > 0);
	}

	@Test
	public void plantGrowsIntoWaterSpoutGivesWaterWellGivesOil() {
		box(100, 6, 4);
		put(game.WATER_COLOR, 100, FLOOR - 4, 6, 4);
		put(game.PLANT_COLOR, 100, FLOOR - 1, 1, 1);
		put(game.SPOUT_COLOR, 300, 100, 1, 1);
		put(game.WELL_COLOR, 400, 100, 1, 1);
		step(200);
		// 24 is the whole 6 x 4 pool, so every water pixel must have become plant.
		assertEquals(24, count(game.PLANT_COLOR, 100, FLOOR - 4, 6, 4));
		assertTrue(count(game.WATER_COLOR) > 0);
		assertTrue(count(game.OIL_COLOR) > 0);
	}

	@Test
	public void concreteFallsAndSetsIntoWall() {
		box(100, 4, 100);
		put(game.CONC_COLOR, 100, 200, 4, 4);
		step(600);
		assertEquals(0, count(game.CONC_COLOR));
		// The 16 pixels of concrete must all become wall inside the well, and none may stay in the
		// rows where they started.
		assertEquals(16, count(game.WALL_COLOR, 100, 200, 4, 100));
		assertEquals("fell", 0, count(game.WALL_COLOR, 100, 200, 4, 4));
	}

	// the first particle that fire sets off in a 8 x 8 block of c, fenced by a wall
	Falling_Sand_Game.Particle burst(int c) {
		blankField();
		box(200, 8, 12);
		put(c, 200, FLOOR - 8, 8, 8);
		put(game.FIRE_COLOR, 200, FLOOR - 9, 8, 1);
		for (int i = 0; i < 50; i++) {
			step(1);
			for (Falling_Sand_Game.Particle p : game.particles)
				if (p.active)
					return p;
		}
		return null;
	}

	@Test
	public void explosivesBurstWhenFireTouchesThem() {
		Falling_Sand_Game.Particle spark = burst(game.NITRO_COLOR);
		int x = spark.xpos, y = spark.ypos;
		step(2);
		// The particle's type field must read 0 for nitro, 1 for napalm and 3 for C4.
		assertEquals(0, spark.type);
		assertTrue("flies", x != spark.xpos || y != spark.ypos);
		assertEquals(1, burst(game.NAPA_COLOR).type);
		assertEquals(3, burst(game.C4_COLOR).type);
		// The rectangle spans x 199 to 208 and y 288 to 300, so it takes in both box walls and the
		// floor beneath.
		int walls = count(game.WALL_COLOR, 199, FLOOR - 12, 10, 13);
		step(5);
		assertTrue("blast burns walls", count(game.WALL_COLOR, 199, FLOOR - 12, 10, 13) < walls);
		// Gunpowder must set off no particle, yet after 200 more frames none of it is left.
		assertNull(burst(game.GUNP_COLOR));
		step(200);
		assertEquals(0, count(game.GUNP_COLOR));
	}
}
