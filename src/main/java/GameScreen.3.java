import javax.microedition.lcdui.Graphics;

/**
 * Per-frame update of the startup, title, menu and option screens, driven by the current state.
 */
final class GameScreen {

	/**
	 * Advances whichever startup, title, menu or option screen GameCanvas.currentState selects, by
	 * one frame. Most states spread their work over several calls using stateStep or loadStep and
	 * return early, so each call does at most one slow step and the rest happens on later frames.
	 */
	static void update() throws Exception {
		// The frame step is in 4096-per-second fixed point: elapsed milliseconds times 4096 over
		// 1000. For example 50 ms gives (50 << 12) / 1000 = 204, which is also the constant used
		// when fixedStepMode is on. Timers below compare against multiples of 4096, so 12288 is
		// three seconds of accumulated step.
		GameCanvas.frameStep = GameCanvas.fixedStepMode ? 204 : (GameCanvas.elapsedMillis << 12) / 1000;
		// scaledStep keeps the 16-times value unchanged, while clampedStep is the same value
		// raised to at least 4096 on the next line. A 10 ms frame gives 40 << 4 = 640, which
		// clampedStep lifts to 4096.
		GameCanvas.clampedStep = GameCanvas.scaledStep = (GameCanvas.frameStep << 4);
		if (GameCanvas.clampedStep < 4096)
			GameCanvas.clampedStep = 4096;
		// This check runs before the state switch, so in states 86 and above it can redirect to
		// state 55 or 56 first. resumeState keeps the interrupted state in both cases.
		if (GameCanvas.currentState >= 86) {
			// Key 19 only opens the pause path (state 55) when fixed-step mode is off and key 18
			// is not pressed. Fixed-step mode or key 18 always takes the other branch, which stops
			// sound 0, blacks out the bottom 20 rows and switches to state 56.
			if (!GameCanvas.fixedStepMode && GameCanvas.keyStates[18] >= 0) {
				if (GameCanvas.keyStates[19] < 0) {
					GameCanvas.resumeState = GameCanvas.currentState;
					GameCanvas.resetFrame();
					GameCanvas.pauseRequested = true;
					GameCanvas.setState(55);
				}
			} else {
				ResourceLoader.stopSound(0);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 300, 240, 20);
				GameCanvas.resumeState = GameCanvas.currentState;
				GameCanvas.setState(56);
				GameCanvas.resetFrame();
			}

		}

