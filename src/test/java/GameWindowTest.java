/*
 * Launches the game through its own main method and finds it by walking the component tree of the
 * frame with a given title, waiting until more than 60 frames are drawn. Tests send synthetic
 * mouse events straight to the sketch with dispatchEvent and wait a few frames so the draw loop
 * can handle each one. Results are then read back from the pixels array and the menu fields. The
 * static sketch is set once for the class, so every test drives the same running game and finds it
 * as earlier tests left it.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the game as a player does and plays it through the sketch's own mouse handling.
public class GameWindowTest {

	static Falling_Sand_Game sketch;

	@BeforeClass
	public static void startSketchAlone() throws Exception {
		Falling_Sand_Game.main(new String[0]);
		sketch = running("Falling_Sand_Game");
	}

	// the game in the frame of that title, once it has drawn 60 frames
	static Falling_Sand_Game running(String title) throws Exception {
		// Polls up to 400 times, 50 ms apart, so it gives up after about 20 seconds.
		for (int i = 0; i < 400; i++, Thread.sleep(50))
			for (Frame f : Frame.getFrames()) {
				Falling_Sand_Game game = f.getTitle().equals(title) ? in(f) : null;
				if (game != null && game.frameCount > 60)
					return game;
			}
		throw new AssertionError("no running game in " + title);
	}

	/**
	 * Depth-first search that returns the first Falling_Sand_Game in the tree, or null when there
	 * is none.
	 */
	static Falling_Sand_Game in(Component c) {
		if (c instanceof Falling_Sand_Game)
			return (Falling_Sand_Game) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				Falling_Sand_Game game = in(k);
				if (game != null)
					return game;
			}
		return null;
	}

	/**
	 * Reads the row-major pixels array at j * width + i; for example x = 2 and w = 78 covers
	 * columns 2 to 79, and nothing checks that the rectangle lies inside the image.
	 */
	static int count(Falling_Sand_Game game, int c, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (game.pixels[j * game.width + i] == c)
					n++;
		return n;
	}

	// the WATER name drawn in the menu font over the menu's (60, 60, 60), and the four spigots pouring
	static void assertPlaying(Falling_Sand_Game game) {
		assertEquals(520, game.width);
		assertEquals(460, game.height);
		// 0xff3c3c3c is opaque (60, 60, 60); of the 1248 pixels in the strip, at least 101 must
		// differ from it.
		assertTrue(count(game, 0xff3c3c3c, 2, game.HEIGHT + 32, 78, 16) < 78 * 16 - 100);
		for (int c : new int[] { game.SAND_COLOR, game.WATER_COLOR, game.SALT_COLOR, game.OIL_COLOR })
			assertTrue(count(game, c, 0, 20, game.width, game.HEIGHT - 20) > 0);
	}

	static void frames(int n) throws InterruptedException {
		// The target is fixed before waiting, so this counts n frames from now, with no timeout.
		for (int end = sketch.frameCount + n; sketch.frameCount < end;)
			Thread.sleep(5);
	}

	static void mouse(int id, int x, int y) throws InterruptedException {
		// Moves carry no button mask and every other event carries button 1 down, so the drag
		// reads as a held button.
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1));
		frames(3);
	}

	static void drag(int x0, int x1, int y) throws InterruptedException {
		mouse(MouseEvent.MOUSE_MOVED, x0, y);
		mouse(MouseEvent.MOUSE_PRESSED, x0, y);
		mouse(MouseEvent.MOUSE_DRAGGED, x1, y);
		mouse(MouseEvent.MOUSE_RELEASED, x1, y);
	}

	static void click(int x, int y) throws InterruptedException {
		// A zero-length drag, so a click is a move, press, drag and release at one point.
		drag(x, x, y);
	}

	@Test
	public void startingAppOpensPyroSand() throws Exception {
		new StartingApp().start();
		assertPlaying(running("Pyro Sand"));
	}

	@Test
	public void sketchAloneOpensTheGame() {
		assertPlaying(sketch);
	}

	@Test
	public void clickingANameFramesItAndMakesItThePen() throws Exception {
		int top = sketch.HEIGHT;
		// The y value lands in the middle of the third 16-pixel row below the field.
		click(20, top + 2 * 16 + 8);
		assertEquals(2, sketch.pen_type);
		click(260, top + 16 + 8);
		assertEquals(16, sketch.pen_type);
		// the white frame has moved from WATER to ERASER
		assertEquals(-1, sketch.pixels[(top + 16) * 520 + 280]);
		assertNotEquals(-1, sketch.pixels[(top + 32) * 520 + 40]);
	}

	@Test
	public void draggingDrawsThePenAndEraserDrawsBlank() throws Exception {
		// size is the value currently selected in the first settings row.
		int top = sketch.HEIGHT, size = sketch.menu_values[0][sketch.menu_count[0]];
		click(20, top + 8);
		drag(120, 280, 150);
		// Checks only the column x = 150, rows 100 to 199, which the stroke along y = 150 crosses.
		assertEquals(2 * size, count(sketch, sketch.WALL_COLOR, 150, 100, 1, 100));
		click(260, top + 16 + 8);
		drag(120, 280, 150);
		assertEquals(0, count(sketch, sketch.WALL_COLOR, 150, 100, 1, 100));
		assertEquals(sketch.BLANK, sketch.pixels[150 * 520 + 150]);
	}

	@Test
	public void clickingASettingStepsItAndWrapsRound() throws Exception {
		for (int row = 0; row < 2; row++) {
			int n = sketch.menu_values[row].length, start = sketch.menu_count[row];
			for (int i = 1; i <= n; i++) {
				click(330, sketch.HEIGHT + row * 16 + 8);
				// With n = 3 and start = 2 the index goes 0, 1, 2, so every step is seen and the
				// row ends where it began.
				assertEquals((start + i) % n, sketch.menu_count[row]);
				if (row == 1 && sketch.menu_count[row] == 0) {
					frames(40);
					assertEquals("stopped", 0, count(sketch, sketch.SAND_COLOR, 60, 0, 60, 10));
				}
			}
		}
	}
}
