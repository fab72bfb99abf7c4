final class GameScreen {
    /**
     * Per-frame step for screens 64, 65, 66, 61 and 81, chosen by GameCanvas.screenId; phase holds
     * the progress within a screen and each call advances it at most a little, so loading and
     * drawing spread over several frames.
     */
    static void updateState2() throws Exception {
        switch (GameCanvas.screenId) {
        case 64:
            drawFrame();
            paintFrame();
            // Both this step and the accel step below are scaled down by 12 bits; with scrollSpeed
            // 8192 the wipe moves 2 pixels here.
            GameCanvas.phase += GameCanvas.scrollSpeed >> 12;
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            GameCanvas.graphics.setColor(0);
            // The black wipe's leading edge trails phase by 240, so it enters from the left and
            // covers the 240-wide screen only once phase reaches 480.
            GameCanvas.offsetX = GameCanvas.phase - 240;
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.offsetX, 320);
            // ragged edge of the wipe: strips get narrower and further apart
            for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 10; GameCanvas.loopIndex++) {
                GameCanvas.graphics.fillRect(GameCanvas.offsetX + GameCanvas.loopIndex * GameCanvas.loopIndex, 0,
                        10 - GameCanvas.loopIndex, 320);
            }
            // Together with the scrollSpeed step, one frame advances phase twice; the threshold
            // test below sees the sum.
            GameCanvas.phase += (GameCanvas.accel * 25) >> 12;
            // At 480 the screen is fully black, so the next stage (65) starts from a covered
            // screen.
            if (GameCanvas.phase >= 480) {
                GameCanvas.changeState(65);
            }
            break;

        case 65:
            System.gc();
            // A phase of 0 with backImage already loaded means the loading screen has nothing left
            // to do, so control passes straight to nextScreen.
            if (GameCanvas.phase == 0 && GameCanvas.backImage != null) {
                GameCanvas.changeState(GameCanvas.nextScreen);
                break;
            }
            // A reset drops every loaded resource and restarts the loading sequence from phase 0,
            // which also clears the screen below.
            if (GameCanvas.resetRequested) {
                ResourceLoader.releaseResources();
                System.gc();
                GameCanvas.phase = 0;
            }
            // Phase 0 only blanks the screen; the actual loads start next frame so the black frame
            // is shown first.
            if (GameCanvas.phase == 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                GameCanvas.phase++;
            } else if (GameCanvas.phase == 1) {
                // Screen 71 and the skipLoad path both need backImage, which is taken from
                // resource "/5" and then released again.
                if (GameCanvas.nextScreen == 71 || GameCanvas.skipLoad) {
                    ResourceLoader.loadResource("/5");
                    GameCanvas.backImage = ResourceLoader.loadImage(4);
                    // pixelBuffer is rebuilt only when missing or of a different length, so
                    // repeated visits reuse the same 50-entry array.
                    if (GameCanvas.pixelBuffer == null || GameCanvas.pixelBuffer.length != 50) {
                        GameCanvas.pixelBuffer = new int[50];
                        for (int px = 0; px < 50; px++) {
                            GameCanvas.pixelBuffer[px] = 591412295;
                        }
                    }
                    ResourceLoader.releaseResources();
                }
                GameCanvas.phase++;
            } else if (GameCanvas.phase == 2) {
                // Without skipLoad, phase 2 opens the current menu item's screen from "/6" and
                // phase 3 releases it; with skipLoad, no screen is opened and control moves on
                // right away.
                if (!GameCanvas.skipLoad) {
                    ResourceLoader.loadResource("/6");
                    if (GameCanvas.tier == 0 && GameCanvas.menuIndex == 0 && GameCanvas.subIndex < 3
                            && !GameCanvas.skipLoad) {
                        GameCanvas.menuIndex = 0;
                    }
                    GameCanvas.openScreen(GameCanvas.menuItems[GameCanvas.menuIndex], false);
                    GameCanvas.phase++;
                } else {
                    GameCanvas.changeState(GameCanvas.nextScreen);
                }
            } else if (GameCanvas.phase == 3) {
                ResourceLoader.releaseResources();
                GameCanvas.changeState(GameCanvas.nextScreen);
            }
            // The progress indicator is drawn with phase out of 4 steps, so it fills as the loader
            // moves through phases 0 to 3.
            GameCanvas.drawIndicator(120, 288, GameCanvas.phase, 4);
            break;

        // Item reveal screen: shows the current itemIndex entry of the slot's list (or the menu's
        // alternate list), then grants it and moves to the next index.
        case 66:
            int category = 0;
            int itemCount = 0;
            int sprite = 0;
            int itemType = 0;
            // With retryFlag set, the list one past itemCount is used; slot 0 means no list, since
            // itemCosts is read at slot - 1.
            int slot = GameCanvas.retryFlag ? GameCanvas.itemCount + 1 : GameCanvas.itemCount;
            if (slot > 0) {
                itemCount = GameCanvas.itemCosts[slot - 1];
            }
            if (GameCanvas.menuIndex > 0) {
                sprite = GameCanvas.costsAlt[GameCanvas.menuIndex - 1];
            }
            // The slot's list takes priority; the menu's alternate list is used only when the slot
            // list is empty. Past the end of either list, category stays 0.
            if (itemCount > 0) {
                if (GameCanvas.itemIndex < itemCount) {
                    category = GameCanvas.rawTypes[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]];
                    itemType = GameCanvas.typeValues[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]];
                }
            } else if (sprite > 0 && GameCanvas.itemIndex < sprite) {
                category = GameCanvas.rawTypes[GameCanvas.itemIdsAlt[GameCanvas.menuIndex - 1][GameCanvas.itemIndex]];
                itemType = GameCanvas.typeValues[GameCanvas.itemIdsAlt[GameCanvas.menuIndex - 1][GameCanvas.itemIndex]];
            }
            // At stage 100, category is forced to 0 until unlocked is set, so no item is shown and
            // the code goes straight to the finishing logic below.
            if (GameCanvas.gameStage == 100 && !GameCanvas.unlocked) {
                category = 0;
            }
            // Category 2 gets a taller panel: 180 against 160. The same value sets the shaded
            // strip's width and the pixelBuffer length.
            int rect = category == 2 ? 180 : 160;
            if (GameCanvas.phase == 0) {
                GameCanvas.drawFlag = false;
                GameCanvas.drawIndicator(120, 286, 5, 5);
                // The shading buffer is refilled only for the first item of a run, and only when
                // its length does not match the panel height.
                if (GameCanvas.itemIndex == 0
                        && (GameCanvas.pixelBuffer == null || GameCanvas.pixelBuffer.length != rect * 1)) {
                    GameCanvas.pixelBuffer = new int[rect * 1];
                    for (int px = 0; px < rect * 1; px++) {
                        GameCanvas.pixelBuffer[px] = 591412295;
                    }
                }
            }
            if (category != 0) {
                if (GameCanvas.phase == 0 || GameCanvas.dirtyFlag) {
                    drawFrame();
                    paintFrame();
                }
                // Panel height is scaled by 320/220. For rect 160 the black area is 150*320/220 =
                // 218 pixels high, starting at y 43.
                GameCanvas.graphics.setClip(0, 43, 240, (rect - 10) * 320 / 220);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 43, 240, (rect - 10) * 320 / 220);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.setColor(-85727);
                GameCanvas.graphics.drawLine(0, 42, 240, 42);
                // With rect 160 this gives (180*320/220) - 1 = 260, and the bottom border line
                // sits at y 261.
                int y = (30 + rect - 10) * 320 / 220 - 1;
                GameCanvas.graphics.drawLine(0, y + 1, 240, y + 1);
                // shaded band under the panel, darker rows drawn more often
                for (GameCanvas.offsetX = 0; GameCanvas.offsetX < 240 / rect + 1; GameCanvas.offsetX++) {
                    for (GameCanvas.textY = 0; GameCanvas.textY < 4; GameCanvas.textY++) {
                        for (int l = 4; l > GameCanvas.textY; l--) {
                            GameCanvas.graphics.drawRGB(GameCanvas.pixelBuffer, 0, rect, GameCanvas.offsetX * rect,
                                    y + 2 + GameCanvas.textY, rect, 1, true);
                        }
                    }
                }
                GameCanvas.drawPanel(GameCanvas.graphics, 0, 48, 240, 21, 16750689, 16772961, true);
                GameCanvas.drawIcon(category + 186 - 1, 0, 7, 51, 20);
                GameRenderer.showStatusBar(23, false);
            }
            String preview = null;
            switch (category) {
            // Category 0 means the list is exhausted or nothing was shown, so the item cursor
            // resets and the code decides where the flow goes next.
            case 0:
                GameCanvas.itemIndexReset = null;
                GameCanvas.itemIndex = 0;
                GameCanvas.setMessage(26);
                GameCanvas.drawFlag = true;
                if (itemCount > 0) {
                    // A retry run that has finished its list clears the per-menu progress and
                    // frees the images of the current menu item before moving to the next menu.
                    if (GameCanvas.retryFlag) {
                        GameCanvas.resultTimer = 0;
                        GameCanvas.lastX = -1;
                        GameCanvas.lastY = -1;
                        GameCanvas.lastSlot = 0;
                        GameCanvas.subIndex = 0;
                        GameCanvas.holdTime = 0L;
                        GameCanvas.holdCount = 0;
                        GameCanvas.lastChoice[GameCanvas.menuIndex] = -1;
                        GameCanvas.phase++;
                        GameCanvas.backImage = null;
                        GameCanvas.pixelBuffer = null;
                        GameCanvas.sprites[GameCanvas.menuItems[GameCanvas.menuIndex]] = null;
                        GameCanvas.menuIndex++;
                        if (GameCanvas.finished) {
                            GameCanvas.menuIndex = 0;
                            GameCanvas.subIndex = 0;
                            GameCanvas.resetMenu();
                            GameCanvas.showMessage(13, 17);
                            break;
                        }
                        // An itemLevels entry below 255 sends the flow back through the wipe (64)
                        // to screen 68 for the same menu, since menuIndex is decremented again.
                        if (GameCanvas.itemLevels[GameCanvas.menuIndex - 1] < 255) {
                            GameCanvas.retryFlag = true;
                            GameCanvas.menuIndex--;
                            GameCanvas.nextScreen = 68;
                            GameCanvas.changeState(64);
                            break;
                        }
                        GameCanvas.resetMenu();
                        // After the last tier, progress wraps around to stage 100 with every
                        // counter back at zero.
                        if (GameCanvas.tier < 3) {
                            GameCanvas.tier++;
                            GameCanvas.changeState(44);
                        } else {
                            GameCanvas.gameStage = 100;
                            GameCanvas.subIndex = 0;
                            GameCanvas.itemCount = 0;
                            GameCanvas.tier = 0;
                            GameCanvas.menuIndex = 0;
                            GameCanvas.resetMenu();
                            GameCanvas.showMessage(13, 6);
                        }
                        GameCanvas.menuIndex = 0;
                        GameCanvas.itemCount = 0;
                        GameCanvas.subIndex = 0;
                        break;
                    }
                    // A nonzero level on the current sub-slot goes to screen 77; otherwise the
                    // target depends on whether this is the first sub-slot and whether the menu is
                    // still locked.
                    if (GameCanvas.slotLevels[GameCanvas.slotIds[GameCanvas.menuIndex][GameCanvas.subIndex]] != 0) {
                        GameCanvas.changeState(77);
                    } else if (GameCanvas.subIndex == 0 && GameCanvas.unlockLevels[GameCanvas.menuIndex] < 255
                            && !GameCanvas.finished) {
                        GameCanvas.changeState(67);
                    } else if (GameCanvas.subIndex == 0) {
                        GameCanvas.nextScreen = 62;
                        GameCanvas.changeState(65);
                    } else {
                        GameCanvas.changeState(74);
                    }
                    break;
                } else if (GameCanvas.unlockLevels[GameCanvas.menuIndex] < 255 && !GameCanvas.finished) {
                    GameCanvas.changeState(67);
                    break;
                } else if (GameCanvas.subIndex == 0) {
                    GameCanvas.nextScreen = 62;
                    GameCanvas.changeState(65);
                    break;
                } else {
                    GameCanvas.changeState(62);
                    break;
                }
            case 1:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.loadResource("/6");
                    GameCanvas.openScreen(26, false);
                    ResourceLoader.releaseResources();
                    GameCanvas.phase++;
                }
                // Category 1 shows the item's icon and its description. The buttons' visible flags
                // are switched on only while the icon is drawn.
                GameCanvas.selectItem(itemType);
                GameCanvas.buttons[0].visible = 1;
                GameCanvas.drawIcon(218 + itemType, 0, 120, 95, 17);
                GameCanvas.buttons[0].visible = 0;
                GameCanvas.buttons[1].visible = 0;
                byte[] previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 232);
                int lineCount = GameCanvas.measureText(previewText);
                // A description of up to two lines, wrapped at width 232, is indented by 4. A
                // longer one is rewrapped at the full 240 width and drawn from x 0.
                if (lineCount <= 2) {
                    GameCanvas.drawRows(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 240);
                GameCanvas.drawRows(previewText, 1, 0, 232, 20);
                break;

            case 2:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.loadResource("/6");
                    GameCanvas.openScreen(26, false);
                    ResourceLoader.releaseResources();
                    GameCanvas.phase = 2;
                } else if (GameCanvas.phase >= 5) {
                    GameCanvas.dirtyFlag = true;
                    GameCanvas.tryPurchase(itemType, GameCanvas.phase++ - 5, slot);
                } else if ((GameCanvas.tier == 0 && (GameCanvas.menuIndex > 1 || GameCanvas.menuIndex == 1
                        && GameCanvas.subIndex >= 3)
                        || GameCanvas.tier > 0)
                        && !GameCanvas.skipLoad
                        && GameCanvas.money >= 500
                        && (GameCanvas.hasItem(3) || GameCanvas.hasItem(1) || GameCanvas.hasItem(2)
                                || GameCanvas.hasItem(4) || GameCanvas.hasItem(8) || GameCanvas.hasItem(14)
                                || GameCanvas.hasItem(10) || GameCanvas.hasItem(12))
                        && GameCanvas.money > 0
                        && GameCanvas.prices[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]] > 0) {
                    // Under these conditions phase toggles between 2 and 3: it never reaches 4,
                    // and the timer restarts on every toggle.
                    GameCanvas.phase++;
                    if (GameCanvas.phase == 4) {
                        GameCanvas.phase = 2;
                    }
                    GameCanvas.timer = 0;
                }
                if (GameCanvas.phase < 5) {
                    GameCanvas.tryPurchase(itemType, 0, slot);
                    break;
                }
                break;

            case 3:
                if (GameCanvas.phase == 0) {
                    // itemType 0 and 1 both map to kind 2. Types not listed keep the previous
                    // kind.
                    switch (itemType) {
                    case 0:
                        GameCanvas.kind = 2;
                        break;

                    case 1:
                        GameCanvas.kind = 2;
                        break;

                    case 2:
                        GameCanvas.kind = 0;
                        break;

                    case 3:
                        GameCanvas.kind = 1;
                        break;
                    }
                    ResourceLoader.loadResource("/6");
                    GameCanvas.openScreen(3 + GameCanvas.kind, false);
                    ResourceLoader.releaseResources();
                    GameCanvas.phase++;
                }
                // kind picks both the screen opened at 3 + kind and the sprite drawn here, so the
                // two stay in step.
                GameCanvas.sprites[3 + GameCanvas.kind].paint(GameCanvas.graphics, 1, 1, 163, 0);
                GameCanvas.buttons[0].visible = 1;
                GameCanvas.drawIcon(214 + itemType, 0, 80, 140, 20);
                GameCanvas.buttons[0].visible = 0;
                GameCanvas.buttons[1].visible = 0;
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(217), 1, 159);
                GameCanvas.drawRows(previewText, 1, 81, 158, 20);
                break;

            case 4:
                if (GameCanvas.phase == 0) {
                    switch (itemType) {
                    case 2:
                        GameCanvas.kind = 1;
                        break;

                    case 3:
                        GameCanvas.kind = 2;
                        break;

                    case 5:
                        GameCanvas.kind = 3;
                        break;

                    case 11:
                        GameCanvas.kind = 0;
                        break;
                    }
                    ResourceLoader.loadResource("/6");
                    GameCanvas.openScreen(18, false);
                    ResourceLoader.releaseResources();
                    GameCanvas.phase++;
                }
                GameCanvas.buttons[0].visible = 1;
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(205 + GameCanvas.kind), 0, 240);
                GameCanvas.drawRows(previewText, 0, 120, 80, 17);
                int h = GameCanvas.measureText(previewText);
                // Each line after the first pushes the following text and sprite down by one line
                // height, taken from the frame sizes of buttons[0].
                h = (h - 1) * (GameCanvas.buttons[0].frameSizes[2] + GameCanvas.buttons[0].frameSizes[1]);
                GameCanvas.buttons[0].visible = 0;
                GameCanvas.buttons[1].visible = 0;
                GameCanvas.drawRows(
                        GameCanvas
                                .extractBytes(ResourceLoader.readBytes(209 + GameCanvas.kind), 1, 232),
                        1, 4, 99 + h, 20);
                GameCanvas.sprites[18].paint(GameCanvas.graphics, 0, 120, 203 + h, 0);
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 232);
                lineCount = GameCanvas.measureText(previewText);
                if (lineCount <= 2) {
                    GameCanvas.drawRows(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 240);
                GameCanvas.drawRows(previewText, 1, 0, 232, 20);
                break;

            case 5:
                break;

            case 6:
                GameCanvas.buttons[0].visible = 1;
                GameCanvas.drawIcon(222 + itemType - 1, 0, 120, 105, 17);
                GameCanvas.buttons[0].visible = 0;
                GameCanvas.buttons[1].visible = 0;
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 232);
                GameCanvas.drawRows(previewText, 1, 4, 129, 20);
                break;

            case 7:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.loadResource("/6");
                    GameCanvas.openScreen(21, false);
                    ResourceLoader.releaseResources();
                    GameCanvas.phase++;
                }
                GameCanvas.buttons[0].visible = 1;
                GameCanvas.drawIcon(234, 0, 120, 80, 17);
                GameCanvas.buttons[0].visible = 0;
                GameCanvas.buttons[1].visible = 0;
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(235), 1, 232);
                GameCanvas.drawRows(previewText, 1, 4, 104, 20);
                GameCanvas.sprites[21].paint(GameCanvas.graphics, 68, 120, 203, 0);
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 232);
                lineCount = GameCanvas.measureText(previewText);
                if (lineCount <= 2) {
                    GameCanvas.drawRows(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.extractBytes(ResourceLoader.readBytes(204), 1, 240);
                GameCanvas.drawRows(previewText, 1, 0, 232, 20);
                break;

            case 8:
                // The money bonus is added only on phase 0, so it is granted once per item, not on
                // every frame. An itemType of 2 adds nothing.
                if (GameCanvas.phase == 0) {
                    GameCanvas.spinFrame = 0;
                    switch (itemType) {
                    case 0:
                        GameCanvas.money += 1000;
                        break;

                    case 1:
                        GameCanvas.money += 1500;
                        break;

                    case 3:
                        GameCanvas.money += 2000;
                        break;

                    case 4:
                        GameCanvas.money += 2500;
                        break;
                    }
                    GameCanvas.phase++;
                }
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                for (int k = 0; k < 4; k++) {
                    // spinFrame wraps separately for each layer's frame count, so layers of
                    // different lengths keep looping.
                    GameCanvas.animator.drawLayer(GameCanvas.graphics, k, GameCanvas.spinFrame
                            % GameCanvas.animator.frameCounts[k], 120, 160, 0);
                }
                GameCanvas.spinFrame++;
                switch (itemType) {
                case 0:
                    preview = "1000 $";
                    break;

                case 1:
                    preview = "1500 $";
                    break;

                case 3:
                    preview = "2000 $";
                    break;

                case 4:
                    preview = "2500 $";
                    break;
                }
                if (preview != null) {
                    GameCanvas.drawText(preview.getBytes(), 0, 120, 95, 3);
                }
                break;
            }
            // Items are granted, and the cursor advances, only when hints are on and one of
            // objectives 5, 11 or 18 is negative.
            if (GameCanvas.hasHints
                    && (GameCanvas.objectives[5] < 0 || GameCanvas.objectives[11] < 0 || GameCanvas.objectives[18] < 0)) {
                switch (category) {
                case 1:
                    GameCanvas.ownedMask |= 1 << itemType;
                    GameCanvas.setMessage(26);
                    break;

                case 2:
                    if (GameCanvas.phase == 2) {
                        if ((GameCanvas.tier == 0 && (GameCanvas.menuIndex > 1 || GameCanvas.menuIndex == 1
                                && GameCanvas.subIndex >= 3)
                                || GameCanvas.tier > 0)
                                && !GameCanvas.skipLoad
                                && GameCanvas.money >= GameCanvas.prices[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]]) {
                            GameCanvas.money -= GameCanvas.prices[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]];
                        }
                        // The player unlock call is made only the first time this bit is set for
                        // the current slot; the mask is then updated without condition.
                        if ((GameCanvas.ownedByPlayer[GameCanvas.currentSlot()] & 1 << itemType) == 0) {
                            GameCanvas.player.unlock(1 << itemType);
                        }
                        GameCanvas.ownedByPlayer[GameCanvas.currentSlot()] |= 1 << itemType;
                        GameCanvas.phase = 5;
                    }
                    break;

                case 3:
                    // itemType 2 sets the same weapon bit as itemType 1.
                    if (itemType == 2)
                        itemType = 1;
                    GameCanvas.weaponMask |= 1 << itemType;
                    GameCanvas.setMessage(3 + GameCanvas.kind);
                    break;

                case 4:
                    GameCanvas.upgradeMask |= 1 << GameCanvas.kind;
                    GameCanvas.setMessage(18);
                    break;

                case 5:
                    GameCanvas.itemMask |= 1 << itemType;
                    break;

                case 7:
                    GameCanvas.setMessage(21);
                    break;

                case 6:
                    GameCanvas.lives = 3;
                    break;
                }
                // Category 2 advances only on phase 3 or when tryPurchase returns true; every
                // other category advances right away to the next itemIndex.
                if (category != 2 || GameCanvas.phase == 3 || category == 2
                        && GameCanvas.tryPurchase(itemType, GameCanvas.phase++ - 5, slot)) {
                    GameCanvas.phase = 0;
                    GameCanvas.itemIndex++;
                }
                // State is saved after every grant attempt, even when the item does not advance.
                GameRenderer.persistState(true);
            }
        // Every case above except 61 and 81 ends here, because the screen-66 block has no break of
        // its own; it only requests a repaint.
        default:
            GameCanvas.needsRepaint = true;
            break;

        case 61:
            if (GameCanvas.screenChanged) {
                // On the first frame after a screen change, the counter can be cleared and a
                // redraw is forced.
                if (GameCanvas.clearCounters) {
                    GameCanvas.loadCounters[1] = 0;
                }
                GameCanvas.needsRedraw[1] = true;
                GameCanvas.screenChanged = false;
            }
            if (GameCanvas.needsRedraw[1]) {
                byte bd[] = ResourceLoader.readBytes(26);
                bd = GameCanvas.extractBytes(bd, 0, 235);
                GameCanvas.lineCount = 1;
                // The line count starts at 1 and adds one per newline byte (10), so text without a
                // newline counts as one line.
                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < bd.length; GameCanvas.loopIndex++) {
                    if (bd[GameCanvas.loopIndex] == 10) {
                        GameCanvas.lineCount++;
                    }
                }
                drawFrame();
                // screenChanged is set only while paintFrame runs, then cleared again, so just
                // this repaint sees it set.
                GameCanvas.screenChanged = true;
                paintFrame();
                GameCanvas.screenChanged = false;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.textY = GameRenderer.drawListFrame(GameCanvas.lineCount, 24,
                        GameCanvas.loadCounters[1] < 1 ? 23 : -1);
                // Text starts half a block below the frame top, at 21 pixels per line, so the
                // block stays centred on the list frame.
                GameCanvas.textY += (21 * GameCanvas.lineCount) / 2;
                GameCanvas.drawRows(bd, 0, 120, GameCanvas.textY, 3);
                GameCanvas.needsRedraw[1] = false;
            }
            // loadCounters[1] rises at most to 1 while any of objectives 5, 11 or 18 is negative.
            if ((GameCanvas.objectives[5] < 0 || GameCanvas.objectives[11] < 0 || GameCanvas.objectives[18] < 0)
                    && GameCanvas.loadCounters[1] < 1) {
                GameCanvas.loadCounters[1]++;
                GameCanvas.needsRedraw[1] = true;
            }
            // A negative objective 19 first counts loadCounters[1] back down to 0, redrawing each
            // time; only at 0 does it play the sound and reset the game.
            if (GameCanvas.objectives[19] < 0) {
                if (GameCanvas.loadCounters[1] > 0) {
                    GameCanvas.needsRedraw[1] = true;
                    GameCanvas.loadCounters[1]--;
                } else {
                    ResourceLoader.playSound(5, 0, 1);
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.resetGame();
                }
                break;
            }
            break;

        case 81:
            // At stage 3 this screen is skipped and play resumes on screen 86.
            if (GameCanvas.stage == 3) {
                GameCanvas.changeState(86);
                GameCanvas.playing = true;
                GameCanvas.paused = false;
                break;
            }
            drawFrame();
            paintFrame();
            if (GameCanvas.phase == 0) {
                GameCanvas.cursor.frame = 0;
                // The cursor layer is set to two below the player's layer.
                GameCanvas.cursor.layer = GameCanvas.player.layer - 2;
                GameCanvas.needsRedraw[0] = true;
                GameCanvas.phase = 1;
            }
            GameCanvas.cursor.emit(GameCanvas.player.posX - 48, GameCanvas.player.posY - 10,
                    GameCanvas.player.posZ - 400, 5, true);
            GameCanvas.cursor.emit(GameCanvas.player.posX + 5, GameCanvas.player.posY - 35,
                    GameCanvas.player.posZ - 1500, 7, true);
            GameCanvas.player.update();
            GameCanvas.flag = 0;
            GameCanvas.enterScreen(GameCanvas.screenId);
            break;
        }
    }

}
