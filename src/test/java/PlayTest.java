/*
 * Plays the shipped levels through Phone: keys held and released on the running canvas, commands
 * on softkeys, and player positions set while a form holds the level still. Most tests start a
 * level the way a loaded game does, then wait on game state such as coins, lives, shieldLevel,
 * state or the current screen. The floor the helpers use is the tile row whose top is at y 176.
 * The helpers stand the player on a given column, find the first active actor of a class, and
 * count HUD digits from pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Playing the shipped levels, with keys and commands on the running game. */
public class PlayTest {
	/** Puts the player on the floor at column col, facing right, while the level holds still. */
	static void stand(final Player2 player, final int col) throws Exception {
		// With the form covering the canvas, no update runs while the fields below change.
		Phone.holdingStill(new Runnable() {
			public void run() {
				// Column 35 gives x 560; the feet go on y 176, the top of the floor row.
				player.setPosition(col * 16, 176 - player.height());
				// No fall speed, facing right (key bit 8) and no boat, so the next update starts
				// from a plain stand.
				player.velocityY = 0;
				player.facing = 8;
				player.boat = null;
			}
		});
	}

	static Actor find(final GameScreen game, final Class type) throws Exception {
		// A one-element array carries the match out of the anonymous Check, which can only capture
		// final locals.
		final Actor[] found = new Actor[1];
		Phone.waitUntil("a " + type.getName() + " is active", new Phone.Check() {
			public boolean holds() {
				Object[] actors = game.activeActors.toArray();
				for (int i = 0; i < actors.length; i++) {
					if (type.isInstance(actors[i])) {
						found[0] = (Actor) actors[i];
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	/** Counts the 7-px digit cells drawn on the HUD from x, by their colour. */
	static int hudDigits(GameScreen game, int x) {
		// Draws only the HUD, into an off-screen image the size of the canvas.
		Image hud = Image.createImage(Phone.canvas.width, Phone.canvas.height);
		game.drawHud(hud.getGraphics());
		int[] pixel = new int[1];
		int count = 0;
		// Samples one pixel per 7-px cell, at x + 7n + 3 and 17 px below hudTop, and stops at the
		// first cell that is not white; at x 106 a count of 1 means x 109 is white and x 116 is
		// not.
		for (;; count++) {
			hud.getRGB(pixel, 0, 1, x + 7 * count + 3, game.hudTop + 17, 1, 1);
			if ((pixel[0] & 0xFFFFFF) != 0xFFFFFF) {
				return count;
			}
		}
	}

	@Test
	public void newGameScrollsTheIntroThenLoadsLevelOne() throws Exception {
		// Item 0 is New game, which shows the intro; fire skips it to the loading screen.
		Phone.pick(Phone.mainMenu(), 0);
		Phone.waitFor(CreditsScreen.class);
		Phone.press(Canvas.KEY_NUM5);
		Phone.waitFor(LoadingScreen.class);
		GameScreen game = Phone.waitFor(GameScreen.class);
		assertEquals(0, GameScreen.levelIndex);
		// The first message line is the level's title, and level 0 has a boat in leftBound.
		assertEquals("The River", game.messageLines[0]);
		assertNotNull(game.leftBound);
	}

	@Test
	public void aSheetWithSpareCellsLoadsAndItsFlippedFrameDrawsMirrored() throws Exception {
		Phone.start();
		AnimatedSprite sheet = new AnimatedSprite("flipped");
		Image shot = Image.createImage(16, 16);
		int[] pixel = new int[2];
		sheet.draw(shot.getGraphics(), 0, 0);
		// Frame 0's top-left pixel goes into pixel[0], then frame 1's into pixel[1].
		shot.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		sheet.setFrame(1);
		sheet.draw(shot.getGraphics(), 0, 0);
		shot.getRGB(pixel, 1, 1, 0, 0, 1, 1);
		// The two colours can only differ if frame 1 is drawn mirrored rather than as frame 0
		// again.
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		assertEquals(0x0000FF, pixel[1] & 0xFFFFFF);
	}

	@Test
	public void thePlayerWalksJumpsAndLands() throws Exception {
		final Player2 player = Phone.level(1).player;
		final int x = player.worldX;
		final int y = player.worldY;
		// Key 6 walks right; the wait ends once worldX has gained a full tile of 16 px.
		Phone.hold(Canvas.KEY_NUM6);
		Phone.waitUntil("walked a tile", new Phone.Check() {
			public boolean holds() {
				return player.worldX >= x + 16;
			}
		});
		Phone.release(Canvas.KEY_NUM6);
		// The walk kept the feet on the same floor.
		assertEquals(y, player.worldY);
		// The check needs a rise of more than 12 px while in the air, playerState 1.
		Phone.press(Canvas.KEY_NUM2);
		Phone.waitUntil("rose", new Phone.Check() {
			public boolean holds() {
				return player.worldY < y - 12 && player.playerState == 1;
			}
		});
		Phone.waitUntil("landed", new Phone.Check() {
			public boolean holds() {
				return player.playerState == 0;
			}
		});
		// land puts the feet back on the tile top, so worldY comes back exactly to y.
		assertEquals(y, player.worldY);
	}

	@Test
	public void aThrownAxeKillsAnEnemy() throws Exception {
		GameScreen game = Phone.level(0);
		stand(game.player, 35);
		Actor npc = find(game, Enemy2.class);
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(500);
		// Gone after one throw, so its hitsLeft reached 0 from a single hit and it was removed.
		assertTrue(!npc.active && !game.activeActors.contains(npc));
	}

	@Test
	public void coinsShowOnTheHudAndTheHundredthAddsALife() throws Exception {
		final GameScreen game = Phone.level(0);
		// Column 6 of level 0 brings a coin to the player.
		stand(game.player, 6);
		Phone.waitUntil("a coin is picked up", new Phone.Check() {
			public boolean holds() {
				return GameScreen.coins == 1;
			}
		});
		assertEquals(1, hudDigits(game, 106));
		// 98 plus two more coins reaches 100, and the hundredth adds a life.
		GameScreen.coins = 98;
		Phone.hold(Canvas.KEY_NUM6);
		Phone.waitUntil("two more coins are picked up", new Phone.Check() {
			public boolean holds() {
				return GameScreen.coins == 100;
			}
		});
		Phone.release(Canvas.KEY_NUM6);
		assertEquals(3, GameScreen.lives);
		// Three HUD digits, as in 100, so the count is still shown whole.
		assertEquals(3, hudDigits(game, 106));
	}

	@Test
	public void aShieldTakesAHitInsteadOfALife() throws Exception {
		GameScreen game = Phone.level(0);
		// Column 44 holds the shield that raises shieldLevel to 2.
		stand(game.player, 44);
		Phone.waitUntil("the shield is picked up", new Phone.Check() {
			public boolean holds() {
				return GameScreen.shieldLevel == 2;
			}
		});
		// At column 37 an enemy touches the player; with shieldLevel above 1, Player2.onHit takes
		// one level off and starts the blink.
		stand(game.player, 37);
		Phone.waitUntil("the shield takes the hit", new Phone.Check() {
			public boolean holds() {
				return GameScreen.shieldLevel == 1;
			}
		});
		// The shield took the hit, so the player is not dying (state 5) and no life is gone.
		assertTrue(game.player.playerState != 5);
		assertEquals(2, GameScreen.lives);
		// Once the 1000 ms blink ends, shieldLevel 1 no longer protects, and the next contact
		// costs a life.
		Phone.waitUntil("the next hit costs a life", new Phone.Check() {
			public boolean holds() {
				return GameScreen.lives == 1;
			}
		});
	}

	@Test
	public void aTokenScoresAndABetterAxeThrowsTheOldOneOut() throws Exception {
		final GameScreen game = Phone.level(1);
		// A high shieldLevel absorbs contact while the test waits on pickups.
		GameScreen.shieldLevel = 9;
		stand(game.player, 12);
		Phone.waitUntil("the axe is picked up", new Phone.Check() {
			public boolean holds() {
				return GameScreen.weaponLevel == 1;
			}
		});
		// The first released Pickup found must be kind 32, the axe it replaces.
		Phone.waitUntil("the old axe is thrown out", new Phone.Check() {
			public boolean holds() {
				Object[] actors = game.activeActors.toArray();
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] instanceof Pickup && ((Pickup) actors[i]).released) {
						return ((Pickup) actors[i]).kind == 32;
					}
				}
				return false;
			}
		});
		stand(game.player, 35);
		Phone.waitUntil("the token is picked up", new Phone.Check() {
			public boolean holds() {
				return GameScreen.score == 1;
			}
		});
	}

	@Test
	public void stepsAndTheLeftEdgeStopThePlayer() throws Exception {
		final Player2 player = Phone.level(1).player;
		// Holding 4 walks left until moveSideways refuses a step below x 0, so the player stops
		// within one step of the edge.
		Phone.hold(Canvas.KEY_NUM4);
		Thread.sleep(1500);
		Phone.release(Canvas.KEY_NUM4);
		assertTrue(player.worldX >= 0 && player.worldX < 3);

		GameScreen.shieldLevel = 9;
		stand(player, 17);
		Phone.hold(Canvas.KEY_NUM6);
		Thread.sleep(500);
		Phone.release(Canvas.KEY_NUM6);
		// The solid tile at column 18 stops the right edge: x = 288 − width.
		assertEquals(18 * 16 - player.width(), player.worldX);
		// Key 3 jumps to the right, onto the step whose top is y 160, one tile above the floor.
		Phone.hold(Canvas.KEY_NUM3);
		Phone.waitUntil("the player stands on the step", new Phone.Check() {
			public boolean holds() {
				return player.playerState == 0 && player.worldY == 160 - player.height();
			}
		});
		Phone.release(Canvas.KEY_NUM3);
	}

	@Test
	public void aFallCostsALifeAndWithNoneLeftTheGameIsOver() throws Exception {
		final GameScreen game = Phone.level(0);
		final Player2 first = game.player;
		// A fall from column 12 of level 0 costs a life and restarts the level with a new Player2.
		stand(first, 12);
		Phone.waitUntil("the level restarts", new Phone.Check() {
			public boolean holds() {
				return game.player != first;
			}
		});
		assertEquals(1, GameScreen.lives);
		// The restart puts the boat back at x = −width, just left of the map.
		assertEquals(-game.leftBound.width(), game.leftBound.worldX);

		// With no lives left the next fall sets state 1, game over.
		GameScreen.lives = 0;
		GameScreen.score = 7;
		MenuScreen.highScore = 0;
		stand(game.player, 12);
		Phone.waitUntil("game over", new Phone.Check() {
			public boolean holds() {
				return game.state == 1;
			}
		});
		MenuScreen menu = Phone.waitFor(MenuScreen.class);
		assertEquals(null, menu.pausedScreen);
		// Zeroed so that 7 can only come from the score saved at game over.
		MenuScreen.highScore = 0;
		MenuScreen.loadSettings();
		assertEquals(7, MenuScreen.highScore);
	}

	@Test
	public void menuPausesTheLevelAndBackResumesIt() throws Exception {
		GameScreen game = Phone.level(1);
		Phone.command(game.menuCommand);
		MenuScreen menu = Phone.waitFor(MenuScreen.class);
		assertSame(game, menu.pausedScreen);
		// While the menu covers the level, game time stands still; after Back it moves again.
		long time = game.time;
		Thread.sleep(300);
		assertEquals(time, game.time);
		Phone.command(menu.backCommand);
		assertSame(game, Phone.waitFor(GameScreen.class));
		Thread.sleep(300);
		assertTrue(game.time > time);
	}

	@Test
	public void theCornerOpensTheSaveListAndBackGoesOnToTheNextLevel() throws Exception {
		final GameScreen game = Phone.level(1);
		// Four columns from the end, walking right finishes the level, state 2.
		stand(game.player, game.mapCols - 4);
		Phone.hold(Canvas.KEY_NUM6);
		Phone.waitUntil("the level is finished", new Phone.Check() {
			public boolean holds() {
				return game.state == 2;
			}
		});
		Phone.release(Canvas.KEY_NUM6);
		assertEquals("Level complete!", game.messageLines[0]);
		final SaveSlotsScreen slots = Phone.waitFor(SaveSlotsScreen.class);
		// Display.setCurrent only queues the switch, so the list shows a moment after the screen.
		final Phone.Check listShows = new Phone.Check() {
			public boolean holds() {
				return Phone.current() == slots.slotList;
			}
		};
		Phone.waitUntil("the save list shows", listShows);

		Phone.command(List.SELECT_COMMAND);
		// Selecting slot 1 saves levelIndex 2, shown to the player as Level 3.
		assertEquals("1. Level 3", slots.slotList.getString(0));
		RecordStore rs = RecordStore.openRecordStore("gamesave", false);
		assertTrue(SaveSlotsScreen.parseSave(rs.getRecord(1)));
		rs.closeRecordStore();
		assertEquals(2, SaveSlotsScreen.savedLevel);

		Phone.waitUntil("the list is back", listShows);
		Phone.command(List.SELECT_COMMAND);
		// The slot is now full, so selecting it asks to confirm first; Back returns to the list.
		assertSame(slots.confirmForm, Phone.current());
		Phone.command(slots.backCommand);
		assertSame(slots.slotList, Phone.current());

		// Cancel goes on to levelIndex 2 in a new GameScreen.
		Phone.command(slots.cancelCommand);
		Phone.waitUntil("the next level", new Phone.Check() {
			public boolean holds() throws Exception {
				return Phone.screen() instanceof GameScreen && Phone.screen() != game;
			}
		});
		assertEquals(2, GameScreen.levelIndex);
	}

	@Test
	public void loadGameRestoresTheSavedLevelAndProgress() throws Exception {
		Phone.start();
		byte[] save = { 1, 4, 3, 1, 2, 17, 0, 9 };
		RecordStore rs = RecordStore.openRecordStore("gamesave", true);
		// Record 3 shows as the list's third entry, index 2.
		rs.setRecord(3, save, 0, save.length);
		rs.closeRecordStore();
		// loadSlots rereads the store, so the list built next sees the new record.
		SaveSlotsScreen.loadSlots();

		Phone.pick(Phone.mainMenu(), 1);
		Phone.waitFor(SaveSlotsScreen.class);
		List list = (List) Phone.current();
		// levelIndex 4 shows one-based as Level 5.
		assertEquals("3. Level 5", list.getString(2));
		list.setSelectedIndex(2, true);
		Phone.command(List.SELECT_COMMAND);
		Phone.waitFor(GameScreen.class);
		assertEquals(4, GameScreen.levelIndex);
		assertEquals(3, GameScreen.lives);
		assertEquals(1, GameScreen.weaponLevel);
		assertEquals(2, GameScreen.shieldLevel);
		assertEquals(17, GameScreen.coins);
		assertEquals(9, GameScreen.score);
	}

	@Test
	public void theBoatBringsThePlayerAshore() throws Exception {
		final GameScreen game = Phone.level(0);
		final Player2 player = game.player;
		final Bounds boat = game.leftBound;
		// The boat moves only while the player stands on it, and stops when the bottom-row tile
		// ahead of its front is solid.
		Phone.waitUntil("the boat reaches the shore", new Phone.Check() {
			public boolean holds() {
				return game.isSolid((byte) 0, (boat.worldX + boat.width()) >> 4, game.mapRows - 1);
			}
		});
		// Boat and player move by the same speed each update, so their x stays equal.
		assertEquals(boat.worldX, player.worldX);
		Phone.hold(Canvas.KEY_NUM6);
		Phone.waitUntil("the player stands on the shore", new Phone.Check() {
			public boolean holds() {
				// Off the boat, standing, and at least four tiles (64 px) in.
				return player.boat == null && player.playerState == 0 && player.worldX >= 64;
			}
		});
		Phone.release(Canvas.KEY_NUM6);
		assertEquals(176 - player.height(), player.worldY);
	}

	@Test
	public void aBoatCarriesThePlayerToTheEndOfLevelThree() throws Exception {
		final GameScreen game = Phone.level(2);
		// Seven columns from the end of the third level, walking right reaches rightBound.
		stand(game.player, game.mapCols - 7);
		Phone.hold(Canvas.KEY_NUM6);
		Phone.waitUntil("the player boards", new Phone.Check() {
			public boolean holds() {
				return game.player.boat == game.rightBound;
			}
		});
		Phone.release(Canvas.KEY_NUM6);
		Phone.waitFor(SaveSlotsScreen.class);
		// The boat ran past column mapCols − 5, and levelIndex already reads 3 when the save list
		// shows.
		assertTrue(game.rightBound.worldX > (game.mapCols - 5) * 16);
		assertEquals(3, GameScreen.levelIndex);
	}

	@Test
	public void killingTheDragonShowsTheEndingAndReturnsToTheTitle() throws Exception {
		// Level index 8 holds the dragon, an Exit; a shieldLevel of 50 outlasts its fireballs and
		// contact.
		final GameScreen game = Phone.level(8);
		GameScreen.shieldLevel = 50;
		GameScreen.score = 5;
		MenuScreen.highScore = 0;
		stand(game.player, game.mapCols - 7);
		final Exit boss = (Exit) find(game, Exit.class);
		// Holding fire throws a new axe whenever the last one is gone; at no hit points the dragon
		// becomes focusEnemy and sinks.
		Phone.hold(Canvas.KEY_NUM5);
		Phone.waitUntil("the dragon is beaten", new Phone.Check() {
			public boolean holds() {
				return game.focusEnemy == boss;
			}
		});
		Phone.release(Canvas.KEY_NUM5);
		Phone.waitFor(CreditsScreen.class);
		// Sinking out of the map sets state 3, which leads to the ending credits, with score 5
		// saved as the high score.
		assertEquals(5, MenuScreen.highScore);
		Phone.press(Canvas.KEY_NUM5);
		// Fire on the ending returns to the title with its intro already running.
		SplashScreen title = Phone.waitFor(SplashScreen.class);
		assertTrue(title.introStarted);
	}
}