		switch (GameCanvas.currentState) {
		case 0:
			// Startup goes through four steps. Step 0 clears the screen and loads only if progress
			// is below 4, step 1 persists state, and step 2 waits for sound 0 to finish. After
			// that it moves to state -1 unless startup is already done.
			if (GameCanvas.stateStep == 0) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);
				if (ResourceLoader.loadProgress[0] < 4)
					ResourceLoader.continueLoading();
				GameCanvas.stateStep++;
				return;
			}

			if (GameCanvas.stateStep == 1) {

				GameRenderer.persistState(true);
				GameCanvas.stateStep++;
				return;
			}

			if (GameCanvas.stateStep == 2) {

				// This uses break rather than return, so stateStep stays at 2 and the same check
				// runs again on every frame until the sound stops.
				if (ResourceLoader.isSoundPlaying(0))
					break;
				GameCanvas.stateStep++;
				return;
			}

			if (!GameCanvas.startupDone) {
				GameCanvas.setState(-1);
				return;
			}

			break;

		case 1:
			GameCanvas.graphics.setColor(0xFFFFFF);
			GameCanvas.graphics.fillRect(0, 0, 240, 320);
			// Step 0 only paints white. initGame runs on the second call, so the white frame is
			// shown before the heavier setup starts.
			if (GameCanvas.stateStep == 1) {

				GameCanvas.initGame();

				GameCanvas.loadStep = 0;
				GameCanvas.stateTimer = 0;

				GameCanvas.setState(2);
			}
			GameCanvas.stateStep++;
			return;

		case 2:

			// The splash image has to come from archive "/5" at step 0, because the centering code
			// below reads its size on every frame, including that first one.
			if (GameCanvas.loadStep == 0) {
				ResourceLoader.openArchive("/5");
				GameCanvas.splashImage = ResourceLoader.loadImage(0);
			}

			GameCanvas.stateTimer += GameCanvas.frameStep;

			// The image is centred inside the view, and then the view is centred on the 240x320
			// screen. With a 240x320 view the second term is zero.
			GameCanvas.drawX = (GameCanvas.viewWidth - GameCanvas.splashImage.getWidth()) >> 1;
			GameCanvas.drawX += (240 - GameCanvas.viewWidth) >> 1;
			GameCanvas.drawY = (GameCanvas.viewHeight - GameCanvas.splashImage.getHeight()) >> 1;
			GameCanvas.drawY += (320 - GameCanvas.viewHeight) >> 1;

			GameCanvas.setClip(0, 0, 240, 320);
			GameCanvas.graphics.setColor(0xffffff);

			GameCanvas.fillArea(0, 0, 240, 320);
			GameCanvas.graphics.drawImage(GameCanvas.splashImage, GameCanvas.drawX, GameCanvas.drawY, Graphics.TOP | Graphics.LEFT);

			// resources are loaded one step per frame while the splash is shown
			switch (GameCanvas.loadStep) {
			case 1:
				GameCanvas.logoImage = ResourceLoader.loadImage(1);

				ResourceLoader.closeArchive();

				GameRenderer.persistState(false);

				break;
			case 2:

				ResourceLoader.openArchive("/4");
				break;
			case 3:
				ResourceLoader.loadEntry(2);

				ResourceLoader.closeArchive();

				break;
			case 4:

				ResourceLoader.openArchive("/1");
				break;
			case 5:

				ResourceLoader.loadSounds(0, -1, -1);

				break;

			case 6:

				GameCanvas.loadResources();

				ResourceLoader.closeArchive();
				break;

			case 8:

				ResourceLoader.openArchive("/6");
				break;
			case 9:

				GameCanvas.loadSprite(0, 1);
				GameCanvas.sprites[1].addFrames(0, 0, -1, -1);
				GameCanvas.sprites[1].build();

				break;
			case 10:

				GameCanvas.loadSprite(1, 0);
				GameCanvas.sprites[0].addFrames(0, 0, -1, -1);
				GameCanvas.sprites[0].build();

				break;
			case 12:

				GameCanvas.loadImageGroup(25, true);

				ResourceLoader.closeArchive();

				break;
			}

			// loadStep runs from 0 through 14, so this state lasts at least 15 frames, and the
			// splash always stays up for at least that long.
			if (GameCanvas.loadStep <= 13) {
				GameCanvas.loadStep++;
				return;
			}

			// After loading, the splash stays until the timer passes 12288, which is three seconds
			// of frame step.
			if (GameCanvas.stateTimer > 12288) {
				System.out.println("111111111111111111111111111111111 ");

				// A textOffset of 1 or more ends up as 0 here, but a negative offset other than -1
				// is left as it is. Text ids 6, 7 and 8 are shifted by this offset.
				if (GameCanvas.textOffset >= 1)
					GameCanvas.textOffset = -1;
				if (GameCanvas.textOffset == -1)
					GameCanvas.textOffset = 0;

				GameCanvas.stateTimer = 0;
				GameCanvas.splashActive = false;
				GameCanvas.titleText = ResourceLoader.getText(6 + GameCanvas.textOffset);
				byte[] by = ResourceLoader.getText(7 + GameCanvas.textOffset);
				byte[] by2 = ResourceLoader.getText(8 + GameCanvas.textOffset);
				GameCanvas.copyrightText = new byte[by.length + by2.length];
				System.arraycopy(by, 0, GameCanvas.copyrightText, 0, by.length);
				System.arraycopy(by2, 0, GameCanvas.copyrightText, by.length, by2.length);

				GameCanvas.textOffset = 0;
				GameCanvas.setState(3);

				// Dropping the splash reference frees its memory before the title screen loads
				// anything else.
				GameCanvas.splashImage = null;

				return;
			}

			break;

		case 3:
			// The title stays for three seconds of frame step. A key press only sets skipRequested
			// and does not cut the wait short.
			if (GameCanvas.stateTimer < 12288) {

				if (GameCanvas.stateStep == 0) {
					GameCanvas.skipRequested = false;
					GameCanvas.splashActive = true;

					GameCanvas.loadStep = 0;
					GameCanvas.loadSubStep = 0;
					GameCanvas.stateStep = 1;
					System.gc();

				}

				// The screen is only redrawn when needsRedraw is set, so a static screen costs no
				// drawing on later frames.
				if (GameCanvas.needsRedraw) {

					GameCanvas.setClip(0, 0, 240, 320);
					GameCanvas.graphics.setColor(0);

					GameCanvas.fillArea(0, 0, 240, 320);
					GameCanvas.graphics.drawImage(GameCanvas.logoImage, (240 - GameCanvas.logoImage.getWidth()) >> 1, 40, Graphics.TOP | Graphics.LEFT);

					// The title text is placed 40 pixels below the logo, and the logo itself
					// starts at y=40.
					GameCanvas.drawWrappedText(GameCanvas.wrapText(GameCanvas.titleText, 1, 220), 1, 120, 40 + GameCanvas.logoImage.getHeight() + 40, Graphics.HCENTER | Graphics.TOP);

					GameCanvas.needsRedraw = false;
				}

				if (!GameCanvas.skipRequested && GameCanvas.anyKeyPressed()) {
					GameCanvas.skipRequested = true;
				}
				GameCanvas.stateTimer += GameCanvas.frameStep;
				return;
			}

			GameCanvas.setState(4);
			GameCanvas.stateTimer = 0;
			GameCanvas.logoImage = null;
			break;

		case 4:
			if (GameCanvas.stateTimer < 24576) {

				if (GameCanvas.needsRedraw) {

					System.out.println("copy rightttttttttttttttttttttttttttttttttt ");
					GameCanvas.setClip(0, 0, 240, 320);
					GameCanvas.graphics.setColor(0);

					GameCanvas.fillArea(0, 0, 240, 320);
					GameCanvas.drawWrappedText(GameCanvas.wrapText(GameCanvas.copyrightText, 1, 240), 1, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

					GameCanvas.needsRedraw = false;
				}

				if (!GameCanvas.skipRequested && GameCanvas.anyKeyPressed()) {
					GameCanvas.skipRequested = true;
				}
				GameCanvas.stateTimer += GameCanvas.frameStep;

				return;
			}

			if (GameCanvas.skipRequested) {
				GameCanvas.skipRequested = false;
				GameCanvas.setState(15);
			} else {
				GameCanvas.setState(13, 15);
			}
			GameCanvas.stateTimer = 0;
			break;

		case 13:

			// In fixed-step mode, everything that was loaded is dropped and the loading steps
			// restart on every frame.
			if (GameCanvas.fixedStepMode) {
				GameCanvas.loadSubStep = 0;
				ResourceLoader.closeArchive();

				GameCanvas.releaseResources();
				GameCanvas.backgroundData = null;
				GameCanvas.foregroundData = null;
				GameCanvas.extraData = null;
				System.gc();
				GameCanvas.stateStep = 0;
				GameCanvas.loadStep = 0;
			}

			if (GameCanvas.stateStep == 0) {

				GameCanvas.setClip(0, 0, 240, 320);

				GameCanvas.graphics.setColor(0);

				GameCanvas.fillArea(0, 0, 240, 320);
				// stateStep is set to 1 and then at once to 2, so step 1 below is only reached if
				// something else sets it.
				GameCanvas.stateStep = 1;

				GameCanvas.stateStep = 2;
				return;
			}

			if (GameCanvas.stateStep == 1) {
				GameCanvas.loadSubStep = 0;
				GameCanvas.stateStep++;
				return;
			}

			if (GameCanvas.stateStep == 2) {
				if (GameCanvas.needsRedraw) {
					if (!GameCanvas.splashActive) {
						System.gc();

						GameCanvas.loadStep = 0;
						GameCanvas.loadSubStep = 0;
					}
					GameCanvas.needsRedraw = false;

				}

				// The loading bar is drawn as loadStep out of 18.
				GameCanvas.drawLoadingBar(120, 286, GameCanvas.loadStep, 18);

				if (GameCanvas.anyKeyPressed()) {

					// The start sound plays only when the next state is neither 15 nor 20.
					// soundStarted is set for every next state except 15.
					if (GameCanvas.nextState != 15 && GameCanvas.nextState != 20)
						ResourceLoader.playSound(0, 0, 1);
					if (GameCanvas.nextState != 15)
						GameCanvas.soundStarted = true;

					GameCanvas.resetFrame();

					GameCanvas.finishLoading();
					GameCanvas.fullRedraw = true;
					GameCanvas.splashActive = false;
				}
			}

			break;

		case 14:
			if (GameCanvas.nextState == 51) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);
				GameCanvas.reloadScene();
			}

			if (GameCanvas.stateStep == 1) {
				GameCanvas.releaseResources();
				GameCanvas.finishLoading();
				return;
			}

			if (ResourceLoader.isSoundPlaying(0))
				break;
			GameCanvas.stateStep++;
			return;

		case 15:
			if (GameCanvas.needsRedraw) {
				GameCanvas.menuCursor[0] = 0;
				// Menu rows start at y=165 and are 20 pixels apart, so the cursor for row n sits
				// at 165 + 20n.
				GameCanvas.setCursorPosition(80, 165 + GameCanvas.menuCursor[0] * 20);

			}

			GameCanvas.setClip(0, 0, 240, 320);
			GameCanvas.graphics.setColor(0);

			GameCanvas.fillArea(0, 0, 240, 320);
			GameCanvas.sprites[0].colorIndex = 0;

			GameCanvas.drawWrappedText(GameCanvas.wrapText(ResourceLoader.getText(115), 0, 120), 0, 120, 160 - 35, Graphics.HCENTER | Graphics.VCENTER);

			GameCanvas.drawBackground(GameCanvas.backgroundTiles, GameCanvas.backgroundFrame, true, 0);

			for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 2; GameCanvas.loopIndex++) {
				GameCanvas.drawY = 165 + GameCanvas.loopIndex * 20;
				GameCanvas.drawTextId(111 + GameCanvas.loopIndex, 0, 110, GameCanvas.drawY, Graphics.VCENTER | Graphics.LEFT);

				if (GameCanvas.loopIndex == GameCanvas.menuCursor[0])
					GameCanvas.drawCursor(110, GameCanvas.drawY);
			}

			GameCanvas.drawSoftKey(117, false);

			GameCanvas.needsRedraw = false;

			GameCanvas.menuDirty[0] = false;
			// Selecting row 1 turns on alternateMode. The choice is applied and persisted before
			// moving to state 16.
			if (GameRenderer.updateSelection(0, 2, 1, 8, 2, 14, true)) {
				GameCanvas.alternateMode = (GameCanvas.menuCursor[0] == 1);
				GameCanvas.applySettings();
				GameRenderer.persistState(true);
				ResourceLoader.playSound(0, 0, 1);
				GameCanvas.soundStarted = true;
				GameCanvas.setState(16);

				return;
			}

			break;

		case 16:
			if (GameCanvas.needsRedraw) {
				GameCanvas.needsRedraw = false;

			}

			if (GameCanvas.stateStep == 0) {

				GameCanvas.setClip(0, 0, 240, 320);
				GameCanvas.drawMenuScreen(true);

				// The prompt is shown for 256 ticks and hidden for the next 256, which makes it
				// blink.
				if ((GameCanvas.tickCount & 0x1ff) <= 0xff)
					GameCanvas.drawTextId(0, 0, 120, 295, Graphics.BOTTOM | Graphics.HCENTER);
				if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0) {

					GameCanvas.menuCursor[0] = 0;
					GameCanvas.setState(17);
					return;
				}

			}
			break;

		case 17:

			// The menu table is rebuilt on every frame. Its length is 9, 10 or 11 depending on
			// which of the two badge items are still uncleared, and ids 19 and 22 appear only for
			// the matching flag.
			GameCanvas.menuTables[18] = new int[10];
			int[] menuItems;
			if (!GameCanvas.firstBadgeCleared && GameCanvas.secondBadgeCleared) {
				menuItems = GameCanvas.menuItemsWithFirstExtra;

				GameCanvas.menuTables[18][0] = 17;
				GameCanvas.menuTables[18][1] = 10;
				GameCanvas.menuTables[18][2] = 117;
				GameCanvas.menuTables[18][3] = 1;
				GameCanvas.menuTables[18][4] = 20;
				GameCanvas.menuTables[18][5] = 19;
				GameCanvas.menuTables[18][6] = 4;
				GameCanvas.menuTables[18][7] = 5;
				GameCanvas.menuTables[18][8] = 6;
				GameCanvas.menuTables[18][9] = 7;
			} else if (GameCanvas.firstBadgeCleared && !GameCanvas.secondBadgeCleared) {
				menuItems = GameCanvas.menuItemsWithSecondExtra;

				GameCanvas.menuTables[18][0] = 17;
				GameCanvas.menuTables[18][1] = 10;
				GameCanvas.menuTables[18][2] = 117;
				GameCanvas.menuTables[18][3] = 1;
				GameCanvas.menuTables[18][4] = 20;
				GameCanvas.menuTables[18][5] = 22;
				GameCanvas.menuTables[18][6] = 4;
				GameCanvas.menuTables[18][7] = 5;
				GameCanvas.menuTables[18][8] = 6;
				GameCanvas.menuTables[18][9] = 7;
			} else if (!GameCanvas.firstBadgeCleared && !GameCanvas.secondBadgeCleared) {
				menuItems = GameCanvas.menuItemsWithBothExtras;
				GameCanvas.menuTables[18] = new int[11];

				GameCanvas.menuTables[18][0] = 17;
				GameCanvas.menuTables[18][1] = 10;
				GameCanvas.menuTables[18][2] = 117;
				GameCanvas.menuTables[18][3] = 1;
				GameCanvas.menuTables[18][4] = 20;
				GameCanvas.menuTables[18][5] = 19;
				GameCanvas.menuTables[18][6] = 22;
				GameCanvas.menuTables[18][7] = 4;
				GameCanvas.menuTables[18][8] = 5;
				GameCanvas.menuTables[18][9] = 6;
				GameCanvas.menuTables[18][10] = 7;
			} else {
				GameCanvas.menuTables[18] = new int[9];
				menuItems = GameCanvas.menuItemsBasic;

				GameCanvas.menuTables[18][0] = 17;
				GameCanvas.menuTables[18][1] = 10;
				GameCanvas.menuTables[18][2] = 117;
				GameCanvas.menuTables[18][3] = 1;
				GameCanvas.menuTables[18][4] = 20;
				GameCanvas.menuTables[18][5] = 4;
				GameCanvas.menuTables[18][6] = 5;
				GameCanvas.menuTables[18][7] = 6;
				GameCanvas.menuTables[18][8] = 7;
			}

			if (GameCanvas.needsRedraw) {

				if (GameCanvas.effectsEnabled)
					GameCanvas.playEffect(18);

				GameCanvas.setCursorPosition(GameCanvas.drawX, GameCanvas.drawY + GameCanvas.menuCursor[0] * 19);

				GameCanvas.needsRedraw = false;
				GameCanvas.stateStep = 0;

				GameCanvas.setClip(0, 0, 240, 320);
				GameCanvas.drawMenuScreen(false);
			}

			GameCanvas.drawX = 18;
			GameCanvas.drawY = 145;

			GameCanvas.setClip(0, 0, 240, 320);

			if (GameCanvas.stateStep == 0) {
				// The full frame is only drawn, and step 1 only reached, on a frame whose step is
				// under 4096, which is one second.
				if (GameCanvas.frameStep < 4096) {

					GameCanvas.setClip(0, 0, 240, 320);
					GameCanvas.drawMenuFrame(true, true);

					GameCanvas.stateStep++;
				}

				for (GameCanvas.sprites[0].colorIndex = 0, GameCanvas.loopIndex = 0; GameCanvas.loopIndex < menuItems.length; GameCanvas.loopIndex++) {
					GameCanvas.sprites[0].colorIndex = (menuItems[GameCanvas.loopIndex] == 6 || menuItems[GameCanvas.loopIndex] == 7) ?

									1 : 0;
					GameCanvas.drawTextId(menuItems[GameCanvas.loopIndex], 0, GameCanvas.drawX, GameCanvas.drawY + GameCanvas.loopIndex * 19, Graphics.VCENTER | Graphics.LEFT);

					// For item 2, the percentage is drawn after the label. Its x offset is
					// estimated at 7 pixels per byte of the label text.
					if (menuItems[GameCanvas.loopIndex] == 2 && GameCanvas.progressPercent != 0) {
						int strLeng = ResourceLoader.getText(2).length;
						GameCanvas.sprites[0].colorIndex = 1;
						try {
							GameCanvas.drawText(GameCanvas.concatText((GameCanvas.progressPercent + "% ").getBytes(), ResourceLoader.getText(199)), 0, GameCanvas.drawX + 7 * strLeng + 6 + 36, GameCanvas.drawY + GameCanvas.loopIndex * 19,
									Graphics.VCENTER | Graphics.LEFT);
						} catch (Exception e) {
						}

						GameCanvas.sprites[0].colorIndex = 0;
					}

					if (menuItems[GameCanvas.loopIndex] == 6) {
						// Badge positions come from Sprite.textWidth, so this has to stay right
						// after drawTextId for the same item.
						GameCanvas.firstBadgeX = GameCanvas.drawX + Sprite.textWidth + 5;
						GameCanvas.firstBadgeY = GameCanvas.drawY + GameCanvas.loopIndex * 19;
					}

					if (menuItems[GameCanvas.loopIndex] == 7) {
						GameCanvas.secondBadgeX = GameCanvas.drawX + Sprite.textWidth + 5;
						GameCanvas.secondBadgeY = GameCanvas.drawY + GameCanvas.loopIndex * 19;
					}
				}

				GameCanvas.menuDirty[0] = true;
			}

			if (GameCanvas.stateStep == 1) {
				GameCanvas.drawCursor(GameCanvas.drawX, GameCanvas.drawY + GameCanvas.menuCursor[0] * 19);

				// The background is redrawn only when no selection blink is running, so a running
				// blink is not painted over.
				if (GameCanvas.selectBlinkTimer == 0)
					GameCanvas.drawBackground(GameCanvas.backgroundTiles, GameCanvas.backgroundFrame, true, 0);
				int langIdx = GameCanvas.menuCursor[0];

				GameCanvas.sprites[0].colorIndex = (menuItems[langIdx] == 6 || menuItems[langIdx] == 7) ?

								1 : 0;

				GameCanvas.drawTextId(menuItems[langIdx], 0, GameCanvas.drawX, GameCanvas.drawY + langIdx * 19, Graphics.VCENTER | Graphics.LEFT);
				GameCanvas.sprites[0].colorIndex = 0;

				if (menuItems[langIdx] == 2 && GameCanvas.progressPercent != 0) {
					int strLeng = ResourceLoader.getText(2).length;
					GameCanvas.sprites[0].colorIndex = 1;
					try {
						GameCanvas.drawText(GameCanvas.concatText((GameCanvas.progressPercent + "% ").getBytes(), ResourceLoader.getText(199)), 0, GameCanvas.drawX + 7 * strLeng + 6 + 30, GameCanvas.drawY + langIdx * 19,
								Graphics.VCENTER | Graphics.LEFT);
					} catch (Exception e) {
					}

					GameCanvas.sprites[0].colorIndex = 0;
				}

				if (menuItems[langIdx] == 6) {
					GameCanvas.firstBadgeX = GameCanvas.drawX + Sprite.textWidth + 5;
					GameCanvas.firstBadgeY = GameCanvas.drawY + langIdx * 19;
				}

				if (menuItems[langIdx] == 7) {
					GameCanvas.secondBadgeX = GameCanvas.drawX + Sprite.textWidth + 5;
					GameCanvas.secondBadgeY = GameCanvas.drawY + langIdx * 19;
				}

				if (GameCanvas.firstBadgeVisible && !GameCanvas.firstBadgeCleared)
					GameCanvas.drawNewBadge(GameCanvas.firstBadgeX, GameCanvas.firstBadgeY);

				if (!InputHandler.isLocked() && !GameCanvas.secondBadgeCleared)
					GameCanvas.drawNewBadge(GameCanvas.secondBadgeX, GameCanvas.secondBadgeY);

				if (GameCanvas.selectBlinkTimer > 0) {
					GameCanvas.selectBlinkTimer++;

					// the chosen item blinks for a few frames before it is opened
					if (GameCanvas.selectBlinkTimer % 2 == 0)
						GameCanvas.sprites[0].colorIndex = 1;
					GameCanvas.drawTextId(menuItems[langIdx], 0, GameCanvas.drawX, GameCanvas.drawY + langIdx * 19, Graphics.VCENTER | Graphics.LEFT);
					GameCanvas.sprites[0].colorIndex = 0;

					// The blink ends after the timer goes past 5, which is five frames after
					// selection. Only then is the item opened.
					if (GameCanvas.selectBlinkTimer > 5) {
						GameCanvas.selectBlinkTimer = 0;
						GameCanvas.selectMenuItem(GameCanvas.menuCursor[0]);
					}

				} else if (GameRenderer.updateSelection(0, menuItems.length, 1, 8, 2, 14, true)) {
					GameCanvas.selectBlinkTimer = 1;
					GameCanvas.menuDirty[0] = true;
				}

			}

			if (GameCanvas.menuDirty[0]) {
				GameCanvas.drawBackgroundFrame(GameCanvas.backgroundFrame);

				// previousCursor is used to index menuItems, so it has to be lower than the length
				// of the current table.
				GameCanvas.sprites[0].colorIndex = (menuItems[GameCanvas.previousCursor] == 6 || menuItems[GameCanvas.previousCursor] == 7) ?

								1 : 0;
				GameCanvas.drawTextId(menuItems[GameCanvas.previousCursor], 0, GameCanvas.drawX, GameCanvas.drawY + GameCanvas.previousCursor * 19, Graphics.VCENTER | Graphics.LEFT);
				GameCanvas.sprites[0].colorIndex = 0;

				if (menuItems[GameCanvas.previousCursor] == 2 && GameCanvas.progressPercent != 0) {
					int strLeng = ResourceLoader.getText(2).length;
					GameCanvas.sprites[0].colorIndex = 1;
					try {
						GameCanvas.drawText(GameCanvas.concatText((GameCanvas.progressPercent + "% ").getBytes(), ResourceLoader.getText(199)), 0, GameCanvas.drawX + 7 * strLeng + 6 + 30, GameCanvas.drawY + GameCanvas.previousCursor * 19, Graphics.VCENTER | Graphics.LEFT);
					} catch (Exception e) {
					}

					GameCanvas.sprites[0].colorIndex = 0;
				}

			}

			GameCanvas.menuDirty[0] = false;
			return;

		case 18:

			if (GameRenderer.handleMenuItem(1, 114)) {
				if (GameCanvas.menuCursor[1] == 1) {
					GameCanvas.selectMenuItem(GameCanvas.menuCursor[1]);

				} else if (GameCanvas.menuCursor[1] == 0) {
					ResourceLoader.playSound(5, 0, 1);
					GameCanvas.returnToMenu();
				}
				return;
			} else
				return;

		case 19:
			if (GameCanvas.savedProgress[1] == 0) {
				GameCanvas.pageIndex = 0;
				GameCanvas.lineIndex = 0;

				GameCanvas.setState(47);
				return;
			}

			if (GameRenderer.handleMenuItem(2, 113)) {
				if (GameCanvas.menuCursor[2] == 1) {

					GameCanvas.pageIndex = 0;
					GameCanvas.lineIndex = 0;
					GameCanvas.selectMenuItem(GameCanvas.menuCursor[2]);
				} else if (GameCanvas.menuCursor[2] == 0)
					GameCanvas.returnToMenu();

				return;
			}

			break;

		case 33:
			GameRenderer.drawMenuItems(GameCanvas.bookMenuItems);

			if (GameCanvas.stateStep == 1) {

				if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.bookMenuItems.length, 1, 8, 2, 14, true)) {

					// The selection is stored as a byte, so it needs to stay within -128..127.
					GameCanvas.savedSelections[0] = (byte) GameCanvas.menuCursor[GameCanvas.menuLevel];

					// bookIndex is 1-based, so a value of 0 means no book was chosen.
					GameCanvas.bookIndex = GameCanvas.menuCursor[GameCanvas.menuLevel] + 1;
					GameCanvas.selectMenuItem(GameCanvas.menuCursor[GameCanvas.menuLevel]);
					return;
				}

				if (GameCanvas.keyStates[19] < 0) {
					if (!ResourceLoader.isSoundPlaying(0))
						ResourceLoader.playSound(5, 0, 1);
					GameCanvas.returnToMenu();
					return;
				}

				return;
			}

			break;

		case 34:
			GameRenderer.drawMenuItems(GameCanvas.musicMenuItems);

			if (GameCanvas.stateStep == 1) {

				if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.musicMenuItems.length, 1, 8, 2, 14, true)) {

					GameCanvas.savedSelections[0] = (byte) GameCanvas.menuCursor[GameCanvas.menuLevel];

					// the first two entries are stored swapped
					switch (GameCanvas.menuCursor[GameCanvas.menuLevel]) {
					case 0:
						GameCanvas.musicIndex = (byte) 1;
						break;
					case 1:
						GameCanvas.musicIndex = (byte) 0;
						break;
					default:
						GameCanvas.musicIndex = (byte) GameCanvas.menuCursor[GameCanvas.menuLevel];
						break;
					}

					GameCanvas.settingsChanged = true;

					GameCanvas.selectMenuItem(GameCanvas.menuCursor[GameCanvas.menuLevel]);

					return;
				}

				if (GameCanvas.keyStates[19] < 0) {
					if (!ResourceLoader.isSoundPlaying(0))
						ResourceLoader.playSound(5, 0, 1);
					GameCanvas.returnToMenu();
					return;
				}
				return;
			}

			break;

		case 36:
			// With no book and no flags set, the shorter list is used. Its indices are shifted by
			// one when they are passed on, so both lists map to the same items.
			boolean foundGuide = ((GameCanvas.bookIndex | GameCanvas.chapterFlags | GameCanvas.bonusFlags) != 0);

			GameRenderer.drawMenuItems(foundGuide ? GameCanvas.guideMenuItems : GameCanvas.noGuideMenuItems);

			if (GameCanvas.stateStep == 1) {
				if (GameRenderer.updateSelection(GameCanvas.menuLevel, (foundGuide ? GameCanvas.guideMenuItems : GameCanvas.noGuideMenuItems).length, 1, 8, 2, 14, true)) {
					GameCanvas.inGuide = false;
					GameCanvas.fullRedraw = true;

					if (foundGuide) {
						GameCanvas.selectMenuItem(GameCanvas.menuCursor[GameCanvas.menuLevel]);
						return;
					}

					GameCanvas.selectMenuItem(GameCanvas.menuCursor[GameCanvas.menuLevel] + 1);
					return;
				}

				if (GameCanvas.keyStates[19] < 0) {
					if (!ResourceLoader.isSoundPlaying(0))
						ResourceLoader.playSound(5, 0, 1);
					GameCanvas.returnToMenu();
					return;
				}

				return;
			}

			break;

		case 37:

			// Step 9 is the exit step set by key 19 below. It reloads the sprite with two frame
			// sets, undoing the three-set load from step 1.
			if (GameCanvas.stateStep == 9) {

				ResourceLoader.openArchive("/6");

				GameCanvas.loadSprite(1, 0);
				GameCanvas.sprites[0].addFrames(0, 0, -1, -1);
				GameCanvas.sprites[0].addFrames(1, 0, -1, -1);
				GameCanvas.sprites[0].build();
				ResourceLoader.closeArchive();
				System.gc();

				if (!ResourceLoader.isSoundPlaying(0))
					ResourceLoader.playSound(5, 0, 1);
				GameRenderer.persistState(false);

				GameCanvas.returnToMenu();
				return;
			}

			// A langMask of 0 means no language is available. The screen then only shows a message
			// and offers a way back.
			if (GameCanvas.langMask == 0) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);

				GameCanvas.drawWrappedText(GameCanvas.wrapText(ResourceLoader.getText(198), 0, 220), 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

				GameCanvas.drawSoftKey(119, true);

				if (GameCanvas.keyStates[19] < 0) {
					if (!ResourceLoader.isSoundPlaying(0))
						ResourceLoader.playSound(5, 0, 1);

					GameRenderer.persistState(false);

					GameCanvas.returnToMenu();
					return;
				}

				return;
			}

			if (GameCanvas.stateStep == 0) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);

				GameCanvas.stateStep++;
			} else if (GameCanvas.stateStep == 1) {
				GameCanvas.drawLoadingBar(120, 288, 1, 2);

				ResourceLoader.openArchive("/6");

				GameCanvas.sprites[0] = null;
				System.gc();

				GameCanvas.loadSprite(1, 0);
				GameCanvas.sprites[0].addFrames(0, 0, -1, -1);
				GameCanvas.sprites[0].addFrames(1, 0, -1, -1);
				GameCanvas.sprites[0].addFrames(2, 0, -1, -1);
				GameCanvas.sprites[0].build();

				GameCanvas.stateStep++;
			} else if (GameCanvas.stateStep == 2) {
				GameCanvas.drawLoadingBar(120, 288, 2, 2);

				GameCanvas.loadImageGroup(26, false);

				ResourceLoader.closeArchive();

				GameCanvas.langIndex = 2;

				GameCanvas.musicOption = 1;
				GameCanvas.bookIndex = 0;
				GameCanvas.needsRedraw = true;

				GameCanvas.stateStep++;
			} else {
				// musicOption 1 and 2 map to music indices 0 and 2. The mask check below tests
				// that mapped index.
				switch (GameCanvas.musicOption) {
				case 1:
					GameCanvas.musicIndex = 0;
					break;
				case 2:
					GameCanvas.musicIndex = 2;
					break;
				}

				boolean enabledLang = (GameCanvas.langMask & (1 << GameCanvas.langIndex)) != 0;
				boolean enabledMusic = (GameCanvas.musicMask & (1 << GameCanvas.musicIndex)) != 0;
				boolean enabledDelBook = (GameCanvas.bookMask & (1 << GameCanvas.bookIndex)) != 0;

				if (GameCanvas.needsRedraw) {
					GameCanvas.needsRedraw = false;

					GameCanvas.drawOptionRows(31 + GameCanvas.langIndex, enabledLang, 23 + GameCanvas.musicOption, enabledMusic, 21 + GameCanvas.bookIndex, enabledDelBook);
				}

				if (GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(14)) {
					if (GameCanvas.menuCursor[GameCanvas.menuLevel] < 3)
						GameCanvas.menuCursor[GameCanvas.menuLevel]++;
					GameCanvas.keyRepeatTimer = 0;
					GameCanvas.needsRedraw = true;
				} else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
					if (GameCanvas.menuCursor[GameCanvas.menuLevel] > 0)
						GameCanvas.menuCursor[GameCanvas.menuLevel]--;
					GameCanvas.keyRepeatTimer = 0;
					GameCanvas.needsRedraw = true;
				} else if (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10)) {

					switch (GameCanvas.menuCursor[GameCanvas.menuLevel]) {
					case 0:
						GameCanvas.langIndex--;
						if (GameCanvas.langIndex < 0)
							GameCanvas.langIndex = 3;
						break;
					case 1:
						GameCanvas.musicOption--;
						if (GameCanvas.musicOption < 1)
							GameCanvas.musicOption = 2;
						break;
					case 2:
						GameCanvas.bookIndex--;
						if (GameCanvas.bookIndex < 0)
							GameCanvas.bookIndex = 1;
						break;
					}

					GameCanvas.keyRepeatTimer = 0;
					GameCanvas.needsRedraw = true;
				} else if (GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12)) {

					switch (GameCanvas.menuCursor[GameCanvas.menuLevel]) {
					case 0:
						// The language selection wraps over 0..3, music over 1..2, and the book
						// over 0..1, in both directions.
						GameCanvas.langIndex = (GameCanvas.langIndex + 1) % 4;
						break;
					case 1:
						GameCanvas.musicOption = (GameCanvas.musicOption + 1) % 3;
						if (GameCanvas.musicOption == 0)
							GameCanvas.musicOption = 1;
						break;
					case 2:
						GameCanvas.bookIndex++;
						if (GameCanvas.bookIndex > 1)
							GameCanvas.bookIndex = 0;
						break;
					}

					GameCanvas.keyRepeatTimer = 0;
					GameCanvas.needsRedraw = true;
				} else if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 && GameCanvas.keyStates[18] >= 0)
					;
				else {

					GameCanvas.needsRedraw = true;

					// Confirming moves down one row until the last row (3). On that row it applies
					// the settings only if all three chosen values are enabled in their masks.
					if (GameCanvas.menuCursor[GameCanvas.menuLevel] < 3) {
						GameCanvas.menuCursor[GameCanvas.menuLevel]++;
					} else {
						if (enabledLang && enabledMusic && enabledDelBook) {
							GameCanvas.settingsChanged = true;

							// The language selection 0..3 is changed here to its stored language
							// index before leaving the screen.
							switch (GameCanvas.langIndex) {
							case 0:
								GameCanvas.langIndex = 11;
								break;
							case 1:
								GameCanvas.langIndex = 2;
								break;
							case 2:
								GameCanvas.langIndex = 3;
								break;
							case 3:
								GameCanvas.langIndex = 5;
								break;
							}
							ResourceLoader.openArchive("/6");

							GameCanvas.loadSprite(1, 0);
							GameCanvas.sprites[0].addFrames(0, 0, -1, -1);
							GameCanvas.sprites[0].addFrames(1, 0, -1, -1);
							GameCanvas.sprites[0].build();
							ResourceLoader.closeArchive();

							GameCanvas.releaseImageGroup(26);
							System.gc();

							GameCanvas.setState(35);
						}
					}
				}
			}

			// Key 19 always goes to step 9 on the next frame, even in the middle of loading.
			if (GameCanvas.keyStates[19] < 0) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);

				GameCanvas.stateStep = 9;
				return;
			}

			break;

		default:

			GameCanvas.invalidState = true;

			break;
		}

	}
}
