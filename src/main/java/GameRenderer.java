/*
 * Draws the game's 2D screens on a 240x320 canvas: soft-key labels and list boxes, the city map
 * with fog, route dots, checkpoints and a player arrow, tutorial info panels, progress bars and
 * menus. It also formats numbers, wraps text, saves and loads one 125-byte record in the "Driver"
 * record store, and pre-scales sprite frames into size ladders that drawSprite picks from. A
 * 16-slot ring of effect particles is stepped by updateEffects and drawn by drawEffects once
 * allocEffectArrays has created its arrays. Every method is static and reads or writes shared
 * fields on Game, Sprite and Resources rather than state of its own. Callers therefore set Game
 * fields such as chapter, stage, wave, player and keyStates before calling in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds only static methods and declares no fields, so every value it draws or updates is read
 * from or written to Game, Sprite or Resources.
 */
final class GameRenderer {

// ---- onscreen HUD / status bar ----

	static void drawSoftKey(int textId, boolean right)
	{
		int x = 0;
		int anchor = 0;
		// Text id 10 draws nothing. Other labels sit on the bottom row (y 319): right labels at x
		// 238 with anchor 40, left labels at x 1 with anchor 36; these anchor values equal the
		// MIDP RIGHT|BOTTOM and LEFT|BOTTOM constants.
		if(textId == 10)
			return;
		if(right)
		{
			x = 238;
			anchor = 40;
		} else
		{
			x = 1;
			anchor = 36;
		}
		// Sets colour index 0 on sprites[0] before each label, so the label does not take a colour
		// index left behind by an earlier caller.
		Game.sprites[0].colorIndex = 0;
		Game.drawText(textId, 0, x, 319, anchor);
	}

	/**
	 * Centres rowCount rows of 21 pixels plus 2 edge pixels, then moves the box up by 33 pixels
	 * (+7 - 40). For 3 rows the height is 65 and y = (320-65)/2 + 7 - 40 = 127 + 7 - 40 = 94. The
	 * returned y is the base that drawRowHighlight expects, and a negative key text skips that
	 * label.
	 */
	static int drawListFrame(int rowCount, int rightKeyText, int leftKeyText)
	{
		// black list box with white top and bottom edges, plus optional soft-key labels
		int height = 21 * rowCount + 2;
		int y = (320 - height) / 2 + 7 - 40;
		Game.graphics.setColor(0x000000);
		Game.graphics.fillRect(0, y, 240, rowCount * 21 + 2);
		Game.graphics.setColor(0xffffff);
		Game.graphics.drawLine(0, y + 1, 240, y + 1);
		Game.graphics.setColor(0xffffff);
		Game.graphics.drawLine(0, (y + height) - 2, 240, (y + height) - 2);
		if(rightKeyText >= 0)
			Game.drawText(rightKeyText, 0, 238, 311, 10);
		if(leftKeyText >= 0)
			Game.drawText(leftKeyText, 0, 2, 311, 6);
		return y;
	}

	/**
	 * Row r fills 18 pixels from listTopY + 21r + 2 and gets a dark separator at listTopY + 21r +
	 * 20. With the 94 from a 3-row drawListFrame, row 1 fills y 117..134 and its line sits at 135.
	 * Pass the y that drawListFrame returned so highlights line up with the box.
	 */
	static void drawRowHighlight(int listTopY, int rowIndex, int highlightColor)
	{
		Game.graphics.setColor(highlightColor);
		Game.graphics.fillRect(0, listTopY + rowIndex * 21 + 2, 240, 18);
		Game.graphics.setColor(0x302a30);
		Game.graphics.drawLine(0, (listTopY + rowIndex * 21 + 21) - 1, 240, (listTopY + rowIndex * 21 + 21) - 1);
	}

	/**
	 * Repaints the soft-key bar image (frame 6 of softKeySprite at the bottom edge) and then the
	 * soft-key labels on top of it.
	 */
	static void redrawHud()
	{
		Game.softKeySprite.drawFrame(Game.graphics, 6, 1, 318, 0);
		Game.drawSoftKeys();
	}

	// ---- map screen ----

