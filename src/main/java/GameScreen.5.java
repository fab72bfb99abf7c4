// Screen-state handlers that update the game canvas each frame and draw the
// menu and info screens. drawFrame() and paintFrame() are declared elsewhere in this class.
final class GameScreen {

    // -------------------------------------------------------------------------
    // Main per-frame update: dispatches on the current screen id and runs the
    // appropriate per-state update routine (input handling, state transitions, HUD).
    // -------------------------------------------------------------------------
    static void updateLoadingState() throws Exception
    {
		long l;
        switch(GameCanvas.screenId)
        {
        case 49: // '1'
            if(GameCanvas.subState == 0)
            {
                ResourceLoader.openFile("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int j = 0;
                // The cache is rebuilt only when it is missing or has the wrong size. An existing
                // 50-entry cache keeps its contents.
                if(GameCanvas.cache == null || GameCanvas.cache.length != 50)
                {
                    GameCanvas.cache = new int[50];
                    for(j = 0; j < 50; j++)
                        GameCanvas.cache[j] = 591412295;

                }
                ResourceLoader.closeFile();
                ResourceLoader.openFile("/6");
                GameCanvas.loadAsset(6, false);
                ResourceLoader.closeFile();
                System.gc();
                GameCanvas.subState = 1;
                GameCanvas.needsRedraw = true;
            }
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.needsRedraw = false;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.setPaused(false);
                GameCanvas.paintBackground(GameCanvas.graphics);
                GameCanvas.sprites[6].draw(GameCanvas.graphics, 0, 189, 237, 0);
                GameCanvas.drawLabel(13, 0, 2, 50, 20);
                GameCanvas.cursorY = 72;
                GameCanvas.drawLabel(191, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatInt(GameCanvas.moneyValue)).toString(), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawLabel(192, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                byte abyte1[] = null;
                try
                {
                    l = GameCanvas.memLong;
                    // memLong is scaled by 5/1024 into j1. The metric branch prints whole
                    // thousands and one tenth digit, so j1 = 2500 gives "2.5". The imperial branch
                    // divides by 1600 and takes tenths of 160, so j1 = 3200 gives "2.0".
                    int j1 = (int)((l * 5L) / 1024L);
                    if(GameCanvas.metric)
                        abyte1 = GameCanvas.decodeText((new StringBuffer()).append(j1 / 1000).append(".").append((j1 % 1000) / 100).append(" ").toString().getBytes(), ResourceLoader.loadString(76));
                    else
                        abyte1 = GameCanvas.decodeText((new StringBuffer()).append(j1 / 1600).append(".").append((j1 % 1600) / 160).append(" ").toString().getBytes(), ResourceLoader.loadString(75));
                }
                catch(Exception _ex) { }
                GameCanvas.drawText(abyte1, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawLabel(193, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(GameCanvas.getRankName(GameCanvas.rankId), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                try
                {
                    if(GameCanvas.metric)
                        abyte1 = GameCanvas.decodeText((new StringBuffer()).append(GameCanvas.altitude).append(" ").toString().getBytes(), ResourceLoader.loadString(71));
                    else
                        abyte1 = GameCanvas.decodeText((new StringBuffer()).append((GameCanvas.altitude * 3937) / 1200).append(" ").toString().getBytes(), ResourceLoader.loadString(79));
                }
                catch(Exception _ex) { }
                GameCanvas.drawLabel(195, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(abyte1, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                try
                {
                    abyte1 = GameCanvas.decodeText((new StringBuffer()).append(GameCanvas.shots).append(" ").toString().getBytes(), ResourceLoader.loadString(74));
                }
                catch(Exception _ex) { }
                GameCanvas.drawLabel(196, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(abyte1, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawLabel(197, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawString((new StringBuffer()).append("").append(GameCanvas.hits).toString(), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.bars[1].frame = 0;
                GameCanvas.drawLabel(119, 1, 238, 318, 40);
            }
            // The cancel key frees the menu image and the asset loaded for this screen before
            // switching to screen 21, so the assets do not stay resident.
            if(GameCanvas.keyState[19] < 0)
            {
                GameCanvas.menuImage = null;
                GameCanvas.unloadAsset(6);
                GameCanvas.lives--;
                GameCanvas.timer = 20;
                GameCanvas.setScreen(21);
            } else
            if(GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10))
            {
                // Java's % keeps the sign of the dividend, so from subState 0 this yields -1
                // rather than wrapping to 3; only the branch below, which bumps 0 to 1, and the
                // key handling keep the value in range.
                GameCanvas.subState = (GameCanvas.subState - 1) % 4;
                GameCanvas.keyRepeat = 0;
                GameCanvas.needsRedraw = true;
            } else
            if(GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12))
            {
                GameCanvas.subState = (GameCanvas.subState + 1) % 4;
                GameCanvas.keyRepeat = 0;
                GameCanvas.needsRedraw = true;
            }
            // A subState of 0 here triggers the full load block on the next frame, so it is moved
            // to 1 and the frame ends early; the reload branch at the top only runs while subState
            // is exactly 0.
            if(GameCanvas.subState == 0)
            {
                GameCanvas.subState++;
                return;
            }
            break;

        case 48: // '0'
            if(GameCanvas.subState == 0)
            {
                ResourceLoader.openFile("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int i = 0;
                if(GameCanvas.cache == null || GameCanvas.cache.length != 50)
                {
                    GameCanvas.cache = new int[50];
                    for(i = 0; i < 50; i++)
                        GameCanvas.cache[i] = 591412295;

                }
                ResourceLoader.closeFile();
                ResourceLoader.openFile("/6");
                GameCanvas.loadAsset(3, false);
                GameCanvas.loadAsset(5, false);
                ResourceLoader.closeFile();
                System.gc();
                GameCanvas.subState = 1;
                GameCanvas.needsRedraw = true;
            }
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.needsRedraw = false;
                int l1 = GameCanvas.subState;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.setPaused(false);
                GameCanvas.paintBackground(GameCanvas.graphics);
                // The bit for the current page is bit (page - 1) of unlockMask: page 1 reads bit 0
                // and page 2 reads bit 1. Locked pages show label 176 in place of every detail
                // line.
                boolean flag = (GameCanvas.unlockMask >> l1 - 1 & 1) == 1;
                switch(l1)
                {
                case 1: // '\001'
                    if((GameCanvas.unlockMask & 1) == 1)
                        GameCanvas.sprites[5].draw(GameCanvas.graphics, 0, 176, 72, 0);
                    break;

                case 2: // '\002'
                    if((GameCanvas.unlockMask >> 1 & 1) == 1)
                        GameCanvas.sprites[3].draw(GameCanvas.graphics, 0, 176, 72, 0);
                    break;
                }
                GameCanvas.drawLabel(3, 0, 2, 50, 20);
                GameCanvas.cursorY = 72;
                GameCanvas.drawLabel(172, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                // Label ids are laid out in pairs per row, one for each page: 177/178, 179/180 and
                // 181/182. The offset (l1 - 1) picks the id for the current page.
                GameCanvas.drawLabel(flag ? 177 + (l1 - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawLabel(173, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawLabel(flag ? 179 + (l1 - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawLabel(174, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawLabel(flag ? 181 + (l1 - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.graphics.setColor(-85727);
                GameCanvas.graphics.drawLine(0, GameCanvas.cursorY, 240, GameCanvas.cursorY);
                GameCanvas.cursorY += 4;
                GameCanvas.drawLabel(175, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 15;
                if(flag)
                {
                    // Each page owns four consecutive description strings, starting at 183 for
                    // page 1 and 187 for page 2. Each string is wrapped to 234 px and advances the
                    // cursor by 15 px per wrapped line.
                    byte abyte0[] = GameCanvas.wrapBytes(ResourceLoader.loadString(183 + (l1 - 1) * 4), 1, 234);
                    int i2 = GameCanvas.measureLines(abyte0);
                    GameCanvas.drawText(abyte0, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * i2;
                    abyte0 = GameCanvas.wrapBytes(ResourceLoader.loadString(184 + (l1 - 1) * 4), 1, 234);
                    i2 = GameCanvas.measureLines(abyte0);
                    GameCanvas.drawText(abyte0, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * i2;
                    abyte0 = GameCanvas.wrapBytes(ResourceLoader.loadString(185 + (l1 - 1) * 4), 1, 234);
                    i2 = GameCanvas.measureLines(abyte0);
                    GameCanvas.drawText(abyte0, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * i2;
                    abyte0 = GameCanvas.wrapBytes(ResourceLoader.loadString(186 + (l1 - 1) * 4), 1, 234);
                    i2 = GameCanvas.measureLines(abyte0);
                    GameCanvas.drawText(abyte0, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * i2;
                } else
                {
                    GameCanvas.drawLabel(176, 1, 6, GameCanvas.cursorY, 20);
                }
                GameCanvas.drawString((new StringBuffer()).append(l1).append(" / 2").toString(), 0, 229, 50, 24);
                GameCanvas.sprites[25].draw(GameCanvas.graphics, 13, 239, 56, 0);
                GameCanvas.sprites[25].draw(GameCanvas.graphics, 17, 178, 56, 0);
                GameCanvas.bars[1].frame = 0;
                GameCanvas.drawLabel(119, 1, 238, 318, 40);
            }
            if(GameCanvas.keyState[19] < 0)
            {
                GameCanvas.menuImage = null;
                GameCanvas.unloadAsset(3);
                GameCanvas.unloadAsset(5);
                GameCanvas.lives--;
                GameCanvas.timer = 20;
                GameCanvas.setScreen(21);
                return;
            }
            if(GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10))
            {
                // Pages are numbered 1 and 2 only. Stepping back from 1 gives (1-1)%3 = 0, which
                // the check below turns into 2, so the page index wraps 1 -> 2 -> 1.
                GameCanvas.subState = (GameCanvas.subState - 1) % 3;
                GameCanvas.keyRepeat = 0;
                if(GameCanvas.subState == 0)
                    GameCanvas.subState = 2;
                GameCanvas.needsRedraw = true;
            } else
            if(GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12))
            {
                // Stepping forward from 2 gives (2+1)%3 = 0, which the check below turns into 1.
                // Page 0 is never shown because it is the reload trigger.
                GameCanvas.subState = (GameCanvas.subState + 1) % 3;
                GameCanvas.keyRepeat = 0;
                if(GameCanvas.subState == 0)
                    GameCanvas.subState = 1;
                GameCanvas.needsRedraw = true;
            }
            break;

        case 51: // '3'
        {
            // When resuming from pause every loading phase runs in a single frame.
            boolean resuming = GameCanvas.fromPause && GameCanvas.subState == 2;
            if(GameCanvas.fromPause && GameCanvas.subState != 2)
            {
                GameCanvas.subState = 0;
                GameCanvas.menuPhase = 0;
                ResourceLoader.closeFile();
                GameCanvas.resetGame();
                System.gc();
                GameCanvas.menuBackground = null;
                GameCanvas.menuImage = null;
                GameCanvas.menuOverlay = null;
                GameCanvas.cache = null;
            }
            // In the normal path, subState 1 means the phased loading is done and the screen is
            // now waiting for isLoadFinished. subState 0 continues the phase steps further down.
            if(GameCanvas.subState != 0 && !resuming)
            {
                // A redraw request during loading drops the menu assets and restarts the progress
                // at phase 0, which frees memory before the level bank grows.
                if(GameCanvas.needsRedraw && GameCanvas.subState != 2)
                {
                    GameCanvas.menuBackground = null;
                    GameCanvas.menuOverlay = null;
                    GameCanvas.menuImage = null;
                    GameCanvas.cache = null;
                    System.gc();
                    GameCanvas.menuPhase = 0;
                    GameCanvas.loadProgress = 0;
                    GameCanvas.needsRedraw = false;
                }
                if(GameCanvas.subState != 2)
                    GameCanvas.drawProgressBar(120, 288, GameCanvas.loadProgress + 2, 87);
                if(GameCanvas.isLoadFinished())
                {
                    GameCanvas.pixelBuffer = null;
                    // The pixel and line buffers are reallocated only after loading completes, and
                    // the old ones are dropped first. This means the old and new arrays are never
                    // both reachable.
                    GameCanvas.pixelBuffer = new int[13860];
                    GameCanvas.lineBuffer = null;
                    GameCanvas.lineBuffer = new int[150];
                    GameCanvas.subState = 2;
                    // Skipping is allowed only while keys 5 and 11 are not held. This stops a held
                    // key from carrying over into the next screen.
                    if(GameCanvas.skipPress && GameCanvas.keyState[5] >= 0 && GameCanvas.keyState[11] >= 0)
                    {
                        System.out.println("SKIPPING PRESS 5 ");
                        GameCanvas.setScreen(GameCanvas.resumeScreen);
                        return;
                    }
                    System.out.println(" 1111111111111111111111111111111");
                    GameCanvas.loadProgress = 0;
                    GameCanvas.keyRepeat = 0;
                    GameCanvas.setScreen(GameCanvas.resumeScreen);
                    return;
                }
                break;
            }
            if(GameCanvas.menuPhase == 0 || resuming)
                GameCanvas.drawProgressBar(120, 288, 0, 87);
            if(GameCanvas.menuPhase == 1 || resuming)
            {
                ResourceLoader.openFile("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int j2 = 0;
                if(GameCanvas.cache == null || GameCanvas.cache.length != 50)
                {
                    GameCanvas.cache = new int[50];
                    for(j2 = 0; j2 < 50; j2++)
                        GameCanvas.cache[j2] = 591412295;

                }
                ResourceLoader.closeFile();
                System.gc();
                GameCanvas.drawProgressBar(120, 288, 1, 87);
            }
            if(GameCanvas.menuPhase == 2 || resuming)
            {
                ResourceLoader.openFile("/4");
                int bank;
                // Only cursor 0 loads bank 3; any other cursor value loads bank 4. Bank 1 is
                // always loaded after the level bank.
                switch(GameCanvas.menuCursor)
                {
                case 0: // '\0'
                    bank = 3;
                    break;

                default:
                    bank = 4;
                    break;
                }
                GameCanvas.levelBank = bank;
                ResourceLoader.loadBank(GameCanvas.levelBank, GameCanvas.assetStore);
                ResourceLoader.loadBank(1, GameCanvas.assetStore);
                ResourceLoader.closeFile();
                GameCanvas.drawProgressBar(120, 288, 2, 85);
                System.gc();
            }
            // In resume mode all phases have already run in this one frame, so the menu assets are
            // released again right away and no phase counter is advanced.
            if(resuming)
            {
                GameRenderer.drawInfoScreen(false);
                GameCanvas.menuBackground = null;
                GameCanvas.menuOverlay = null;
                GameCanvas.menuImage = null;
                GameCanvas.cache = null;
                System.gc();
                return;
            }
            // Phase 3 ends the step-by-step load. Setting subState to 1 moves later frames to the
            // completion wait above.
            if(GameCanvas.menuPhase == 3)
            {
                GameRenderer.drawInfoScreen(false);
                GameCanvas.subState = 1;
                GameCanvas.menuPhase = 0;
                return;
            }
            // One phase runs per frame, so the progress bar gets repainted between the slow loads.
            GameCanvas.menuPhase++;
            return;
        }

        case 53: // '5'
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            int k1 = 0;
            // This clears every menuSelect entry so each menu opens on row 0. loopIndex is shared
            // global state and is left equal to menuSelect.length.
            do
            {
                GameCanvas.loopIndex = k1;
                if(GameCanvas.loopIndex >= GameCanvas.menuSelect.length)
                    break;
                GameCanvas.menuSelect[GameCanvas.loopIndex] = 0;
                k1 = GameCanvas.loopIndex + 1;
            } while(true);
            GameCanvas.clearScreen = true;
            if(GameCanvas.fromPause)
            {
                GameCanvas.setScreen(56);
                GameCanvas.refreshAudio();
            } else
            {
                GameCanvas.skipIntro = true;
                ResourceLoader.hasFlag(0);
                GameCanvas.setScreen(GameCanvas.nextScreen);
                GameCanvas.refreshAudio();
            }
            return;

        case 47: // '/'
        case 50: // '2'
        case 54: // '6'
        case 56: // '8'
        case 57: // '9'
        case 58: // ':'
        default:
            GameCanvas.invalidScreen = true;
            return;

        case 46: // '.'
            GameCanvas.menuCursor = 0;
            GameCanvas.selectedSlot = 0;
            GameCanvas.pendingSlot = 0;
            // The sound plays only when flag 0 is unset or hasFlag reports it cleared.
            if(ResourceLoader.flags[0] == 0 || !ResourceLoader.hasFlag(0))
            {
                ResourceLoader.clearFlag(0);
                ResourceLoader.playSound(4, 0, 1);
            }
            GameRenderer.drawInfoScreen(true);
            GameCanvas.redrawAll = true;
            GameCanvas.hardMode = false;
            GameCanvas.introDone = true;
            GameCanvas.menuPhase = 0;
            GameCanvas.showBanner(14, 51);
            break;

        case 55: // '7'
            if(GameCanvas.inGameMenu)
                GameRenderer.updateInfoScreen();
            // Key 18 continues into the in-game menu (56), and key 19 goes to screen 53. Key 18 is
            // checked first, so it wins if both keys are pressed.
            if(GameCanvas.keyState[18] < 0)
            {
                ResourceLoader.clearFlag(0);
                GameCanvas.setScreen(56);
            } else
            if(GameCanvas.keyState[19] < 0)
            {
                GameCanvas.setScreen(53);
            }
            return;

        case 52: // '4'
            if(GameCanvas.subState == 1)
            {
                GameCanvas.resetGame();
                GameCanvas.showBanner(13, 17);
                return;
            }
            // The substate advances only while flag 0 is clear. Once subState reaches 1, the next
            // frame resets the game.
            if(!ResourceLoader.hasFlag(0))
            {
                GameCanvas.subState++;
                return;
            }
            break;
        }
    }

    static void updateMenuState() throws Exception
    {
        int i;
        switch(GameCanvas.screenId)
        {
        case 56: // '8'
            GameCanvas.clearScreen = false;
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.menuDirty[0] = true;
                GameCanvas.needsRedraw = false;
            }
            if(GameCanvas.menuDirty[0])
            {
                // needsRedraw is set around paintFrame so that paintFrame repaints, then it is
                // cleared again. This keeps the request from leaking into the next frame.
                drawFrame();
                GameCanvas.needsRedraw = true;
                GameCanvas.skipIntro = true;
                paintFrame();
                GameCanvas.needsRedraw = false;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                GameCanvas.cursorY = GameRenderer.drawListFrame(6, 24, 25);
                GameCanvas.cursorY += 10;
                int j1 = 0;
                do
                {
                    GameCanvas.loopIndex = j1;
                    if(GameCanvas.loopIndex >= 6)
                        break;
                    if(GameCanvas.loopIndex == GameCanvas.menuSelect[0])
                        GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
                    // iconId is forced to -1, so only the plain-label branch runs here.
                    GameCanvas.iconId = -1;
                    if(GameCanvas.iconId == -1)
                    {
                        GameCanvas.drawLabel(GameCanvas.labelsA[GameCanvas.loopIndex], 0, 120, GameCanvas.cursorY + 1 + 21 * GameCanvas.loopIndex, 3);
                    } else
                    {
                        byte abyte0[] = ResourceLoader.loadString(GameCanvas.labelsA[GameCanvas.loopIndex]);
                        byte abyte1[] = ResourceLoader.loadString(GameCanvas.iconId);
                        GameCanvas.drawText(GameCanvas.decodeText(abyte0, abyte1), 0, 120, GameCanvas.cursorY + 1 + 21 * GameCanvas.loopIndex, 3);
                    }
                    j1 = GameCanvas.loopIndex + 1;
                } while(true);
                GameCanvas.menuDirty[0] = false;
            }
            // Row 0 can always be selected again after a selection. For the other rows, selectable
            // starts from whether the row is non-zero.
            GameCanvas.selectable = GameCanvas.menuSelect[0] != 0;
            if(GameRenderer.updateSelection(0, GameCanvas.labelsA.length, 1, 8, 2, 14, true))
                switch(GameCanvas.menuSelect[0])
                {
                case 0: // '\0'
                    GameCanvas.selectable = true;
                    i = 53;
                    GameCanvas.setScreen(i);
                    break;

                case 1: // '\001'
                    GameCanvas.inGameMenu = true;
                    GameCanvas.setScreen(54);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    break;

                case 2: // '\002'
                    i = 57;
                    GameCanvas.setScreen(i);
                    break;

                case 3: // '\003'
                    i = 58;
                    GameCanvas.setScreen(i);
                    break;

                case 4: // '\004'
                    i = 57;
                    GameCanvas.setScreen(i);
                    break;

                case 5: // '\005'
                    i = 57;
                    GameCanvas.setScreen(i);
                    break;

                case 7: // '\007'
                    GameCanvas.setScreen(61);
                    break;
                }
            if(GameCanvas.keyState[19] < 0)
            {
            	System.out.println(" MENU CANCELLLLLLLLLLLLLL");
                GameCanvas.setScreen(53);
                ResourceLoader.playSound(5, 0, 1);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
            }
            return;

        case 57: // '9'
        {
	         if(GameCanvas.needsRedraw)
	         {
	             drawFrame();
	             paintFrame();
	             GameCanvas.menuSelect[1] = 0;
	             GameCanvas.menuDirty[1] = true;
	             GameCanvas.needsRedraw = false;
	         }
	         if(GameCanvas.menuDirty[1])
	         {
	             drawFrame();
	             paintFrame();
	             GameCanvas.setClip(0, 0, 240, 320);
	             GameCanvas.cursorY = GameRenderer.drawListFrame(3, 24, 25);
	             GameCanvas.cursorY += 10;
	             GameCanvas.drawLabel(20, 0, 120, GameCanvas.cursorY + 3, 3);
	             GameCanvas.cursorY += 21;
	             i = 0;
	             do
	             {
	                 GameCanvas.loopIndex = i;
	                 if(GameCanvas.loopIndex >= 2)
	                     break;
	                 if(GameCanvas.loopIndex == GameCanvas.menuSelect[1])
	                     GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
	                 int j = 0;
	                 if(GameCanvas.loopIndex == 0)
	                     j = 21;
	                 else
	                     j = 22;
	                 GameCanvas.drawLabel(j, 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
	                 i = GameCanvas.loopIndex + 1;
	             } while(true);
	             GameCanvas.menuDirty[1] = false;
	         }
	         if(GameCanvas.keyState[19] < 0)
	         {
	             // The cancel sound is requested twice.
	             ResourceLoader.playSound(5, 0, 1);
	             ResourceLoader.playSound(5, 0, 1);
	             GameCanvas.setScreen(56);
	         } else
	         {
	             // On the confirm dialog reached from menu row 2, only the "no" row (0) is
	             // selectable until a choice is made.
	             GameCanvas.selectable = GameCanvas.menuSelect[0] != 2 || GameCanvas.menuSelect[1] == 0;
	             if(GameRenderer.updateSelection(1, 2, 1, 8, 2, 14, true))
	             {
	                 GameCanvas.selectable = true;
	                 if(GameCanvas.menuSelect[1] == 0)
	                     GameCanvas.setScreen(56);
	                 else
	                 if(GameCanvas.menuSelect[0] == 4)
	                 {
	                     GameRenderer.persistState(false);
	                     GameCanvas.resetGame();
	                     GameCanvas.clearScreen = true;
	                     System.out.println("MAIN MENU IN INGAME MENU ");
	                     GameCanvas.needsRedraw = true;
	                     GameCanvas.inGameMenu = true;
	                     GameCanvas.returnToMain = true;
	                     GameCanvas.showBanner(13, 17);
	                 } else
	                 if(GameCanvas.menuSelect[0] == 5)
	                 {
	                     GameRenderer.persistState(false);
	                     GameCanvas.setScreen(0);
	                 } else
	                 if(GameCanvas.menuSelect[0] == 2)
	                 {
	                     GameCanvas.menuSelect[0] = 0;
	                     GameCanvas.clearScreen = true;
	                     // The bonus is applied before the screen switch, so the next screen
	                     // already reads the updated score and kills.
	                     GameCanvas.score += 200;
	                     GameCanvas.kills++;
	                     GameCanvas.dirtyStats = true;
	                     GameCanvas.applyBonus(GameCanvas.selectedSlot);
	                     GameCanvas.menuSelect[0] = 0;
	                     int k = 74;
	                     // The next screen is 86 in hard mode. Otherwise it is 77 if the current
	                     // level has a flag set, else 74.
	                     k = GameCanvas.hardMode ? 86 : GameCanvas.levelFlags[GameCanvas.levelIndex] != 0 ? 77 : 74;
	                     GameCanvas.setScreen(k);
	                     GameCanvas.postMenuReset = true;
	                 }
	             }
	         }
	         break;
        }

        case 58: // ':'
            GameCanvas.clearScreen = false;
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.menuDirty[1] = true;
                GameCanvas.needsRedraw = false;
            }
            if(GameCanvas.menuDirty[1])
            {
                drawFrame();
                GameCanvas.needsRedraw = true;
                GameCanvas.skipIntro = true;
                paintFrame();
                GameCanvas.needsRedraw = false;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.cursorY = GameRenderer.drawListFrame(3, 24, 25);
                GameCanvas.cursorY += 10;
                int k1 = 0;
                do
                {
                    GameCanvas.loopIndex = k1;
                    if(GameCanvas.loopIndex >= 3)
                        break;
                    if(GameCanvas.loopIndex == GameCanvas.menuSelect[1])
                        GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
                    GameCanvas.iconId = -1;
                    // Rows 0 and 1 append an on/off string (18 or 19) and row 2 appends a unit
                    // string (76 or 77). These are merged into the row label through decodeText.
                    if(GameCanvas.loopIndex == 0)
                        GameCanvas.iconId = !GameCanvas.soundFlag ? 18 : 19;
                    else
                    if(GameCanvas.loopIndex == 1)
                        GameCanvas.iconId = !GameCanvas.vibrateFlag ? 18 : 19;
                    else
                    if(GameCanvas.loopIndex == 2)
                        GameCanvas.iconId = !GameCanvas.metric ? 77 : 76;
                    if(GameCanvas.iconId == -1)
                    {
                        GameCanvas.drawLabel(GameCanvas.labelsB[GameCanvas.loopIndex], 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
                    } else
                    {
                        byte abyte1[] = ResourceLoader.loadString(GameCanvas.labelsB[GameCanvas.loopIndex]);
                        byte abyte2[] = ResourceLoader.loadString(GameCanvas.iconId);
                        GameCanvas.drawText(GameCanvas.decodeText(abyte1, abyte2), 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
                    }
                    k1 = GameCanvas.loopIndex + 1;
                } while(true);
                GameCanvas.menuDirty[1] = false;
            }
            GameCanvas.selectable = GameCanvas.menuSelect[1] != 0;
            if(GameRenderer.updateSelection(1, GameCanvas.labelsB.length, 1, 8, 2, 14, true))
            {
                switch(GameCanvas.menuSelect[1])
                {
                case 0: // '\0'
                    GameCanvas.soundFlag = !GameCanvas.soundFlag;
                    GameCanvas.updateSound();
                    ResourceLoader.playSound(4, 0, 1);
                    GameCanvas.selectable = true;
                    break;

                case 1: // '\001'
                    GameCanvas.vibrateFlag = !GameCanvas.vibrateFlag;
                    if(GameCanvas.vibrateFlag)
                    {
                    	System.out.println("VIbration in INGAME MENUUU ");
                        // Vibration runs only when the setting is switched on, as feedback.
                        GameCanvas.vibrate(200);
                    }
                    break;

                case 2: // '\002'
                    GameCanvas.metric = !GameCanvas.metric;
                    break;
                }
                // Any toggle marks the list dirty and saves settings right away, so changes
                // survive without a separate save step.
                GameCanvas.menuDirty[1] = true;
                GameRenderer.persistState(true);
            }
            if(GameCanvas.keyState[19] < 0)
            {
            	System.out.println("MENU CANCELLLLLLLL111 ");
                GameCanvas.setScreen(56);
            }
            return;

        case 47: // '/'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 59: // ';'
        case 60: // '<'
        default:
            GameCanvas.invalidScreen = true;
            return;
        }
    }
}
