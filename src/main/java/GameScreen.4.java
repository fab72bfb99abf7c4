import javax.microedition.midlet.MIDlet;

final class GameScreen {

    /**
     * Runs one frame of the menu-side screens, chosen by GameCanvas.state; any state not listed
     * here sets quitRequested.
     */
    static void updateState() throws Exception {
        switch (GameCanvas.state) {
            case 20: {
                GameCanvas.itemX = 18;
                GameCanvas.itemY = 157;
                if (GameCanvas.entering) {
                    if (GameCanvas.firstEntry || GameCanvas.pendingLoad) {
                        // Runs before the page is rebuilt, passing the row position of the current
                        // selection.
                        GameCanvas.drawLabel(GameCanvas.itemX, GameCanvas.itemY + GameCanvas.selection[1] * 20);
                        if (ResourceLoader.loadFlags[0] == 0) {
                            ResourceLoader.initSlot(0);
                        }
                        GameCanvas.itemCount = (byte)GameCanvas.itemIds.length;
                        GameCanvas.clearRect(0, 0, 240, 320);
                        GameCanvas.setBackdrop(false);
                        // A failed title draw is only logged, so the rest of the options page is
                        // still built.
                        try {
                            GameCanvas.fonts[0].paletteIndex = 1;
                            GameCanvas.drawSpriteFrame(8, 0, 2, 113, 20);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reset outside the try so the font palette returns to 0 even if the title
                        // draw throws.
                        GameCanvas.fonts[0].paletteIndex = 0;
                        for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                            try {
                                GameCanvas.drawSpriteFrame(GameCanvas.itemIds[GameCanvas.loopIndex], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
                                // Records the width of each label so the on/off icon can be placed
                                // right after it.
                                GameCanvas.itemOffsets[GameCanvas.loopIndex] = Sprite.lastWidth;
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        GameCanvas.refreshCanvas(true, true);
                    }
                    GameCanvas.entering = false;
                    GameCanvas.selectedFlags[1] = true;
                }
                // After a rebuild or a toggle, the previously highlighted row is redrawn to clear
                // its highlight.
                if (GameCanvas.selectedFlags[1]) {
                    try {
                        GameCanvas.drawHighlight(GameCanvas.cursorY);
                        GameCanvas.drawSpriteFrame(GameCanvas.itemIds[GameCanvas.cursorIndex], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.cursorIndex * 20, 6);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GameCanvas.drawArrow(18, 157 + GameCanvas.selection[1] * 20);
                GameCanvas.drawCursorAt(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);
                try {
                    GameCanvas.drawSpriteFrame(GameCanvas.itemIds[GameCanvas.selection[1]], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.selection[1] * 20, 6);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Rows 0 to 2 show on/off icons for music, vibrate and hints; later rows show no
                // icon.
                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                    GameCanvas.iconId = -1;
                    if (GameCanvas.loopIndex == 0) {
                        GameCanvas.iconId = GameCanvas.hasMusic ? 47 : 48;
                    } else if (GameCanvas.loopIndex == 1) {
                        GameCanvas.iconId = GameCanvas.hasVibrate ? 47 : 48;
                    } else if (GameCanvas.loopIndex == 2) {
                        GameCanvas.iconId = GameCanvas.hasHints ? 62 : 63;
                    }
                    if (GameCanvas.iconId != -1) {
                        GameCanvas.drawLine(ResourceLoader.loadImage(GameCanvas.iconId), 0, GameCanvas.itemX + GameCanvas.itemOffsets[GameCanvas.loopIndex], GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
                    }
                }
                // The flag is reused: a toggle both saves the settings and forces the row redraw
                // on the next frame.
                GameCanvas.selectedFlags[1] = GameRenderer.toggleOption(GameCanvas.selection[1]);
                if (GameCanvas.selectedFlags[1]) {
                    GameRenderer.persistState(true);
                }
                if (GameRenderer.updateSelection(1, GameCanvas.itemCount, 1, 8, 2, 14, true)) {
                    // Row 3 opens the reset confirmation in state 39 instead of saving.
                    if (GameCanvas.selection[1] == 3) {
                        GameCanvas.setState(39);
                    } else {
                        GameRenderer.persistState(true);
                    }
                }
                if (GameCanvas.softKeys[19] < 0) {
                    System.out.println("options: back ");
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.goBack();
                }
                break;
            }
            case 21: {
                if (GameCanvas.optionMode < 2) {
                    GameRenderer.drawMenuItems(GameCanvas.optionsA);
                    if (GameRenderer.updateSelection(GameCanvas.optionIndex, GameCanvas.optionsA.length, 1, 8, 2, 14, true)) {
                        int nSelect;
                        // Menu rows map to option codes with a gap: row 0 stays 0 and row 1
                        // becomes 3, so codes 1 and 2 are never sent from this list.
                        if ((nSelect = GameCanvas.selection[GameCanvas.optionIndex]) > 0) {
                            nSelect += 2;
                        }
                        GameCanvas.applyOption(nSelect);
                    }
                } else if (GameCanvas.optionMode == 100) {
                    GameRenderer.drawMenuItems(GameCanvas.optionsB);
                    if (GameRenderer.updateSelection(GameCanvas.optionIndex, GameCanvas.optionsB.length, 1, 8, 2, 14, true)) {
                        int nSelect = GameCanvas.selection[GameCanvas.optionIndex];
                        GameCanvas.applyOption(nSelect);
                    }
                } else {
                    GameRenderer.drawMenuItems(GameCanvas.optionsC);
                    if (GameRenderer.updateSelection(GameCanvas.optionIndex, GameCanvas.optionsC.length, 1, 8, 2, 14, true)) {
                        int nSelect;
                        // Rows 0 and 1 keep their code and later rows shift up by one, so row 2
                        // sends 3 and code 2 is skipped.
                        if ((nSelect = GameCanvas.selection[GameCanvas.optionIndex]) > 1) {
                            ++nSelect;
                        }
                        GameCanvas.applyOption(nSelect);
                    }
                }
                if (GameCanvas.softKeys[19] < 0) {
                    ResourceLoader.playSound(0, 0, 1);
                    GameCanvas.goBack();
                }
                break;
            }
            case 22: {
                if (GameCanvas.entering) {
                    if (GameCanvas.firstEntry) {
                        if (ResourceLoader.loadFlags[0] == 0) {
                            ResourceLoader.initSlot(0);
                        }
                    }
                    // Forces one full redraw of the page on entering.
                    GameCanvas.selectedFlags[1] = true;
                    GameCanvas.entering = false;
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.pageLoaded = false;
                }
                if (GameCanvas.selectedFlags[1]) {
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.setBackdrop(false);
                    GameCanvas.fonts[0].paletteIndex = 1;
                    GameCanvas.drawSpriteFrame(9, 0, 2, 113, 20);
                    GameCanvas.fonts[0].paletteIndex = 0;
                    GameCanvas.refreshCanvas(true, true);
                    GameCanvas.drawText(GameCanvas.scaleImage(ResourceLoader.loadImage(GameCanvas.pages[GameCanvas.selection[1]]), 0, 210), 0, 120, 209, 3);
                    GameCanvas.selectedFlags[1] = false;
                }
                // Left arrow is hidden on the first page and right arrow on the last.
                if (GameCanvas.selection[1] != 0) {
                    GameCanvas.drawArrowButton(10, 202, true, 1);
                }
                if (GameCanvas.selection[1] != GameCanvas.pages.length - 1) {
                    GameCanvas.drawArrowButton(230, 202, true, 0);
                }
                // Page turning changes selection[1], which the redraw reads as the page index.
                GameRenderer.updateSelection(1, GameCanvas.pages.length, 3, 10, 4, 12, false);
                if (GameCanvas.softKeys[19] < 0) {
                    // Marks the page as done before leaving.
                    GameCanvas.pageLoaded = true;
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.goBack();
                }
                break;
            }
            case 23: {
                if (GameCanvas.entering) {
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.fonts[0].paletteIndex = 1;
                    GameCanvas.drawSpriteFrame(10, 0, 120, 4, 17);
                    GameCanvas.fonts[0].paletteIndex = 0;
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.clearRect(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.fonts[0].paletteIndex = 1;
                        GameCanvas.drawSpriteFrame(10, 0, 120, 4, 17);
                        GameCanvas.fonts[0].paletteIndex = 0;
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.loadFlags[0] == 0) {
                            ResourceLoader.initSlot(0);
                        }
                        // Falls back to "0.0.0" so the version line always has text to merge.
                        String appProperty = ((MIDlet)GloftDRIV.instance).getAppProperty("MIDlet-Version");
                        if (appProperty == null || appProperty.length() == 0) {
                            appProperty = "0.0.0";
                        }
                        GameCanvas.versionBytes = appProperty.getBytes();
                    }
                }
                GameCanvas.graphics.setColor(0);
                GameCanvas.clearRect(0, 106, 240, 320);
                GameCanvas.fillRect(0, 106, 240, 305);
                int nScrollY = GameCanvas.scrollY;
                // stays 1 while no text section is visible any more
                int nLineWidth = 1;
                // Text sections are resources 126 to 170, stacked one under another from scrollY
                // down.
                for (int i = 126; (GameCanvas.loopIndex = i) < 171; ++i) {
                    byte[] sectionText = GameCanvas.scaleImage(ResourceLoader.loadImage(GameCanvas.loopIndex), 1, 240);
                    int lineCount = GameCanvas.measureLines(sectionText);
                    // A section is drawn only if its bottom edge is below y 106 and its top is
                    // above y 320, so only text inside the window between the header and the
                    // screen bottom is rendered.
                    if (nScrollY + (GameCanvas.fonts[1].metrics[1] + GameCanvas.fonts[1].metrics[2]) * lineCount > 106 && nScrollY < 320) {
                        nLineWidth = 0;
                        // Section 127 is merged with the MIDlet-Version bytes read on first entry.
                        if (GameCanvas.loopIndex == 127) {
                            sectionText = GameCanvas.wrapText(sectionText, GameCanvas.versionBytes);
                        }
                        GameCanvas.drawText(GameCanvas.scaleImage(sectionText, 1, 240), 1, 120, nScrollY, 17);
                    }
                    nScrollY += (GameCanvas.fonts[1].metrics[1] + GameCanvas.fonts[1].metrics[2]) * lineCount;
                    // Sections further down start below the screen, so the loop stops here to
                    // avoid loading and measuring them.
                    if (nScrollY >= 320) {
                        break;
                    }
                }
                // Scrolls the text up 3 pixels per frame; starting at 319 it reaches 106 after
                // about 71 frames.
                GameCanvas.scrollY -= 3;
                GameCanvas.fillRect(0, 305, 240, 320);
                if (GameCanvas.creditsSequence) {
                    GameCanvas.drawSpriteFrame(122, 1, 1, 320, 36);
                } else {
                    GameCanvas.drawSpriteFrame(119, 1, 238, 320, 40);
                }
                // When the sequence is running, the credits end on their own or on key 5, 11 or 18
                // and move on to state 25 rather than going back.
                if (GameCanvas.creditsSequence && (nLineWidth != 0 || GameCanvas.softKeys[5] < 0 || GameCanvas.softKeys[11] < 0 || GameCanvas.softKeys[18] < 0)) {
                    GameCanvas.creditsSequence = false;
                    GameCanvas.setState(25);
                    break;
                }
                // Opened from the menu, the credits leave on Back or when the text has scrolled
                // out, and the version bytes are dropped.
                if (!GameCanvas.creditsSequence && (nLineWidth != 0 || GameCanvas.softKeys[19] < 0)) {
                    GameCanvas.versionBytes = null;
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.goBack();
                }
                break;
            }
            case 24: {
                if (GameCanvas.entering) {
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.clearRect(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.loadFlags[0] == 0) {
                            ResourceLoader.initSlot(0);
                        }
                    }
                }
                byte[] sectionText = GameCanvas.scaleImage(ResourceLoader.loadImage(220), 1, 240);
                GameCanvas.drawText(sectionText, 1, 120, 140, 17);
                GameCanvas.drawPrompt(118, false);
                // Entering state 23 with creditsSequence set means that when the credits end they
                // continue to state 25.
                switch (GameCanvas.subState) {
                    case 1: {
                        GameCanvas.creditsSequence = true;
                        GameCanvas.setState(23);
                        break;
                    }
                }
                // While none of keys 5, 11 or 18 is pressed the state waits; a press advances
                // subState, and next frame subState 1 starts the credits.
                if (GameCanvas.softKeys[5] >= 0 && GameCanvas.softKeys[11] >= 0 && GameCanvas.softKeys[18] >= 0) {
                    break;
                }
                ++GameCanvas.subState;
                break;
            }
            case 25: {
                if (GameCanvas.entering) {
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.clearRect(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.loadFlags[0] == 0) {
                            ResourceLoader.initSlot(0);
                        }
                    }
                }
                byte[] sectionText = GameCanvas.scaleImage(ResourceLoader.loadImage(219), 1, 240);
                GameCanvas.drawText(sectionText, 1, 120, 140, 17);
                GameCanvas.drawPrompt(118, false);
                // Waits on the same keys; without save data play moves to state 6, otherwise the
                // canvas is reset and a transition is started.
                if (GameCanvas.softKeys[5] >= 0 && GameCanvas.softKeys[11] >= 0 && GameCanvas.softKeys[18] >= 0) {
                    break;
                }
                if (!GameCanvas.hasSaveData) {
                    GameCanvas.setState(6);
                    break;
                }
                GameCanvas.reset();
                GameCanvas.drawTransition(13, 17);
                GameCanvas.pendingFlag = true;
                break;
            }
            case 35: {
                // Reinitialises slot 0 when it is unloaded or not ready, with a sound cue.
                if (ResourceLoader.loadFlags[0] == 0 || !ResourceLoader.isReady(0)) {
                    ResourceLoader.initSlot(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                ResourceLoader.loadFile("/4");
                ResourceLoader.setParam(0, GameCanvas.gameMode);
                ResourceLoader.finish();
                GameCanvas.scaleImage(ResourceLoader.loadImage(GameCanvas.loopIndex), 0, 180);
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                // A fresh start clears resuming; state 45 does the opposite to resume play.
                GameCanvas.freshStart = true;
                GameCanvas.resuming = false;
                GameCanvas.drawTransition(14, 51);
                break;
            }
            case 39: {
                if (GameRenderer.handleMenuItem(2, 114)) {
                    // Only "yes" at row 1 wipes progress and statistics, then saves both; either
                    // answer returns to the options page.
                    if (GameCanvas.selection[2] == 1) {
                        GameCanvas.resetProgress();
                        GameCanvas.statRaces = 0;
                        GameCanvas.statWins = 0;
                        GameCanvas.statPodiums = 0;
                        GameCanvas.statCrashes = 0;
                        GameCanvas.statPlayTime = 0L;
                        GameCanvas.statDistance = 0;
                        GameRenderer.persistState(true);
                        GameCanvas.saveRecords();
                    }
                    GameCanvas.setState(20);
                    break;
                }
                break;
            }
            case 43: {
                // Restart clears the item count and then uses the same loading path as a new game
                // in state 44.
                GameCanvas.restarting = true;
                GameCanvas.itemCount = 0;
                GameCanvas.setState(44);
                break;
            }
            case 44: {
                int i = 0;
                if (ResourceLoader.loadFlags[0] == 0 || !ResourceLoader.isReady(0)) {
                    ResourceLoader.initSlot(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                ResourceLoader.loadFile("/4");
                ResourceLoader.setParam(0, GameCanvas.gameMode);
                ResourceLoader.finish();
                GameCanvas.scaleImage(ResourceLoader.loadImage(GameCanvas.loopIndex), 0, 180);
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                GameCanvas.drawTransition(14, 51);
                break;
            }
            case 45: {
                GameCanvas.resuming = true;
                if (ResourceLoader.loadFlags[0] == 0 || !ResourceLoader.isReady(0)) {
                    ResourceLoader.initSlot(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                GameRenderer.setProgress(true);
                GameCanvas.freshStart = false;
                GameCanvas.directStart = true;
                GameCanvas.loadStep = 0;
                GameCanvas.drawTransition(14, 51);
                break;
            }
            case 47: {
                // Commits the category and item picked in state 50 as the current ones before
                // loading.
                GameCanvas.currentCategory = GameCanvas.selectedCategory;
                GameCanvas.currentItem = GameCanvas.selectedItem;
                GameCanvas.currentStep = 0;
                int i = 0;
                if (ResourceLoader.loadFlags[0] == 0 || !ResourceLoader.isReady(0)) {
                    ResourceLoader.initSlot(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                GameCanvas.drawTransition(14, 51);
                break;
            }
            case 50: {
                if (GameCanvas.subState == 0) {
                    GameCanvas.menuLayout = 11;
                }
                int nTextColor2 = 0;
                if (GameCanvas.subState == 1) {
                    // In the item list each category owns a block of 7 sprite ids starting at 202;
                    // category 1 uses 209 onward.
                    nTextColor2 = GameCanvas.selection[GameCanvas.optionIndex - 1] * 7 + 1;
                }
                GameCanvas.itemX = 18;
                GameCanvas.itemY = 157;
                if (GameCanvas.entering) {
                    // subState 0 uses selection slot 2 and the item list uses slot 3, matching
                    // optionIndex after it is incremented.
                    GameCanvas.drawLabel(GameCanvas.itemX, GameCanvas.itemY + GameCanvas.selection[(GameCanvas.subState == 0) ? 2 : 3] * 20);
                    if (ResourceLoader.loadFlags[0] == 0) {
                        ResourceLoader.initSlot(0);
                    }
                    if (GameCanvas.subState == 0) {
                        byte itemCount = 2;
                        GameCanvas.itemCount = itemCount;
                    } else {
                        GameCanvas.itemCount = GameCanvas.optionCounts[GameCanvas.selectedCategory];
                        if (GameCanvas.selectedCategory == 0) {
                            // Category 0 lists one item fewer; the pick is shifted up by one
                            // further down, so its first item is never offered.
                            final byte itemCount = (byte)(GameCanvas.itemCount - 1);
                            GameCanvas.itemCount = itemCount;
                        }
                    }
                    GameCanvas.clearRect(0, 0, 240, 320);
                    GameCanvas.setBackdrop(false);
                    GameCanvas.fonts[0].paletteIndex = 1;
                    GameCanvas.drawSpriteFrame((GameCanvas.subState == 0) ? 216 : 217, 0, 18, 121, 6);
                    GameCanvas.fonts[0].paletteIndex = 0;
                    for (int i = 0; (GameCanvas.loopIndex = i) < GameCanvas.itemCount; ++i) {
                        GameCanvas.drawSpriteFrame(((GameCanvas.subState == 0) ? 21 : (201 + nTextColor2)) + GameCanvas.loopIndex, 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
                        GameCanvas.itemOffsets[GameCanvas.loopIndex] = Sprite.lastWidth;
                    }
                    GameCanvas.refreshCanvas(true, true);
                    GameCanvas.entering = false;
                    GameCanvas.selectedFlags[GameCanvas.optionIndex] = true;
                }
                if (GameCanvas.selectedFlags[GameCanvas.optionIndex]) {
                    GameCanvas.drawHighlight(GameCanvas.cursorY);
                    GameCanvas.drawSpriteFrame(((GameCanvas.subState == 0) ? 21 : (201 + nTextColor2)) + GameCanvas.cursorIndex, 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.cursorIndex * 20, 6);
                }
                GameCanvas.drawArrow(18, 157 + GameCanvas.selection[GameCanvas.optionIndex] * 20);
                GameCanvas.drawCursorAt(GameCanvas.cursorX, GameCanvas.cursorY, true, 0);
                if (GameCanvas.subState == 0) {
                    // Draws the current row again on top of the cursor so the label stays visible.
                    final int n = 21 + GameCanvas.selection[GameCanvas.optionIndex];
                    final int n2 = 0;
                    final int itemX = GameCanvas.itemX;
                    final int itemY = GameCanvas.itemY;
                    final int n3 = GameCanvas.selection[(GameCanvas.subState == 0) ? 2 : 3];
                    GameCanvas.drawSpriteFrame(n, n2, itemX, itemY + n3 * 20, 6);
                } else {
                    final int n4 = 201 + nTextColor2 + GameCanvas.selection[GameCanvas.optionIndex];
                    final int n5 = 0;
                    final int itemX2 = GameCanvas.itemX;
                    final int itemY2 = GameCanvas.itemY;
                    final int n6 = GameCanvas.selection[(GameCanvas.subState == 0) ? 2 : 3];
                    GameCanvas.drawSpriteFrame(n4, n5, itemX2, itemY2 + n6 * 20, 6);
                }
                if (GameRenderer.updateSelection(GameCanvas.optionIndex, GameCanvas.itemCount, 1, 8, 2, 14, true)) {
                    if (GameCanvas.subState == 0) {
                        // Picking a category moves to the item list, which uses the next selection
                        // slot.
                        GameCanvas.selectedCategory = GameCanvas.selection[GameCanvas.optionIndex];
                        ++GameCanvas.subState;
                        GameCanvas.entering = true;
                        ++GameCanvas.optionIndex;
                    } else {
                        GameCanvas.selectedItem = GameCanvas.selection[GameCanvas.optionIndex];
                        if (GameCanvas.selectedCategory == 0) {
                            // Undoes the one-row offset of category 0 so selectedItem matches its
                            // real index.
                            ++GameCanvas.selectedItem;
                        }
                        GameCanvas.directStart = true;
                        GameCanvas.resuming = false;
                        GameCanvas.setState(47);
                        GameCanvas.setTimer(8);
                    }
                }
                if (GameCanvas.softKeys[19] < 0) {
                    if (GameCanvas.subState == 0) {
                        ResourceLoader.playSound(0, 0, 1);
                        GameCanvas.goBack();
                        GameCanvas.selectedCategory = 0;
                        GameCanvas.selectedItem = 0;
                    } else {
                        // Back from the item list clears its selection and returns to the category
                        // list instead of leaving the screen.
                        GameCanvas.entering = true;
                        GameCanvas.subState = 0;
                        GameCanvas.selection[GameCanvas.optionIndex] = 0;
                        --GameCanvas.optionIndex;
                    }
                    break;
                }
                break;
            }
            default: {
                GameCanvas.quitRequested = true;
                break;
            }
        }
    }
}