	static void drawCityMap()
	{
		int mapLift = 200;
		int minMapY = 15;
		// Sets the flags to say the map, not the menu, is the current overlay; other code in Game
		// reads these two fields.
		Game.menuShown = false;
		Game.mapShown = true;
		Game.graphics.setColor(0x4a4a4a);
		Game.graphics.fillRect(0, 0, 240, 320);
		Game.graphics.setColor(0x262626);
		Game.graphics.fillRect(5, 505, 230, -203);
		Game.graphics.setColor(0xff9e00);
		Game.graphics.fillRect(0, 304, 240, 16);
		int xOffset = (240 - Game.mapImage.getWidth()) / 2;
		// The map is centred in a 505-pixel tall area that includes a 4-pixel border. For a map
		// 180 high, (505-184)/2 = 160; lifting by 200 gives -40, which is then clamped to 15.
		int yOffset = (505 - (Game.mapImage.getHeight() + 4)) / 2;
		// The map is centred, then lifted by mapLift, but never placed above minMapY.
		yOffset -= mapLift;
		if(yOffset < minMapY)
			yOffset = minMapY;
		System.out.println((new StringBuffer(31)).append("yOffset ").append(yOffset).append(" IG ").append(minMapY).toString());
		// The chapter title is text id chapter + 243, drawn centred at x 120 just above the map's
		// top edge.
		Game.drawText(Game.chapter + 243, 0, 120, yOffset - 4, 33);
		System.out.println("yOffset aici 434");
		// Builds the legend: three icon and label pairs below the map. Each label starts
		// labelOffset pixels to the right of its icon, using the width of hud frame 8.
		int labelOffset = Sprite.hudSprite.getFrameWidth(8, 0);
		Sprite.hudSprite.drawFrame(Game.graphics, 8, 14, 274, 0);
		Game.drawText(12, 0, 13 + labelOffset, 269, 20);
		Sprite.hudSprite.drawFrame(Game.graphics, 29, 14, 292, 0);
		Game.drawText(13, 0, 13 + labelOffset, 286, 20);
		Sprite.hudSprite.drawFrame(Game.graphics, 28, 124, 275, 0);
		Game.drawText(14, 0, 123 + labelOffset, 269, 20);
		// The map image goes on top of the backdrop, then gets a dark 1-pixel rectangle and a
		// white rectangle one pixel further out.
		Game.graphics.drawImage(Game.mapImage, xOffset, yOffset, 0);
		Game.graphics.setColor(0x202020);
		Game.graphics.drawRect(xOffset - 1, yOffset - 1, Game.mapImage.getWidth() + 1, Game.mapImage.getHeight() + 1);
		Game.graphics.setColor(0xffffff);
		Game.graphics.drawRect(xOffset - 2, yOffset - 2, Game.mapImage.getWidth() + 3, Game.mapImage.getHeight() + 3);
		// cover the map cells that are not revealed yet
		if(!Game.survivalMode)
		{
			// The clip keeps fog inside the map while a 6x6 grid of 30-pixel cells is checked.
			// Each chapter owns 36 bytes of revealedCells (index chapter*36 + y*6 + x). Each fog
			// tile is drawn 25 pixels up and left of its cell, so it also covers neighbouring
			// edges.
			Game.graphics.setClip(xOffset, yOffset, Game.mapClipWidth, Game.mapClipHeight);
			for(int x = 0; x < 6; x++)
			{
				for(int y = 0; y < 6; y++)
					if(Game.revealedCells[Game.chapter * 36 + y * 6 + x] == 0)
						Game.graphics.drawImage(Game.fogImage, (xOffset - 25) + x * 30, (yOffset - 25) + y * 30, 0);
			}
			// Restores the full-screen clip, because the drawing below must reach outside the map
			// rectangle.
			Game.graphics.setClip(0, 0, 240, 320);
		}
		// Mode 4 shows its own routeNodes. The next test draws pathNodes in most modes when a
		// target track is set. It skips them in mode 7, in summary states 73 and 74, and in modes
		// 1 and 2 while pathHidden is set.
		if(Game.gameMode == 4)
			GameScreen.drawPathDots(Game.routeNodes, Game.routeLength, xOffset, yOffset);
		if((Game.gameMode != 2 && Game.gameMode != 1 || !Game.pathHidden) && Game.gameMode != 7 && Game.targetTrack != 255 && Game.targetTrack >= 0 && Game.state != 74 && Game.state != 73)
			GameScreen.drawPathDots(Game.pathNodes, Game.routeSegmentCount, xOffset, yOffset);
		// Target markers: mode 5 marks every checkpoint of the current mission, while other modes
		// put a single hud frame 8 on the target road.
		if(Game.gameMode != 4 && Game.targetTrack != 0xffffffff && Game.targetTrack != 255 && Game.targetTrack >= 0)
		{
			int roadIndex;
			if(Game.gameMode == 5)
			{
				for(int checkpoint = 0; checkpoint < Game.checkpointPositions[Game.stageMissions[Game.stage][Game.wave]].length; checkpoint++)
				{
					// Converts a checkpoint position into an index into that road's map polyline.
					// Roads whose trackMapDir is 3 or 0 are indexed from the other end, so the
					// index is mirrored against trackMapLength. An index outside 0..length-1 falls
					// back to the current node's map point.
					int pointIndex = GameScreen.scaledHeight(Game.targetTrack, Game.currentNode, Game.checkpointPositions[Game.stageMissions[Game.stage][Game.wave]][checkpoint]);
					if(Game.trackMapDir[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]] == 3 || Game.trackMapDir[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]] == 0)
						pointIndex = Game.trackMapLength[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]] - pointIndex;
					if(pointIndex >= 0 && pointIndex <= Game.trackMapLength[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]] - 1)
					{
						Game.pointX = Game.trackMapX[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]][pointIndex];
						Game.pointY = Game.trackMapY[Game.checkpointRoads[Game.stageMissions[Game.stage][Game.wave]][checkpoint]][pointIndex];
					} else
					{
						Game.pointX = Game.nodeMapX[Game.currentNode];
						Game.pointY = Game.nodeMapY[Game.currentNode];
					}
					// Checkpoints already passed are green and the rest are red. Checkpoint 0 gets
					// a 7-pixel wide box and every later one a 9-pixel box, each 10 pixels tall.
					if(checkpoint < Game.player.checkpointsPassed)
						Game.graphics.setColor(0x24ed59);
					else
						Game.graphics.setColor(0xff3d4d);
					if(checkpoint == 0)
						Game.graphics.fillRect(Game.pointX + xOffset - 1, (Game.pointY + yOffset) - 4, 7, 10);
					else
						Game.graphics.fillRect(Game.pointX + xOffset - 1, (Game.pointY + yOffset) - 4, 9, 10);
					String label;
					// Checkpoints are labelled 1, 2, ... and the last one is labelled "X". For 4
					// checkpoints the labels are 1, 2, 3, X.
					if(checkpoint < Game.checkpointPositions[Game.stageMissions[Game.stage][Game.wave]].length - 1)
						label = (new StringBuffer()).append(checkpoint + 1).append("").toString();
					else
						label = "X";
					Game.drawString(label, 1, Game.pointX + xOffset, (Game.pointY + yOffset) - 3, 0);
				}

			} else
			{
				// Uses the same mirroring and fallback as the checkpoint loop, applied to the
				// single targetTrack and targetSeg.
				roadIndex = GameScreen.scaledHeight(Game.targetTrack, Game.currentNode, Game.targetSeg);
				if(Game.trackMapDir[Game.targetTrack] == 3 || Game.trackMapDir[Game.targetTrack] == 0)
					roadIndex = Game.trackMapLength[Game.targetTrack] - roadIndex;
				if(roadIndex >= 0 && roadIndex <= Game.trackMapLength[Game.targetTrack] - 1)
				{
					Game.pointX = Game.trackMapX[Game.targetTrack][roadIndex];
					Game.pointY = Game.trackMapY[Game.targetTrack][roadIndex];
				} else
				{
					Game.pointX = Game.nodeMapX[Game.currentNode];
					Game.pointY = Game.nodeMapY[Game.currentNode];
				}
				Sprite.hudSprite.drawFrame(Game.graphics, 8, Game.pointX + xOffset, Game.pointY + yOffset, 0);
			}
		}
		// player marker, drawn as an arrow facing along the road
		int playerPoint = GameScreen.scaledHeight(Game.player.track, Game.currentNode, Game.player.position);
		// The player's index is mirrored when the direction the player drives differs from the
		// direction in which the road's map points are stored.
		if(Game.player.direction != Game.trackMapDir[Game.player.track])
			playerPoint = Game.trackMapLength[Game.player.track] - playerPoint;
		if(playerPoint >= 0 && playerPoint <= Game.trackMapLength[Game.player.track] - 1)
		{
			Game.pointX = Game.trackMapX[Game.player.track][playerPoint];
			Game.pointY = Game.trackMapY[Game.player.track][playerPoint];
		} else
		{
			Game.pointX = Game.nodeMapX[Game.currentNode];
			Game.pointY = Game.nodeMapY[Game.currentNode];
		}
		// Java evaluates arguments left to right, so getDirection() runs before Game.pointX and
		// pointY are read here. Any change it makes to those fields shows in the arrow's position.
		Sprite.hudSprite.drawFrame(Game.graphics, getDirection(), Game.pointX + xOffset, Game.pointY + yOffset, 0);
		Game.mapImage.getHeight();
		// Redraws the soft-key bar last so the map never covers it, with text 11 as the right
		// label.
		Game.softKeySprite.drawFrame(Game.graphics, 6, 1, 318, 0);
		Game.drawText(11, 0, 238, 317, 40);
	}

	/**
	 * Maps a 0..100 percent to meter levels: below 1 is 0, 1-33 is 1, 34-65 is 2, 66-89 is 3, and
	 * 90 or more keeps the default 4. For example, 50 gives level 2, which is then passed to
	 * meterIcon.
	 */
	private static void updateMeterLevel(int percent)
	{
		Game.meterLevel = 4;
		if(percent < 1)
			Game.meterLevel = 0;
		else
		if(percent < 34)
			Game.meterLevel = 1;
		else
		if(percent < 66)
			Game.meterLevel = 2;
		else
		if(percent < 90)
			Game.meterLevel = 3;
		Game.meterIcon.setLevel(Game.meterLevel);
	}

	/**
	 * This boolean overload only draws the info screen; it is unrelated to the int overload, which
	 * clamps the meter value.
	 */
	static void setProgress(boolean simple)
	{
		drawInfoScreen(simple);
	}

	static void updateInfoScreen()
	{
		// the info page of 54 stays; only the soft keys are added: left back to the menu 56, right resume
		if(Game.needsRedraw)
		{
			// Clearing the flag first means the soft keys are drawn once per redraw request and
			// not on every frame.
			Game.needsRedraw = false;
			drawSoftKey(119, false);
			drawSoftKey(35, true);
		}
		// Either key 18 or key 19 closes the in-game menu; a negative key state is what this code
		// treats as a press throughout.
		if(Game.keyStates[18] < 0 || Game.keyStates[19] < 0)
			Game.inGameMenu = false;
	}

	/**
	 * Adds delta and then clamps through setProgress(int). For example, a meter at 95 plus 10
	 * becomes 100 and reaches level 4.
	 */
	static void addProgress(int delta)
	{
		Game.meterValue += delta;
		setProgress(Game.meterValue);
	}

	static void setProgress(int value)
	{
		// Clamps to 0..100 before deriving the level, so updateMeterLevel never sees a value
		// outside that range.
		Game.meterValue = value;
		if(Game.meterValue > 100)
			Game.meterValue = 100;
		else
		if(Game.meterValue < 0)
			Game.meterValue = 0;
		updateMeterLevel(Game.meterValue);
	}

	/**
	 * Sets bit 0x1000 in dirtyAreas, stores the percent and restarts subTimer at 0x1800. The code
	 * that reads these fields is in Game.
	 */
	static void setFadeTarget(int percent)
	{
		Game.dirtyAreas |= 0x1000;
		Game.subPercent = percent;
		Game.subTimer = 0x1800;
	}

	/**
	 * Finds the arrow frame from the road's heading. It samples the player's map point, then the
	 * point 2 steps ahead (2 back in index when mirrored, where index = length - position - 1),
	 * and compares them.
	 */
	static int getDirection()
	{
		int pos = Game.player.mirrored ? Game.trackLength[Game.player.track] - Game.player.position - 1 : Game.player.position;
		GameScreen.setTilePosition(Game.player.track, pos);
		int dx = Game.pointX;
		int dy = Game.pointY;
		pos = Game.player.mirrored ? pos - 2 : pos + 2;
		GameScreen.setTilePosition(Game.player.track, pos);
		dx = Game.pointX - dx;
		dy = Game.pointY - dy;
		// Frames 18..25 run clockwise from straight up, because screen y grows downward. For
		// example, dx 3 and dy -2 gives 19 (up-right). If both deltas are 0, arrowFrame keeps its
		// previous value.
		if(dy < 0 && dx == 0)
			Game.arrowFrame = 18;
		else
		if(dy < 0 && dx > 0)
			Game.arrowFrame = 19;
		else
		if(dy == 0 && dx > 0)
			Game.arrowFrame = 20;
		else
		if(dy > 0 && dx > 0)
			Game.arrowFrame = 21;
		else
		if(dy > 0 && dx == 0)
			Game.arrowFrame = 22;
		else
		if(dy > 0 && dx < 0)
			Game.arrowFrame = 23;
		else
		if(dy == 0 && dx < 0)
			Game.arrowFrame = 24;
		else
		if(dy < 0 && dx < 0)
			Game.arrowFrame = 25;
		return Game.arrowFrame;
	}

	// ---- info panel ----

	static void drawUnitInfo(int imageIndex, int nameIndex, int textIndex, int textBank, boolean flasher, boolean showButtons, boolean drawHint)
	{
		// The panel is drawn on every call, and its contents appear in stages as stateTimer grows.
		// Below 0x30 nothing more is drawn, from 0x30 the title is added, and from 145 the body
		// text is added.
		Game.drawPanel(flasher, showButtons);
		if(Game.stateTimer < 0x30)
			return;
		if(imageIndex >= 0)
		{
			// imageIndex is used as a text id within bank nameIndex. Bank 1 is restored right
			// after, since the other text calls here expect it.
			Resources.setTextBank(nameIndex);
			Game.drawText(imageIndex, 0, 5, 92, 20);
			Resources.setTextBank(1);
		}
		if(Game.stateTimer < 145)
			return;
		Resources.setTextBank(textBank);
		byte text[] = Resources.getText(textIndex);
		// Body text is wrapped to 234 pixels and drawn from x 6, so it ends at the right screen
		// edge.
		text = Game.wrapText(text, 1, 6 + 228);
		Game.drawText(text, 1, 6, 114, 20);
		Resources.setTextBank(1);
		if(!drawHint)
			return;
		int innerColor = 0;
		int outerColor = 0;
		// Splits frameCount into four 200-tick phases of an 800-tick cycle. Phases 0 and 2 are
		// yellow and phase 1 is red. For example, frameCount 1250 gives 450, which is phase 2 and
		// yellow.
		int blinkPhase = (int)Game.frameCount % 800;
		blinkPhase /= 200;
		if(blinkPhase == 1)
		{
			innerColor = 0xf81018;
			outerColor = 0x980820;
		} else
		if(blinkPhase == 0 || blinkPhase == 2)
		{
			innerColor = 0xf8f818;
			outerColor = 0xe0c323;
		}
		// tutorial highlights; phase 3 is the blink-off phase
		if(Game.chapter == 0 && Game.stage == 0 && Game.wave < 3 && !Game.survivalMode)
		{
			if(Game.wave == 0 && Game.tutorialStep == 0 && blinkPhase != 3)
				drawFrameBorder(3, 237, 65, 67, innerColor, outerColor);
			if(Game.wave == 0 && Game.tutorialStep == 1)
			{
				// Soft keys are drawn before the border so that the blinking frame sits on top of
				// them.
				Game.drawSoftKeys();
				if(blinkPhase != 3)
					drawFrameBorder(227, 303, 11, 14 + 1, innerColor, outerColor);
			}
			if(Game.wave == 1 && Game.tutorialStep == 1 && blinkPhase != 3)
				drawFrameBorder(181, 263, 43, 7, innerColor, outerColor);
		} else
		if(!Game.survivalMode && Game.chapter == 1 && Game.stage == 0 && Game.wave == 2)
		{
			if(blinkPhase != 3)
				drawFrameBorder(72, 9, 103, 11, innerColor, outerColor);
		} else
		if(!Game.survivalMode && Game.chapter == 1 && Game.stage == 1 && Game.wave == 1 && (Game.tutorialStep == 2 || Game.tutorialStep == 3) && blinkPhase != 3)
			drawFrameBorder(72, 42, 70, 16, innerColor, outerColor);
	}

	/**
	 * True for the first three waves of chapter 0 stage 0 outside survival, and for stage 0 wave 0
	 * of any chapter in any mode.
	 */
	static boolean canShowHint()
	{
		if(Game.chapter == 0 && Game.stage == 0 && Game.wave < 3 && !Game.survivalMode)
			return true;
		return Game.stage == 0 && Game.wave == 0;
	}

	/**
	 * The bar is 49 pixels wide. When the current level has a name text, the name is drawn first
	 * and the bar moves right by its width plus 10. The clip set here is not reset before
	 * returning.
	 */
	static void drawProgressBar(int percent)
	{
		int barWidth = 49;
		byte label[];
		int labelWidth = 0;
		if(Game.levelNameTexts[Game.currentLevel] > 0)
		{
			Resources.setTextBank(Game.levelTextBank);
			label = Resources.getText(Game.levelNameTexts[Game.currentLevel]);
			labelWidth = Game.getTextWidth(label, 1, 0) + 10;
			Game.setClip(76, 44, labelWidth + barWidth + 12, 14);
			Game.drawText(label, 1, 76, 49, 20);
			Resources.setTextBank(1);
		} else
		{
			Game.setClip(74, 47, 61, 11);
		}
		Game.graphics.setColor(0x000000);
		Game.graphics.fillRect(77 + labelWidth, 49, barWidth, 7);
		Game.graphics.setColor(0xffffff);
		Game.graphics.drawRect(76 + labelWidth, 49, barWidth + 1, 7);
		int redWidth = 0;
		int yellowWidth = 0;
		int greenWidth = 0;
		// Fills red up to 12 pixels, then yellow up to 24 more, then green. At 80 percent the fill
		// is 80*49/100 = 39, split as red 12, yellow 24 and green 3. At 50 percent it is 24 (red
		// 12, yellow 12), and at 0 percent red still shows its 2-pixel minimum.
		if(percent > 75)
		{
			redWidth = 12;
			yellowWidth = 24;
			greenWidth = (percent * 49) / 100 - redWidth - yellowWidth;
		} else
		if(percent > 25)
		{
			redWidth = 12;
			yellowWidth = (percent * 49) / 100 - redWidth;
		} else
		{
			redWidth = Math.max(2, (percent * 49) / 100);
		}
		if(greenWidth > 0)
		{
			Game.graphics.setColor(0x00dd00);
			// Each green or yellow run starts with a 2-pixel strip in a blend colour, which
			// softens the seam with the segment before it.
			Game.graphics.fillRect(76 + redWidth + yellowWidth + 1 + labelWidth, 50, greenWidth, 6);
			Game.graphics.setColor(0xaaee00);
			Game.graphics.fillRect(76 + redWidth + yellowWidth + labelWidth, 50, 2, 6);
		}
		if(yellowWidth > 0)
		{
			Game.graphics.setColor(0xeeee00);
			Game.graphics.fillRect(76 + redWidth + 1 + labelWidth, 50, yellowWidth - 1, 6);
			Game.graphics.setColor(0xee9900);
			Game.graphics.fillRect(76 + redWidth + labelWidth, 50, 2, 6);
		}
		if(redWidth > 0)
		{
			Game.graphics.setColor(0xee0000);
			Game.graphics.fillRect(77 + labelWidth, 50, redWidth, 6);
		}
	}

	/**
	 * Draws a rounded frame: an inner-colour ring with single-pixel corner dots, wrapped in
	 * outer-colour lines one pixel outside and one pixel inside it. The outer-colour pixels at the
	 * exact corners round the shape off.
	 */
	private static void drawFrameBorder(int x, int y, int width, int height, int innerColor, int outerColor)
	{
		Game.graphics.setColor(innerColor);
		Game.graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
		Game.graphics.drawLine((x + width) - 1, y + 1, (x + width) - 1, y + 1);
		Game.graphics.drawLine(x + 1, (y + height) - 1, x + 1, (y + height) - 1);
		Game.graphics.drawLine((x + width) - 1, (y + height) - 1, (x + width) - 1, (y + height) - 1);
		Game.graphics.drawLine(x + 1, y, (x + width) - 1, y);
		Game.graphics.drawLine(x + 1, y + height, (x + width) - 1, y + height);
		Game.graphics.drawLine(x, y + 1, x, (y + height) - 1);
		Game.graphics.drawLine(x + width, y + 1, x + width, (y + height) - 1);
		Game.graphics.setColor(outerColor);
		Game.graphics.drawLine(x + 1, y - 1, (x + width) - 1, y - 1);
		Game.graphics.drawLine(x + 1, y + height + 1, (x + width) - 1, y + height + 1);
		Game.graphics.drawLine(x - 1, y + 1, x - 1, (y + height) - 1);
		Game.graphics.drawLine(x + width + 1, y + 1, x + width + 1, (y + height) - 1);
		Game.graphics.drawLine(x + 2, y + 1, (x + width) - 2, y + 1);
		Game.graphics.drawLine(x + 2, (y + height) - 1, (x + width) - 2, (y + height) - 1);
		Game.graphics.drawLine(x + 1, y + 2, x + 1, (y + height) - 2);
		Game.graphics.drawLine((x + width) - 1, y + 2, (x + width) - 1, (y + height) - 2);
		Game.graphics.drawLine(x, y, x, y);
		Game.graphics.drawLine(x + width, y, x + width, y);
		Game.graphics.drawLine(x, y + height, x, y + height);
		Game.graphics.drawLine(x + width, y + height, x + width, y + height);
	}

	static void drawHealthBar()
	{
		int barX = 96;
		int barWidth = 145 - barX;
		int percent = 0;
		// Fill percent is (time - distance) * 100 / time for the current mission, and a time of 0
		// gives 0. For example, time 200 and distance 50 gives 75 percent, a fill of 49*75/100 =
		// 36 pixels.
		if(Game.levelTimes[Game.stageMissions[Game.stage][Game.wave]] == 0)
			percent = 0;
		else
			percent = ((Game.levelTimes[Game.stageMissions[Game.stage][Game.wave]] - Game.levelDistances[Game.stageMissions[Game.stage][Game.wave]]) * 100) / Game.levelTimes[Game.stageMissions[Game.stage][Game.wave]];
		if(percent > 100)
			percent = 100;
		Game.setClip(95, 54, 147, 63);
		Game.graphics.setColor(0x000000);
		Game.graphics.drawLine(barX + 0, 54, (barX + barWidth) - 1, 54);
		Game.graphics.drawLine(barX + 0, 61, (barX + barWidth) - 1, 61);
		Game.graphics.drawLine(barX - 1, 55, barX - 1, 60);
		Game.graphics.drawLine(barX + barWidth, 55, barX + barWidth, 60);
		Game.graphics.setColor(0x3c3c3c);
		Game.graphics.fillRect(barX + 0, 55, barWidth, 6);
		Game.graphics.setColor(0xC968);
		Game.graphics.fillRect(barX + 0, 55, (barWidth * percent) / 100, 6);
	}

	static void drawTimerBar()
	{
		int barX = 96;
		int barWidth = 145 - barX;
		int percent = 0;
		// levelTimes is multiplied by 1000 to compare with elapsedTime. With 60 and 15000 elapsed
		// the result is 75 percent, a 36-pixel blue fill.
		if(Game.levelTimes[Game.currentLevel] == 0)
			percent = 0;
		else
			percent = (100 * (Game.levelTimes[Game.currentLevel] * 1000 - Game.elapsedTime)) / (Game.levelTimes[Game.currentLevel] * 1000);
		if(percent > 100)
			percent = 100;
		Game.setClip(0, 53, 145 + 4, 65);
		Game.graphics.setColor(0x3c3c3c);
		Game.graphics.fillRect(barX + 0, 55, barWidth, 6);
		Game.graphics.setColor(0x000000);
		Game.graphics.drawLine(barX + 0, 54, (barX + barWidth) - 1, 54);
		Game.graphics.drawLine(barX + 0, 61, (barX + barWidth) - 1, 61);
		Game.graphics.drawLine(barX - 1, 55, barX - 1, 60);
		Game.graphics.drawLine(barX + barWidth, 55, barX + barWidth, 60);
		Game.graphics.setColor(0x1440FF);
		Game.graphics.fillRect(barX + 0, 55, (barWidth * percent) / 100, 6);
		// Hud frame 64 is drawn 10 pixels left of the bar, inside the clip set above.
		Sprite.hudSprite.drawFrame(Game.graphics, 64, barX - 10, 54 + 3, 0);
	}

	static void drawExpBar()
	{
		int barX = 96;
		int barWidth = 145 - barX;
		int percent = 0;
		// levelDistances[currentLevel] must be nonzero, since integer division by zero throws
		// ArithmeticException.
		percent = (100 * GameScreen.distanceTo(Game.player)) / Game.levelDistances[Game.currentLevel];
		if(percent > 100)
			percent = 100;
		Game.setClip(0, 53, 145 + 4, 65);
		Game.graphics.setColor(0x3c3c3c);
		Game.graphics.fillRect(barX + 0, 55, barWidth, 6);
		Game.graphics.setColor(0x000000);
		Game.graphics.drawLine(barX + 0, 54, (barX + barWidth) - 1, 54);
		Game.graphics.drawLine(barX + 0, 61, (barX + barWidth) - 1, 61);
		Game.graphics.drawLine(barX - 1, 55, barX - 1, 60);
		Game.graphics.drawLine(barX + barWidth, 55, barX + barWidth, 60);
		Game.graphics.setColor(0xffd11a);
		Game.graphics.fillRect(barX + 0, 55, (barWidth * percent) / 100, 6);
	}

	static void drawBottomMenu()
	{
		int menuY;
		// State 86, or state 73 while summaryTimer is under 500, puts the line at y 77. After
		// chapter 0 stage 1 wave 3, outside survival, it goes at 74, and otherwise at 132. The
		// icon is drawn 5 pixels below the text.
		if(Game.state == 86)
			menuY = 77;
		else
		if(Game.state == 73 && Game.summaryTimer < 500)
			menuY = 77;
		else
		if((Game.chapter > 0 || Game.chapter == 0 && (Game.stage > 1 || Game.stage == 1 && Game.wave >= 3)) && !Game.survivalMode)
			menuY = 74;
		else
			menuY = 132;
		Game.drawTextWithIcon(242, 0, 120, menuY, 17, Game.graphics, Sprite.hudSprite, 72, menuY + 5);
	}

	// ---- save game persistence ----

	static boolean persistState(boolean write)
	{
		boolean ok = true;
		// Survival mode never writes and reports false; loading is still allowed.
		if(Game.survivalMode && write)
			return false;
		byte savedHeader[] = null;
		// When the session cannot supply resume data (not in a game, trial, or progress invalid),
		// the six resume bytes are first read from the stored record. This stops a settings-only
		// save from wiping them.
		if(write)
			if(!Game.inGame || Game.trialVersion || !Game.progressValid)
				savedHeader = readSaveHeader();
		RecordStore recordstore = null;
		// The flag stays true until the finally block, on success, on an early return or on an
		// exception.
		Game.saving = true;
		try
		{
			// Record layout: byte 0 marker 33, 1-7 settings, 8-13 resume data, 14-16 car and
			// unlock flags, 17-40 six big-endian ints, 41-44 unlockedEpisodes, 45-49 awards, 50-52
			// awardFlags, and 53-124 the 72 revealedCells bytes (two chapters of 36).
			byte record[] = new byte[125];
			recordstore = RecordStore.openRecordStore("Driver", true);
			if(write)
			{
				int pos = 0;
				record[pos++] = 33;
				record[pos++] = (byte)Game.language;
				record[pos++] = (byte)Game.soundVolume;
				record[pos++] = (byte)(Game.hintsOn ? 1 : 0);
				record[pos++] = (byte)(Game.soundOn ? 1 : 0);
				record[pos++] = (byte)(Game.vibrationOn ? 1 : 0);
				record[pos++] = (byte)Game.unitsSetting;
				record[pos++] = (byte)(Game.introSeen ? 1 : 0);
				if(Game.inGame && !Game.trialVersion && Game.progressValid)
				{
					record[pos++] = (byte)Game.chapter;
					record[pos++] = (byte)Game.stage;
					record[pos++] = (byte)Game.wave;
					record[pos++] = (byte)Game.resumeCar;
					record[pos++] = (byte)Game.resumeLap;
					record[pos++] = (byte)Game.resumeCheckpoint;
				} else
				if(savedHeader != null)
				{
					record[pos++] = savedHeader[0];
					record[pos++] = savedHeader[1];
					record[pos++] = savedHeader[2];
					record[pos++] = savedHeader[3];
					record[pos++] = savedHeader[4];
					record[pos++] = savedHeader[5];
				} else
				{
					// With no resume source, bytes 8-13 stay at the zeros that new byte[] gives.
					pos += 6;
				}
				record[pos++] = (byte)Game.selectedCar;
				record[pos++] = (byte)(Game.bonusUnlocked ? 1 : 0);
				record[pos++] = (byte)(Game.extraUnlocked ? 1 : 0);
				// Adds whole seconds, truncating each timestamp separately. For example,
				// currentTime 12500 and lastTimeUpdate 9800 add 12 - 9 = 3 seconds.
				Game.playTimeSeconds += (Game.currentTime / 1000L - Game.lastTimeUpdate / 1000L);
				Game.lastTimeUpdate = Game.currentTime;
				// The caps are written back to the Game fields, so they also hold in memory after
				// the save.
				if(Game.statScore > 99999999)
					Game.statScore = 99999999;
				if(Game.money > 99999999)
					Game.money = 99999999;
				if(Game.statWins > 99999999)
					Game.statWins = 99999999;
				if(Game.statRaces > 99999999)
					Game.statRaces = 99999999;
				// Stores distanceDriven * 5 / 1024, and loading applies 1024 * d / 5. For example,
				// 2048 is stored as 10 and reloads as 2048, but 1000 is stored as 4 and reloads as
				// 819.
				int distance = (int)((Game.distanceDriven * 5L) / 1024L);
				if(distance > 99999999)
					distance = 99999999;
				if(Game.playTimeSeconds > 99999999)
					Game.playTimeSeconds = 99999999;
				record[pos++] = (byte)(Game.statScore >> 24 & 0xff);
				record[pos++] = (byte)(Game.statScore >> 16 & 0xff);
				record[pos++] = (byte)(Game.statScore >> 8 & 0xff);
				record[pos++] = (byte)(Game.statScore >> 0 & 0xff);
				record[pos++] = (byte)(Game.money >> 24 & 0xff);
				record[pos++] = (byte)(Game.money >> 16 & 0xff);
				record[pos++] = (byte)(Game.money >> 8 & 0xff);
				record[pos++] = (byte)(Game.money >> 0 & 0xff);
				record[pos++] = (byte)(Game.statWins >> 24 & 0xff);
				record[pos++] = (byte)(Game.statWins >> 16 & 0xff);
				record[pos++] = (byte)(Game.statWins >> 8 & 0xff);
				record[pos++] = (byte)(Game.statWins >> 0 & 0xff);
				record[pos++] = (byte)(Game.statRaces >> 24 & 0xff);
				record[pos++] = (byte)(Game.statRaces >> 16 & 0xff);
				record[pos++] = (byte)(Game.statRaces >> 8 & 0xff);
				record[pos++] = (byte)(Game.statRaces >> 0 & 0xff);
				record[pos++] = (byte)(distance >> 24 & 0xff);
				record[pos++] = (byte)(distance >> 16 & 0xff);
				record[pos++] = (byte)(distance >> 8 & 0xff);
				record[pos++] = (byte)(distance >> 0 & 0xff);
				record[pos++] = (byte)(Game.playTimeSeconds >> 24 & 0xff);
				record[pos++] = (byte)(Game.playTimeSeconds >> 16 & 0xff);
				record[pos++] = (byte)(Game.playTimeSeconds >> 8 & 0xff);
				record[pos++] = (byte)(Game.playTimeSeconds >> 0 & 0xff);
				// Before saving, the current chapter's unlocked count is raised to at least stage
				// + 1.
				if(Game.unlockedEpisodes[Game.chapter] < Game.stage + 1)
					Game.unlockedEpisodes[Game.chapter] = (byte)(Game.stage + 1);
				System.arraycopy(Game.unlockedEpisodes, 0, record, pos, 4);
				pos += 4;
				record[pos++] = Game.awardFirst;
				record[pos++] = Game.awardSecond;
				record[pos++] = Game.awardThird;
				record[pos++] = Game.awardFourth;
				record[pos++] = Game.awardFifth;
				System.arraycopy(Game.awardFlags, 0, record, pos, 3);
				pos += 3;
				System.arraycopy(Game.revealedCells, 0, record, pos, 72);
				// The store keeps one record. The first save adds it, and later saves overwrite
				// record id 1.
				if(recordstore.getNumRecords() == 0)
					recordstore.addRecord(record, 0, record.length);
				else
					recordstore.setRecord(1, record, 0, record.length);
			} else
			{
				// An empty store closes and returns false. The reference is nulled so the finally
				// block does not close it again.
				if(recordstore.getNumRecords() == 0)
				{
					recordstore.closeRecordStore();
					recordstore = null;
					System.gc();
					return false;
				} else
				{
					record = recordstore.getRecord(1);
				}
				int pos = 0;
				// A record whose first byte is not 33 returns true and leaves every Game field
				// unchanged.
				if(record[pos++] != 33)
					return true;
				Game.language = record[pos++];
				Game.soundVolume = record[pos++];
				Game.hintsOn = record[pos++] != 0;
				Game.soundOn = record[pos++] != 0;
				Game.vibrationOn = record[pos++] != 0;
				Game.unitsSetting = record[pos++];
				Game.introSeen = record[pos++] != 0;
				Game.chapter = record[pos++];
				Game.stage = record[pos++];
				Game.wave = record[pos++];
				Game.resumeCar = record[pos++];
				Game.resumeLap = record[pos++];
				Game.resumeCheckpoint = record[pos++];
				Game.selectedCar = record[pos++];
				Game.bonusUnlocked = record[pos++] == 1;
				Game.extraUnlocked = record[pos++] == 1;
				// Each byte is masked with 0xff before shifting, so bytes of 128 or more do not
				// sign-extend into the higher bytes of the int.
				Game.statScore = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				Game.money = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				Game.statWins = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				Game.statRaces = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				int distance = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				Game.distanceDriven = 1024L * distance / 5;
				Game.playTimeSeconds = (record[pos++] & 0xff) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | (record[pos++] & 0xff) << 0;
				System.arraycopy(record, pos, Game.unlockedEpisodes, 0, 4);
				pos += 4;
				Game.awardFirst = record[pos++];
				Game.awardSecond = record[pos++];
				Game.awardThird = record[pos++];
				Game.awardFourth = record[pos++];
				Game.awardFifth = record[pos++];
				System.arraycopy(record, pos, Game.awardFlags, 0, 3);
				pos += 3;
				System.arraycopy(record, pos, Game.revealedCells, 0, 72);
			}
			// The return still runs the finally block, which closes the store and clears
			// Game.saving.
			return true;
		}
		catch(InvalidRecordIDException e)
		{
			// Any record-store failure makes the method return false after cleanup.
			ok = false;
		}
		catch(RecordStoreException e)
		{
			ok = false;
		}
		finally
		{
			if(recordstore != null)
				try
				{
					recordstore.closeRecordStore();
				}
				catch(RecordStoreException e) { }
			recordstore = null;
			System.gc();
			Game.saving = false;
		}
		return ok;
	}

	/**
	 * Reads bytes 8-13 (chapter, stage, wave, car, lap, checkpoint) from the first enumerated
	 * record. If the marker byte is not 33, the array comes back unfilled.
	 */
	private static byte[] readSaveHeader()
	{
		byte header[] = new byte[6];
		RecordEnumeration recordenumeration = null;
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("Driver", true);
			recordenumeration = recordstore.enumerateRecords(null, null, false);
			int recordId = recordenumeration.nextRecordId();
			byte record[];
			if((record = recordstore.getRecord(recordId))[0] == 33)
			{
				header[0] = record[8];
				header[1] = record[9];
				header[2] = record[10];
				header[3] = record[11];
				header[4] = record[12];
				header[5] = record[13];
			}
		}
		catch(Exception exception)
		{
			// Any failure, including an empty store, returns null, once the store is closed below.
			// The caller then leaves the resume bytes zeroed.
			if(recordenumeration != null)
				recordenumeration.reset();
			header = null;
		}
		// The enumeration is destroyed and the store closed outside the try, so this cleanup runs
		// after both success and failure.
		if(recordenumeration != null)
			recordenumeration.destroy();
		if(recordstore != null)
			try
			{
				recordstore.closeRecordStore();
			}
			catch(RecordStoreException e) { }
		recordstore = null;
		System.gc();
		return header;
	}

	// ---- pre-rendered frame-to-frame sprite system ----

	static void buildSpriteFrames(int slot, int bodyEntity, int bodyFrame, int accessoryEntity, int accessoryFrame, int numSteps)
	{
		int accessoryX = 0;
		int accessoryY = 0;
		int bodyLeft = 0;
		int bodyTop = 0;
		int canvasWidth = 0;
		int canvasHeight = 0;
		int bounds[] = new int[4];
		// getFrameBounds fills left, top, right and bottom, which gives the body's canvas size
		// from right - left and bottom - top.
		Game.sprites[bodyEntity].getFrameBounds(bounds, bodyFrame, 0, 0, 0);
		bodyLeft = bounds[0];
		bodyTop = bounds[1];
		canvasWidth = bounds[2] - bodyLeft;
		canvasHeight = bounds[3] - bodyTop;
		// The accessory's bounds are offset by the body's top-left and merged into a union box.
		// For a body of (-10,-20,10,0) and an accessory of (-4,-28,4,-18), the shifted accessory
		// is (-14,-48,-6,-38). The canvas grows to 24x48 with bodyLeft -14 and bodyTop -48.
		if(accessoryEntity >= 0)
		{
			Game.sprites[accessoryEntity].getFrameBounds(bounds, accessoryFrame, 0, 0, 0);
			accessoryX = bodyLeft;
			accessoryY = bodyTop;
			bounds[0] += accessoryX;
			bounds[2] += accessoryX;
			bounds[1] += accessoryY;
			bounds[3] += accessoryY;
			if(bounds[0] < bodyLeft)
			{
				canvasWidth += bodyLeft - bounds[0];
				bodyLeft = bounds[0];
			}
			if(bounds[1] < bodyTop)
			{
				canvasHeight += bodyTop - bounds[1];
				bodyTop = bounds[1];
			}
			if(bounds[2] > bodyLeft + canvasWidth)
				canvasWidth = bounds[2] - bodyLeft;
			if(bounds[3] > bodyTop + canvasHeight)
				canvasHeight = bounds[3] - bodyTop;
		}
		// The canvas is filled with the key colour 0xff00ff so that pixels not covered by either
		// sprite can be found after the copy.
		Image image = Image.createImage(canvasWidth, canvasHeight);
		Graphics graphics = image.getGraphics();
		int transparentColor = 0xff00ff;
		graphics.setColor(0xff00ff);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		if(accessoryEntity >= 0)
			Game.sprites[accessoryEntity].drawFrame(graphics, accessoryFrame, -bodyLeft + accessoryX, -bodyTop + accessoryY, 0);
		Game.sprites[bodyEntity].drawFrame(graphics, bodyFrame, -bodyLeft, -bodyTop, 0);
		// Reads the canvas pixels into Game.pixelBuffer with a scanline of canvasWidth. The buffer
		// must hold at least canvasWidth*canvasHeight ints.
		Game.copyPixels(image, Game.pixelBuffer, 0, canvasWidth, 0, 0, canvasWidth, canvasHeight);
		System.gc();
		int pixels[] = new int[canvasWidth * canvasHeight];
		// Keeps two bytes per step: the scaled top-left offset that drawSprite adds. Each scaled
		// offset must fit in -128..127.
		byte offsets[] = new byte[numSteps << 1];
		Image frames[] = new Image[numSteps];
		int scale;
		for(int i = 0; i < numSteps; i++)
		{
			// scale in 12-bit fixed point
			scale = (4096 * (i + 1)) / numSteps;
			// Frame i is (i+1)/numSteps of full size, at least 1x1. With 4 steps, step 0 has scale
			// 1024, so a 24x48 canvas becomes 6x12.
			int frameWidth = (scale * canvasWidth) >> 12;
			int frameHeight = (scale * canvasHeight) >> 12;
			if(frameWidth < 1)
				frameWidth = 1;
			if(frameHeight < 1)
				frameHeight = 1;
			offsets[i << 1] = (byte)((scale * bodyLeft) >> 12);
			offsets[(i << 1) + 1] = (byte)((scale * bodyTop) >> 12);
			for(int y = 0; y < frameHeight; y++)
			{
				for(int x = 0; x < frameWidth; x++)
				{
					// Nearest-neighbour sampling from the centre: source = (dest - half dest) *
					// 4096 / scale + half canvas, clamped to the canvas.
					int srcX = (((x - (frameWidth >> 1)) << 12) / scale + (canvasWidth >> 1)) - 0;
					int srcY = (((y - (frameHeight >> 1)) << 12) / scale + (canvasHeight >> 1)) - 0;
					if(srcX < 0)
						srcX = 0;
					if(srcX >= canvasWidth)
						srcX = canvasWidth - 1;
					if(srcY < 0)
						srcY = 0;
					if(srcY >= canvasHeight)
						srcY = canvasHeight - 1;
					int pixel = Game.pixelBuffer[srcX + srcY * canvasWidth];
					// Setting a key-colour pixel to 0xff00ff clears its alpha byte to zero, so
					// createRGBImage with processAlpha true makes it fully transparent.
					if((pixel & 0xffffff) == transparentColor)
						pixel = 0xff00ff;
					pixels[x + y * frameWidth] = pixel;
				}

			}
			// The pixels array is sized for the full canvas and refilled for every step; each
			// smaller frame uses only its first frameWidth*frameHeight entries.
			frames[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
		}

		// Stores the ladder under slot. drawSprite later picks one frame from frames and its
		// offset pair from offsets by index.
		Game.scaledOffsets[slot] = offsets;
		Game.scaledFrames[slot] = frames;
		System.gc();
	}

	/**
	 * Returns the ladder index it drew, or 0 when it returns early. A scale of 0 or less gives
	 * frame (0*n - 1) >> 12 = -1, which takes the early return.
	 */
	static int drawSprite(int slot, int scale, int x, int y, int flip)
	{
		if(slot < 0 || slot > Game.scaledFrames.length)
			return 0;
		Image frames[] = Game.scaledFrames[slot];
		int numSteps = frames.length;
		if(scale > 4096)
			scale = 4096;
		// scale is a 12-bit fraction of full size, with 4096 meaning 1.0. The -1 maps exactly 4096
		// into the last frame; e.g. 8 frames: 4096*8-1 >> 12 = 7, and 2048*8-1 >> 12 = 3.
		int frame = (scale * numSteps - 1) >> 12;
		int offsetIndex = frame << 1;
		if(frame < 0 || frame > frames.length)
			return 0;
		if(frame < 0 || frame > frames.length)
			return 0;
		byte offsets[] = Game.scaledOffsets[slot];
		// Adds the scaled top-left offset recorded by buildSpriteFrames, so x and y place the
		// sprite's origin and not the image corner.
		x += offsets[offsetIndex];
		y += offsets[offsetIndex + 1];
		Image image = frames[frame];
		// flip indexes Sprite.transforms. Anchor 0 is treated by MIDP as TOP|LEFT.
		Game.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[flip], x, y, 0);
		return frame;
	}

	// ---- menu selection with repeat-key handling ----

	static boolean updateSelection(int menuIndex, int itemCount, int upKey, int upKeyAlt, int downKey, int downKeyAlt, boolean wrap)
	{
		// Confirm: with a key pressed and any of keys 5, 11 or 18 down, the method plays sound 4
		// (if selectable) and returns true without moving the cursor. A sound failure is ignored.
		if(Game.keyPressed && (Game.keyStates[5] < 0 || Game.keyStates[11] < 0 || Game.keyStates[18] < 0))
		{
			if(Game.selectable)
				try
				{
					Resources.stopSound(0);
					System.out.println(" SOUND CONFIRMATIONNNNNNNNNNNNNNNNNNNNNNNNN");
					Resources.playSound(4, 0, 1);
				}
				catch(Exception exception) { }
			return true;
		}
		// previousCursor is kept so that drawMenuItems can repaint the row the cursor leaves.
		Game.previousCursor = Game.menuCursor[menuIndex];
		// Up and down pressed in the same frame cancel out, though the menu is still marked dirty.
		if(Game.keyStates[upKey] < 0 || Game.keyStates[upKeyAlt] < 0)
		{
			Game.menuCursor[menuIndex]--;
			Game.menuDirty[menuIndex] = true;
		}
		if(Game.keyStates[downKey] < 0 || Game.keyStates[downKeyAlt] < 0)
		{
			Game.menuCursor[menuIndex]++;
			Game.menuDirty[menuIndex] = true;
		}
		// Wraps or clamps the cursor. With 5 items, moving up from 0 gives 4 when wrap is set and
		// 0 otherwise.
		if(Game.menuCursor[menuIndex] < 0)
			if(wrap)
				Game.menuCursor[menuIndex] = itemCount - 1;
			else
				Game.menuCursor[menuIndex] = 0;
		if(Game.menuCursor[menuIndex] > itemCount - 1)
			if(wrap)
				Game.menuCursor[menuIndex] = 0;
			else
				Game.menuCursor[menuIndex] = itemCount - 1;
		return false;
	}

	// ---- menu screen backdrop ----

	static void drawBackdrop(Graphics graphics, Image bg)
	{
		// Draws a black band from y 128 for 164 pixels and two orange lines at 127 and 292.
		// setColor ignores the top byte, so 0xfffeb121 draws as 0xfeb121.
		graphics.drawImage(bg, 0, 0, 0);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 128, 240, 128 + 36);
		graphics.setColor(0xfffeb121);
		graphics.drawLine(0, 128 - 1, 240, 128 - 1);
		graphics.drawLine(0, 292, 240, 292);
		for(int i = 0; i < 15; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				// Row 293 + j of the gradient is drawn 4 - j times with alpha. The translucent
				// layers stack, from four at y 293 down to one at y 296, so the strip fades
				// downward.
				for(int k = 4; k > j; k--)
					graphics.drawRGB(Game.gradientRow, 0, 16, i * 16, (128 + 165) + j, 16, 1, true);

			}

		}

	}

	// ---- sound / vibration / hint toggles ----

	static boolean toggleOption(int index) throws Exception
	{
		boolean changed = false;
		// Each option changes only while one of keys 5, 11 or 18 is down, and returns false
		// otherwise. An index other than 0, 1 or 2 also returns false. The method declares throws
		// Exception, so callers must catch.
		if(index == 0)
		{
			if(Game.keyStates[5] >= 0 && Game.keyStates[11] >= 0 && Game.keyStates[18] >= 0)
				return false;
			Game.soundOn = !Game.soundOn;
			Game.applySoundSetting();
			changed = true;
		} else
		if(index == 1)
		{
			if(Game.keyStates[5] >= 0 && Game.keyStates[11] >= 0 && Game.keyStates[18] >= 0)
				return false;
			Game.vibrationOn = !Game.vibrationOn;
			// Turning vibration on vibrates once for 400 as feedback; turning it off does not.
			if(Game.vibrationOn)
			{
				System.out.println("VIBRATION IN MAINMENU ");
				Game.vibrate(400);
			}
			changed = true;
		} else
		if(index == 2)
		{
			if(Game.keyStates[5] >= 0 && Game.keyStates[11] >= 0 && Game.keyStates[18] >= 0)
				return false;
			Game.hintsOn = !Game.hintsOn;
			changed = true;
		}
		return changed;
	}

	static boolean handleMenuItem(int menuIndex, int textOffset)
	{
		// On the first call the cursor resets to 0, the cursor is placed and the full screen is
		// drawn. Later calls repaint only when the menu is marked dirty.
		if(Game.menuInit)
		{
			Game.menuCursor[menuIndex] = 0;
			Game.menuInit = false;
			Game.setClip(0, 0, 240, 320);
			Game.placeMenuCursor(68, 204 + Game.menuCursor[menuIndex] * 19);
			Game.drawMenuBackground(false);
			Game.drawText(textOffset + 0, 0, 18, 145, 6);
			GameRenderer.drawSoftKey(117, false);
			GameRenderer.drawSoftKey(119, true);
			Game.setClip(0, 0, 240, 320);
		} else
		if(Game.menuDirty[menuIndex])
		{
			Game.drawMenuBackground(false);
			Game.drawText(textOffset + 0, 0, 18, 145, 6);
			GameRenderer.drawSoftKey(117, false);
			GameRenderer.drawSoftKey(119, true);
		}
		// The two items are texts 111 and 112 at y 204 and 223 (19 pixels apart); the cursor is
		// drawn before them.
		Game.moveMenuCursor(68, 204 + Game.menuCursor[menuIndex] * 19);
		Game.drawMenuCursor(Game.menuCursorX, Game.menuCursorY, true, 0);
		Game.drawText(111, 0, 68, 204, 6);
		Game.drawText(112, 0, 68, 204 + 19, 6);
		// Key 19 leaves the menu: it resets the cursor and returns true. Otherwise keys 1 and 8
		// move up, keys 2 and 14 move down, and the cursor wraps over the 2 items.
		if(Game.keyStates[19] < 0)
		{
			Game.menuCursor[menuIndex] = 0;
			return true;
		}
		return updateSelection(menuIndex, 2, 1, 8, 2, 14, true);
	}

	// ---- help / about screen ----

	static void drawInfoScreen(boolean simple)
	{
		// progress count doubles as the topic index
		int topic = 0;
		Game.infoEmpty = false;
		if(!simple)
		{
			// Sums unlocked counts of earlier chapters and adds the stage. For example, chapter 1
			// with unlockedEpisodes[0] = 5 and stage 2 gives topic 7. Topic 0 outside survival
			// shows the empty page instead.
			for(int i = 0; i < Game.chapter; i++)
				topic += Game.unlockedEpisodes[i];

			topic += Game.stage;
			if(topic == 0 && !Game.survivalMode)
			{
				Game.infoEmpty = true;
				Game.drawEmptyInfo(Game.graphics);
				return;
			}
		}
		Game.setClip(0, 0, 240, 320);
		// The simple page only draws the menu background and returns.
		if(simple)
		{
			Game.drawMenuBackground(true);
			return;
		}
		GameRenderer.drawBackdrop(Game.graphics, Game.menuImage);
		// per topic: title text, body text, footer image, picture frame, extra sprite
		short topics[][] = {
			{
				116, 117, -1, 1, -1
			}, {
				128, 129, -1, -1, -1
			}, {
				98, 99, -1, -1, -1
			}, {
				102, 103, -1, -1, -1
			}, {
				118, 119, -1, 0, -1
			}, {
				134, 135, -1, -1, 2
			}, {
				132, 133, -1, -1, 1
			}, {
				106, 107, -1, -1, -1
			}, {
				130, 131, -1, -1, -1
			}, {
				138, 139, -1, -1, 0
			}, {
				110, 111, -1, -1, -1
			}, {
				112, 113, -1, -1, -1
			}, {
				140, 141, -1, 4, -1
			}, {
				114, 115, -1, -1, -1
			}, {
				124, 125, -1, 3, -1
			}
		};
		int textY = 100 + 3;
		// In survival the topic is the first row whose picture frame equals getTopicIndex().
		// Setting index to the length ends the loop. With no match, the computed topic stays.
		if(Game.survivalMode)
		{
			for(int index = 0; index < topics.length; index++)
				if(Game.getTopicIndex() == topics[index][3])
				{
					topic = index;
					index = topics.length;
				}

		}
		// Trial builds, and topics beyond the table, show the general texts 96 and 97 instead.
		if(Game.trialVersion || topic >= topics.length)
		{
			Game.drawText(96, 0, 13, 52, 20);
			Game.drawText(Game.wrapText(Resources.getText(97), 1, 220), 1, 13, 160, 6);
		} else
		{
			try
			{
				// Each image is loaded from its archive only when needed, drawn once, then
				// unloaded and collected straight away, so no sprite stays resident. The picture
				// also pushes the body text down by its height plus 10.
				if(Game.sprites[26] == null && topics[topic][3] != -1)
				{
					Resources.openArchive("/6");
					Game.loadAsset(26, true);
					Resources.closeArchive();
				}
				if(topics[topic][3] != -1 && Game.sprites[26] != null)
				{
					Game.sprites[26].drawFrame(Game.graphics, topics[topic][3], 120, 115, 0);
					textY += 10 + Game.sprites[26].getFrameHeight(topics[topic][3]);
					Game.unloadAsset(26);
					System.gc();
				}
				// Every row has -1 in column 2, so this never loads a footer itself. A footerImage
				// that is already set is still tiled at x 0 and 176, then dropped.
				if(Game.footerImage == null && topics[topic][2] != -1)
				{
					Resources.openArchive("/5");
					Game.footerImage = Resources.loadImage(topics[topic][2]);
					Resources.closeArchive();
				}
				if(Game.footerImage != null)
				{
					for(int x = 0; x < 240; x += 176)
						Game.graphics.drawImage(Game.footerImage, x, 293, 36);

					Game.footerImage = null;
					System.gc();
				}
				// The extra sprite lives in slot 3 + n, gets colour index 2, and is drawn as frame
				// 1 at (0, 220).
				if(topics[topic][4] != -1 && Game.sprites[3 + topics[topic][4]] == null)
				{
					Resources.openArchive("/6");
					Game.loadAsset(3 + topics[topic][4], false);
					Game.sprites[3 + topics[topic][4]].colorIndex = 2;
					Resources.closeArchive();
				}
				if(topics[topic][4] != -1 && Game.sprites[3 + topics[topic][4]] != null)
				{
					Game.sprites[3 + topics[topic][4]].drawFrame(Game.graphics, 1, 0, 220, 0);
					Game.unloadAsset(3 + topics[topic][4]);
					System.gc();
				}
			}
			catch(Exception e)
			{
			}
			Game.drawText(topics[topic][0], 0, 13, 50, 20);
			// Any exception above skips the remaining images, but the title and wrapped body text
			// are still drawn.
			Game.drawText(Game.wrapText(Resources.getText(topics[topic][1]), 1, 220), 1, 13, textY, 20);
		}
	}

	/**
	 * Rows are 19 pixels apart from y 145. Step 0 draws every item and marks the menu dirty, and
	 * step 1 repaints only the old and new cursor rows.
	 */
	static void drawMenuItems(int menuText[])
	{
		if(Game.menuInit)
		{
			Game.placeMenuCursor(0, 0 + Game.menuCursor[Game.menuLevel] * 19);
			Game.menuInit = false;
			Game.stateStep = 0;
			Game.setClip(0, 0, 240, 320);
			Game.drawMenuBackground(false);
		}
		if(Game.stateStep == 0)
		{
			// The step only advances to 1 when frameStep is below 4096; otherwise step 0 repeats
			// its full draw on the next call.
			if(Game.frameStep < 4096)
			{
				Game.setClip(0, 0, 240, 320);
				Game.refreshCanvas(true, true);
				Game.stateStep++;
			}
			Game.sprites[0].colorIndex = 0;
			for(int i = 0; i < menuText.length; i++)
			{
				Game.sprites[0].colorIndex = 0;
				Game.drawText(menuText[i], 0, 18, 145 + i * 19, 6);
			}

			Game.menuDirty[Game.menuLevel] = true;
		}
		if(Game.stateStep == 1)
		{
			// The menu's dirty flag triggers redrawing the old row.
			if(Game.menuDirty[Game.menuLevel])
			{
				Game.clearMenuRow(Game.menuCursorY);
				Game.drawText(menuText[Game.previousCursor], 0, 18, 145 + Game.previousCursor * 19, 6);
			}
			Game.moveMenuCursor(18, 145 + Game.menuCursor[Game.menuLevel] * 19);
			Game.drawMenuCursor(Game.menuCursorX, Game.menuCursorY, true, 0);
			Game.drawText(menuText[Game.menuCursor[Game.menuLevel]], 0, 18, 145 + Game.menuCursor[Game.menuLevel] * 19, 6);
		}
		// The dirty flag is cleared on every call, so each updateSelection change is repainted
		// exactly once.
		Game.menuDirty[Game.menuLevel] = false;
	}

	// ---- number formatting ----

	// writes the number right-aligned into the shared buffer, followed by an optional suffix text
	private static void formatNumber(int value, int suffixText, int decimals)
	{
		// The buffer is filled from its end backwards: suffix first, then a space, then digits.
		// For value 1234567 with suffix 66 the result is "1 234 567 " followed by the suffix text.
		int pos = Game.numberBuffer.length - 1;
		boolean negative = false;
		int digits = 0;
		if(value < 0)
		{
			negative = true;
			value = -value;
		}
		if(suffixText >= 0)
		{
			byte suffix[] = Resources.getText(suffixText);
			int length = suffix.length;
			System.arraycopy(suffix, 0, Game.numberBuffer, (pos - length) + 1, length);
			pos -= length;
			Game.numberBuffer[pos--] = 32;
		}
		do
		{
			digits++;
			Game.numberBuffer[pos--] = (byte)(value % 10 + 48);
			value /= 10;
			// The point goes in after the given number of digits, so 1234 with 2 decimals gives
			// "12.34". Small values get no leading zero: 5 with 1 decimal gives ".5", and 5 with 2
			// decimals gives "5".
			if(decimals == digits)
				Game.numberBuffer[pos--] = 46;
			// suffix texts 66 and 75 get their digits grouped by three
			if(value > 0 && (suffixText == 66 || suffixText == 75) && digits % 3 == 0)
				Game.numberBuffer[pos--] = 32;
		} while(pos >= 0 && value > 0);
		// The minus sign is only written if the buffer still has room; numberStart then marks the
		// first used byte.
		if(negative && pos >= 0)
			Game.numberBuffer[pos--] = 45;
		Game.numberStart = pos + 1;
		Game.numberEnd = Game.numberBuffer.length;
	}

	static final int drawNumber(int value, int suffixText, int decimals, int font, int x, int y, int anchor)
	{
		formatNumber(value, suffixText, decimals);
		// Limits drawText to the filled tail of the buffer, then resets the range to -1 so later
		// drawText calls see the whole array again.
		Sprite.textStart = Game.numberStart;
		Sprite.textEnd = Game.numberEnd;
		Game.drawText(Game.numberBuffer, font, x, y, anchor);
		Sprite.textStart = -1;
		Sprite.textEnd = -1;
		return Sprite.lastWidth;
	}

	// returns the position where the line starting at start has to be broken
	static final int wrapText(byte text[], int font, int start, int maxWidth)
	{
		// Measures word by word. A space after a word adds that word's width, and each further
		// space adds metrics[3]. The scan stops at the end or a newline, and breakPos remembers
		// the last space after a word that fit.
		int pos = start;
		int length = text.length;
		boolean inWord = true;
		boolean hasBreak = false;
		int width = 0;
		int breakPos = pos;
		int wordStart = pos;
		while(true)
		{
			if(width >= maxWidth && !hasBreak)
				return breakPos;
			if(pos == length || text[pos] == '\n')
				break;
			if(inWord)
			{
				if(text[pos] == ' ')
				{
					Game.sprites[font].measureText(text, wordStart, pos);
					width += Sprite.lastWidth;
					// If the first word alone is too wide, the space after it is returned, so an
					// overlong word stays whole on its line.
					if(width >= maxWidth)
					{
						if(hasBreak)
							return breakPos;
						return pos;
					}
					breakPos = pos;
					inWord = false;
					hasBreak = true;
					continue;
				}
				pos++;
				continue;
			}
			if(text[pos] == ' ')
			{
				width += Game.sprites[font].metrics[3];
				pos++;
				continue;
			}
			wordStart = pos;
			inWord = true;
		}
		if(inWord)
		{
			Game.sprites[font].measureText(text, wordStart, pos);
			width += Sprite.lastWidth;
		}
		// If everything up to the end or newline fits, that position is returned. For words 10
		// wide, spaces 4 and max 20, "ab cd" reaches 24 and breaks at 2.
		if(width < maxWidth)
			return pos;
		return breakPos;
	}

	// ---- effect particles ----

	static void resetEffects()
	{
		// A life of -1 marks a slot as free; every loop treats life >= 0 as a live effect.
		for(int i = 0; i < 16; i++)
			Game.effectLife[i] = -1;

	}

	/**
	 * This public form always creates an animated effect with no growth.
	 */
	static void addEffect(int road, int segment, int x, int y, int z, int velX, int velY, int velZ, 
			int life, int sprite, int animTime, int animPeriod, int gravity, int scale, boolean bounces)
	{
		addEffect(road, segment, x, y, z, velX, velY, velZ, life, sprite, animTime, animPeriod, gravity, scale, bounces, true, 0);
	}

	private static void addEffect(int road, int segment, int x, int y, int z, int velX, int velY, int velZ, 
			int life, int sprite, int animTime, int animPeriod, int gravity, int scale, boolean bounces, boolean animated, 
			int growth)
	{
		// The cursor advances before writing, so the slot after the last one is overwritten
		// whether or not it is still alive. The first effect after allocEffectArrays lands in slot
		// 1.
		Game.effectCursor++;
		if(Game.effectCursor >= 16)
			Game.effectCursor = 0;
		Game.effectRoads[Game.effectCursor] = road;
		Game.effectSegments[Game.effectCursor] = segment;
		Game.effectX[Game.effectCursor] = x;
		Game.effectY[Game.effectCursor] = y;
		Game.effectZ[Game.effectCursor] = z;
		Game.effectVelX[Game.effectCursor] = velX;
		Game.effectVelY[Game.effectCursor] = velY;
		Game.effectVelZ[Game.effectCursor] = velZ;
		Game.effectLife[Game.effectCursor] = life;
		Game.effectSprite[Game.effectCursor] = sprite;
		Game.effectAnimTime[Game.effectCursor] = animTime;
		Game.effectAnimPeriod[Game.effectCursor] = animPeriod;
		Game.effectReserved[Game.effectCursor] = -123456;
		Game.effectGravity[Game.effectCursor] = gravity;
		Game.effectScale[Game.effectCursor] = scale;
		Game.effectBounces[Game.effectCursor] = bounces;
		Game.effectGrowth[Game.effectCursor] = growth;
		Game.effectAnimated[Game.effectCursor] = animated;
		// Normalizing at once keeps a y outside 0..1024 from leaving the effect on the wrong
		// segment.
		normalizeEffectPos(Game.effectCursor);
	}

	static void updateEffects(int elapsed)
	{
		for(int j = 0; j < 16; j++)
			if(Game.effectLife[j] >= 0)
			{
				// Velocity is applied as (v * elapsed >> 12) / 40. For example, velocity 4096 over
				// 40 gives (4096*40 >> 12) / 40 = 1 unit.
				Game.effectX[j] += ((Game.effectVelX[j] * elapsed) >> 12) / 40;
				Game.effectY[j] += ((Game.effectVelY[j] * elapsed) >> 12) / 40;
				Game.effectZ[j] += ((Game.effectVelZ[j] * elapsed) >> 12) / 40;
				if(Game.effectZ[j] < 0)
				{
					// A bounce clamps z to 0 and reverses the vertical speed at two thirds, so -90
					// becomes 60. Without bouncing, life drops to 0 here and the subtraction below
					// frees the slot when elapsed is positive.
					if(Game.effectBounces[j])
					{
						Game.effectZ[j] = 0;
						Game.effectVelZ[j] = -((Game.effectVelZ[j] * 2) / 3);
					} else
					{
						Game.effectLife[j] = 0;
					}
				} else
				{
					Game.effectVelZ[j] -= (Game.effectGravity[j] * elapsed) >> 12;
				}
				normalizeEffectPos(j);
				Game.effectLife[j] -= elapsed;
				if(Game.effectGrowth[j] > 0 || Game.effectAnimated[j])
				{
					// Animation time wraps by one period before elapsed is added, so it can exceed
					// the period by up to one frame.
					if(Game.effectAnimTime[j] > Game.effectAnimPeriod[j])
						Game.effectAnimTime[j] -= Game.effectAnimPeriod[j];
					Game.effectAnimTime[j] += elapsed;
				}
			}

	}

	// keeps the y position within one 1024-unit segment
	private static void normalizeEffectPos(int i)
	{
		// The test is > 1024, so a y of exactly 1024 stays as it is. For example, 2100 becomes 52
		// with the segment raised by 2.
		for(; Game.effectY[i] > 1024; Game.effectY[i] -= 1024)
			Game.effectSegments[i]++;

		for(; Game.effectY[i] < 0; Game.effectY[i] += 1024)
			Game.effectSegments[i]--;

	}

	static void drawEffects()
	{
		for(int i = 0; i < 16; i++)
			if(Game.effectLife[i] >= 0)
			{
				// Only effects on the player's track and within 6 segments ahead of slotSegment[0]
				// are projected.
				int tileOffset = Game.effectSegments[i] - Game.slotSegment[0];
				if(tileOffset < 6 && tileOffset >= 0 && Game.effectRoads[i] == Game.player.track)
				{
					int info[] = new int[4];
					// projectPoint fills info; this code uses info[0] and info[1] as screen
					// position and info[2] times the effect's scale as sprite scale.
					if(GameScreen.projectPoint(info, tileOffset, Game.effectX[i], Game.effectY[i], Game.effectZ[i], true))
					{
						if(Game.effectAnimated[i])
						{
							Game.drawAnimatedSprite(Game.effectSprite[i], info[2] * Game.effectScale[i], info[0], info[1], 0, Game.effectAnimTime[i], Game.effectAnimPeriod[i]);
						} else
						{
							int scale = info[2] * Game.effectScale[i];
							// A growing sprite gets scale * (1 + 2 * t / period). At half the
							// period it is drawn at twice its base scale.
							if(Game.effectGrowth[i] > 0)
								scale += (scale * Game.effectAnimTime[i] * 2) / Game.effectAnimPeriod[i];
							drawSprite(Game.effectSprite[i], scale, info[0], info[1], 0);
						}
					}
				}
			}

	}

	static void allocEffectArrays()
	{
		// Creates 18 parallel arrays of 16 slots and marks every slot free. This must run before
		// any add, update or draw call.
		Game.effectCursor = 0;
		Game.effectRoads = new int[16];
		Game.effectSegments = new int[16];
		Game.effectX = new int[16];
		Game.effectY = new int[16];
		Game.effectZ = new int[16];
		Game.effectVelX = new int[16];
		Game.effectVelY = new int[16];
		Game.effectVelZ = new int[16];
		Game.effectLife = new int[16];
		Game.effectAnimated = new boolean[16];
		Game.effectSprite = new int[16];
		Game.effectAnimTime = new int[16];
		Game.effectAnimPeriod = new int[16];
		Game.effectReserved = new int[16];
		Game.effectGravity = new int[16];
		Game.effectScale = new int[16];
		Game.effectBounces = new boolean[16];
		Game.effectGrowth = new int[16];
		resetEffects();
	}

	/**
	 * After this every effect array is null, so allocEffectArrays must run again before any other
	 * effect method is called.
	 */
	static void freeEffectArrays()
	{
		Game.effectRoads = null;
		Game.effectSegments = null;
		Game.effectX = null;
		Game.effectY = null;
		Game.effectZ = null;
		Game.effectVelX = null;
		Game.effectVelY = null;
		Game.effectVelZ = null;
		Game.effectLife = null;
		Game.effectAnimated = null;
		Game.effectSprite = null;
		Game.effectAnimTime = null;
		Game.effectAnimPeriod = null;
		Game.effectReserved = null;
		Game.effectGravity = null;
		Game.effectScale = null;
		Game.effectBounces = null;
		Game.effectGrowth = null;
	}

}
