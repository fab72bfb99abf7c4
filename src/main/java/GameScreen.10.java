final class GameScreen {

    // paint the UI frame
    static final void paintFrame() throws Exception {
        GameCanvas.setOrigin(0, 0);

        // must refresh this area each frame
        GameCanvas.refreshWheel = true;

        if (GameCanvas.repaintAll || GameCanvas.refreshWheel) {
            // Fill background of AreaWheel.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.setClip(0, 220, 240, 80);
            GameCanvas.graphics.fillRect(0, 220, 240, 80);
        }

        if (GameCanvas.bannerHeight > 0) { // the banner
            GameCanvas.setClip(0, 0, 240, 320); // restore the clip

            GameCanvas.graphics.setColor(GameCanvas.bgColor);
            GameCanvas.fillBackground(0, 0, 240, 32);

            // just for clipping
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, GameCanvas.bannerHeight);
            GameCanvas.graphics.fillRect(0, 320 - GameCanvas.bannerHeight, 240, GameCanvas.bannerHeight);

            if (GameCanvas.hudVisible && GameCanvas.hudEnabled) {
                GameUi.drawForeground();
                GameCanvas.drawBanner();
            }

            GameCanvas.refreshWheel = false;
            GameCanvas.repaintAll = false;
        } else {
            GameCanvas.setClip(0, 0, 240, 320);

            // draw background's color & image
            if (GameCanvas.repaintAll || GameCanvas.refreshWheel) {
                GameCanvas.refreshWheel = true;

                GameCanvas.graphics.setColor(GameCanvas.bgColor);
                GameCanvas.fillBackground(0, 0, 240, 32);

                // Marks every region this bit mask covers for redraw after the full background
                // repaint.
                GameCanvas.dirtyAreas |= 0x1f0f8;

                GameCanvas.drawBackground();
            }

            if ((GameCanvas.dirtyAreas & 0x1000) != 0) {
                // The bar blinks. The percent shows during the upper half of each 512-tick cycle
                // (tick & 0x1FF > 255) and is 0 otherwise. Once subTimer runs out it stays shown,
                // and the bit is cleared so it draws one last time.
                drawProgressBar(117, 240, 5, (GameCanvas.tick & 0x1FFL) > 255L || GameCanvas.subTimer <= 0 ? GameCanvas.subPercent : 0);
                if (GameCanvas.subTimer <= 0) GameCanvas.dirtyAreas &= ~0x1000;
            }

            // show look
            if ((GameCanvas.dirtyAreas & 0x4000) != 0) {
                int[] arr = new int[4];
                Sprite.hudSprite.getBounds(arr, 37, 117, 240, 0);

                // getBounds fills arr as left, top, right, bottom. Width and height are taken from
                // the differences.
                GameCanvas.setClip(arr[0], arr[1], arr[2]-arr[0], arr[3]-arr[1]);
                GameCanvas.drawBackground();

                // Only levels 1..5 have a frame, at 33..37. Any other level just leaves the
                // background showing.
                if (GameCanvas.lookLevel > 0 && GameCanvas.lookLevel <= 5) {
                    Sprite.hudSprite.draw(GameCanvas.graphics, 33+GameCanvas.lookLevel-1, 117, 240, 0);
                }
                GameCanvas.dirtyAreas &= ~0x4000;
            }

            // show cur-view
            if (Sprite.lookTimer > 0) {
                // Cycles 6 frames, changing every 100 ticks.
                Sprite.drawLooping(Sprite.hudSprite, GameCanvas.lookLevel+1, 117, 240, ((int)GameCanvas.tick/100) % 6, 6);
            } else if (Sprite.lookTimer < 0) {
                // A negative timer means the look ended. Reset it and request one redraw of the
                // look area.
                Sprite.lookTimer = 0;
                GameCanvas.dirtyAreas |= 0x4000;
            }

            // restore the clip
            GameCanvas.setClip(0, 0, 240, 320);

            // paint Troopers
            if (GameCanvas.hudVisible && GameCanvas.hudEnabled) {
                if (GameCanvas.player.stage >= 3) {
                    // After 10 frames of blinking, section 1 alternates between two frames. Before
                    // that it steps through frames by the counter.
                    int nSection = (GameCanvas.blinkCounter > 10) ? 1 : 0;
                    GameCanvas.trooperAnim.drawFrame(GameCanvas.graphics, nSection,
                            (1 == nSection) ? GameCanvas.blinkCounter % 2 : GameCanvas.blinkCounter, 0, 232, 0);
                    ++GameCanvas.blinkCounter;
                } else {
                    GameCanvas.trooperAnim.draw(GameCanvas.graphics, 0, 0, 232, 0);
                }

                // arrow
                GameCanvas.trooperAnim.draw(GameCanvas.graphics, ((GameCanvas.dayMode) ? 5 : 4), 0, 232, 0);

                GameUi.drawForeground();
            }

            // paint progress warnings
            if (GameCanvas.taskType == 1 && GameCanvas.taskItems[0] != null) {
                // Warnings are shown at or above 20% of the target and above 80%. Below 20%, or
                // once the low warning is latched, the else branch runs. warningTimer builds up
                // over 3000 ms before a warning shows, then counts down while it is shown.
                if (GameCanvas.progress[GameCanvas.currentTask] >= 2*GameCanvas.progressTarget[GameCanvas.currentTask]/10 && !GameCanvas.lowWarning) {
                    if (GameCanvas.progress[GameCanvas.currentTask] > 8*GameCanvas.progressTarget[GameCanvas.currentTask]/10 || GameCanvas.highWarning) {
                        if (GameCanvas.warningTimer > 3000 || GameCanvas.highWarning) {
                            GameCanvas.warningTimer -= GameCanvas.frameDelta;
                            GameCanvas.highWarning = true;

                            GameCanvas.setClip(0, 0, 240, 320);
                            Sprite.hudSprite.draw(GameCanvas.graphics, 31, 15, 198, 0);
                            GameCanvas.drawTextId(30, 0, 120, 198, 3);
                            Sprite.hudSprite.draw(GameCanvas.graphics, 31, 225, 198, 0);
                        } else {
                            GameCanvas.warningTimer += GameCanvas.frameDelta;
                        }
                    }
                } else {
                    if (GameCanvas.warningTimer > 3000 || GameCanvas.lowWarning) {
                        GameCanvas.warningTimer -= GameCanvas.frameDelta;
                        GameCanvas.lowWarning = true;

                        GameCanvas.setClip(0, 0, 240, 320);
                        Sprite.hudSprite.draw(GameCanvas.graphics, 31, 10, 198, 0);
                        GameCanvas.drawTextId(29, 0, 120, 198, 3);
                        Sprite.hudSprite.draw(GameCanvas.graphics, 31, 230, 198, 0);
                    } else {
                        GameCanvas.warningTimer += GameCanvas.frameDelta;
                    }
                }
                // clear
                if (GameCanvas.warningTimer < 0) {
                    GameCanvas.warningTimer = 0;
                    GameCanvas.highWarning = false;
                    GameCanvas.lowWarning = false;
                }
            }

            // VIEW-energy,   VIEW-alarm
            if ((GameCanvas.player.energy > 0) && (GameCanvas.state != 66)) {
                GameCanvas.setClip(0, 0, 240, 320); // restore the clip
                GameCanvas.drawEnergy();
                // The alarm shows on the last stop of the route in state 86, or in state 71.
                // Otherwise the status is drawn.
                if ((GameCanvas.stopIndex == GameCanvas.stopCounts[GameCanvas.routeIndex]-1 && GameCanvas.state == 86) || GameCanvas.state == 71) {
                    GameCanvas.drawAlarm();
                } else {
                    GameUi.drawStatus();
                }
            }

            // team routine
            if (GameCanvas.dirtyAreas != 0) {
                // Team state is drawn only while running (state 86) with the task not paused, not
                // a point task, not already at the route task's location, with a valid level and
                // the 0x800 dirty bit set.
                if ((GameCanvas.state == 86) && (!(GameCanvas.taskType == 1 && GameCanvas.taskPaused) && !(GameCanvas.taskType == 2 && GameCanvas.taskPaused)) && (GameCanvas.taskType != 7)
                     && (GameCanvas.taskType != 4 || GameCanvas.locationIds[GameCanvas.player.location] != GameCanvas.taskLocations[GameCanvas.currentTask])
                     && (GameCanvas.levelId != 255) && (GameCanvas.levelId >= 0)
                     && (GameCanvas.dirtyAreas & 0x800) != 0) {
                    // show team state
                    if ((GameCanvas.teamFlags & 1) != 0) {
                        if (GameCanvas.altTeam) {
                            if (GameUi.effectsEnabled()) {
                                GameCanvas.playEffect(48,
                                                16384,
                                                16267312,
                                                2,
                                                null,
                                                false);
                            }
                            Sprite.teamSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.animFrame%7, 120, 210, 0);
                        } else {
                            if (GameUi.effectsEnabled()) {
                                GameCanvas.playEffect(46,
                                                16384,
                                                16560708,
                                                3,
                                                null,
                                                false);
                            }
                            Sprite.teamSprite.drawFrame(GameCanvas.graphics, 3, GameCanvas.animFrame%7, 120, 210, 0);
                        }
                    }
                    if ((GameCanvas.teamFlags & 4) != 0) {
                        if (GameCanvas.altTeam) {
                            if (GameUi.effectsEnabled()) {
                                GameCanvas.playEffect(49,
                                                16384,
                                                16267312,
                                                2,
                                                null,
                                                false);
                            }
                            Sprite.teamSprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.blinkFrame%7, 120, 210, 0);
                        } else {
                            if (GameUi.effectsEnabled()) {
                                GameCanvas.playEffect(47,
                                                16384,
                                                16560708,
                                                3,
                                                null,
                                                false);
                            }
                            Sprite.teamSprite.drawFrame(GameCanvas.graphics, 5, GameCanvas.blinkFrame%7, 120, 210, 0);
                        }
                    }
                    if ((GameCanvas.teamFlags & 2) != 0) {
                        Sprite.teamSprite.drawFrame(GameCanvas.graphics, 1, GameCanvas.animFrame%7, 120, 185, 0);
                    }
                }
                // draw the distance, highlighted while the look blinks
                {
                    // Saved and restored so the temporary highlight stays limited to this number.
                    int nInvinTime = GameCanvas.fonts[0].highlight;
                    // The highlight shows during the lower half of each 1024-unit period of
                    // lookTimer.
                    if (Sprite.lookTimer > 0 && (Sprite.lookTimer & 0x3ff) <= 511) GameCanvas.fonts[0].highlight = 1;
                    if (GameCanvas.hudVisible && GameCanvas.hudEnabled) { GameUi.drawNumber(Math.abs(GameCanvas.toDisplayDistance(GameCanvas.player.position)), -1, 0, 0, 55, 207, 24); }
                    GameCanvas.fonts[0].highlight = nInvinTime;
                }
                GameCanvas.dirtyAreas &= ~0x10000;
            }

            { int nX, nY, nW;
                // The timer is hidden when there is no limit, or when timeLeft is the sentinel
                // 65535. The cleared strip is then widened to cover the timer area too.
                boolean bShowTimer = ((GameCanvas.timerForced || 11 != GameCanvas.mode) && GameCanvas.state == 86
                    && GameCanvas.timeLeft != 65535L && GameCanvas.timeLimits[GameCanvas.currentTask] != 0);

                if (bShowTimer) {
                    nX = 69;
                    nY = 32;
                    nW = 107;
                } else {
                    nX = 69;
                    nY = 32;
                    nW = 171;
                }

                GameCanvas.setClip(nX, nY, nW, 23);
                GameCanvas.drawBackground();
                if (bShowTimer) {
                    if (!GameCanvas.failed) {
                        drawTimer();
                    }
                }
                GameCanvas.setClip(0, 0, 240, 320);
            }

            drawOverlays();

            // bonus
            if (((GameCanvas.difficulty == 0 && (GameCanvas.routeIndex > 1 || (GameCanvas.routeIndex == 1 && GameCanvas.stopIndex >= 3))
                || GameCanvas.difficulty > 0)) && !GameCanvas.bonusDisabled
                || (GameCanvas.player.energy > 0 && GameCanvas.taskType == 5)) {

                // The pending bonus is added to money only once, in the 4000..6000 window. Zeroing
                // it stops a repeat add.
                if (GameCanvas.bonusTimer >= 4000 && GameCanvas.bonusTimer < 6000) {
                    // draw $ and add it to amount at first
                    if (GameCanvas.bonusAmount != 0) {
                        // add it to amount
                        GameCanvas.money += GameCanvas.bonusAmount;
                        GameCanvas.bonusAmount = 0;
                    }
                    GameCanvas.bonusTimer += GameCanvas.frameDelta;
                } else {
                    GameCanvas.fonts[0].highlight = 1;
                }
                // The highlight always ends reset, whatever branch ran.
                GameCanvas.fonts[0].highlight = 0;
            }

            {
                drawHud(true);
            }

            if (GameCanvas.levelId != -1) {
                long nPlayTime = GameCanvas.time - GameCanvas.lastTalkTime;

                // show talk every 15s
                if (nPlayTime >= 15000L && GameCanvas.talkIds[GameCanvas.stopTasks[GameCanvas.routeIndex][GameCanvas.stopIndex]] != 0) {
                    GameCanvas.showTalk(GameCanvas.talkIds[GameCanvas.stopTasks[GameCanvas.routeIndex][GameCanvas.stopIndex]], true);
                    GameCanvas.lastTalkTime = GameCanvas.time;
                }

                // remind
                if (GameCanvas.timeLimits[GameCanvas.currentTask] > 0 && GameCanvas.timeLeft <= 60000L && GameCanvas.timeLeft >= 30000L
                    && GameCanvas.warnState == 2) {
                    GameCanvas.warnState = 1;
                }
                if (GameCanvas.timeLeft <= 30000L && GameCanvas.warnState == 1) {
                    GameCanvas.talkFlag = false;
                    GameCanvas.showTalk(42, false);
                    GameCanvas.warnState = -1;
                }
            }

            if (GameCanvas.state == 86) {
                if (GameCanvas.taskType == 4) GameUi.drawRouteTask();
                else if (GameCanvas.taskType == 1) GameCanvas.drawStickTips(); // in charge of stickTips
                else if (GameCanvas.taskType == 7) GameUi.drawPointTask(); // point task
                else if (GameCanvas.taskType == 3) {
                    int nTaskId = GameCanvas.taskTargets[GameCanvas.currentTask];

                    if (nTaskId == 0) {
                        GameUi.drawFindHint();
                    } else { // show the found count
                        if (!GameCanvas.taskItems[0].done && GameCanvas.taskItems[0].foundCount >= 0) {
                            try {
                                byte[] msg;
                                // Singular text when exactly one item is found, plural otherwise.
                                if (1 == GameCanvas.taskItems[0].foundCount) {
                                    msg = GameCanvas.concat(Resources.getText(238),
                                            ((" " + GameCanvas.taskItems[0].foundCount).getBytes()));
                                } else {
                                    msg = GameCanvas.concat(Resources.getText(237),
                                            ((" " + GameCanvas.taskItems[0].foundCount).getBytes()));
                                }
                                // Clip width follows the text, plus 20 px of margin.
                                int nRowCnt = GameCanvas.textWidth(msg, 1, 0);

                                GameCanvas.setClip(86, 35, nRowCnt + 20, 15);
                                GameCanvas.drawTextBytes(msg, 1, 86, 35, 20);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (GameCanvas.taskType == 6) {
                    // A zero target shows 0 and avoids dividing by zero. Any nonzero progress
                    // shows at least 1%.
                    GameUi.drawPercent(GameCanvas.progressTarget[GameCanvas.stopTasks[GameCanvas.routeIndex][GameCanvas.stopIndex]] == 0 ?  0 :
                        Math.max(1, GameCanvas.progress[GameCanvas.stopTasks[GameCanvas.routeIndex][GameCanvas.stopIndex]]*100/GameCanvas.progressTarget[GameCanvas.stopTasks[GameCanvas.routeIndex][GameCanvas.stopIndex]]));
                }
                GameCanvas.refreshWheel = false;
            }

            // restore clip
            GameCanvas.setClip(0, 0, 240, 320);

            {   // draw dashboard
                // Needle end on a 13-pixel radius around (16,215). sineTable is read as 12-bit
                // fixed point, hence *13>>12. The index wraps with & 0x7FF, so the table needs
                // 2048 entries. 512-angle gives the cosine.
                int nX = 16 + (Resources.sineTable[((GameCanvas.dialAngle) & 0x7FF)]*13>>12);
                int nY = 215 + (Resources.sineTable[((512-GameCanvas.dialAngle) & 0x7FF)]*13>>12);
                if (GameCanvas.hudVisible && GameCanvas.hudEnabled) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.graphics.drawLine(16, 215, nX, nY);
                    GameCanvas.graphics.drawLine(16, 216, nX, nY);
                    GameCanvas.graphics.drawLine(17, 215, nX, nY);
                    GameCanvas.graphics.drawLine(17, 216, nX, nY);
                }
                // Saved so updateCamera can ease from this drawn angle next frame.
                GameCanvas.prevDialAngle = GameCanvas.dialAngle;
            }
        }

        if (GameCanvas.failed) {
            GameCanvas.setClip(0, 0, 240, 320);
            if (GameCanvas.timeUp) {
                // Score is scaled by 5 or 16 and shown as whole/1024. The decimal digit is
                // (remainder/100), so 2048*16 = 32768 shows "32.0".
                GameCanvas.drawTextBytes(GameCanvas.concat(GameCanvas.concat(" ".getBytes(),
                        Resources.getText(28)),
                        GameCanvas.concat(((":"
                            + "  "+GameCanvas.score*((GameCanvas.dayMode)?5:16)/1024+"."+(GameCanvas.score*((GameCanvas.dayMode)?5:16)%1024/100)+"  ").getBytes()),
                            Resources.getText((GameCanvas.dayMode)?245:247))),
                    1, 160, 286, 17);
            } else if (GameCanvas.failShown) {
                GameCanvas.fonts[0].highlight = 0;
                GameCanvas.drawTextId(27, 0, 160, 276, 17);

                GameCanvas.drawTextBytes(GameCanvas.concat(GameCanvas.concat(" ".getBytes(),
                        Resources.getText(28)),
                        GameCanvas.concat(((":"
                            + "  "+GameCanvas.score*((GameCanvas.dayMode)?5:16)/1024+"."+(GameCanvas.score*((GameCanvas.dayMode)?5:16)%1024/100)+"  ").getBytes()),
                        Resources.getText((GameCanvas.dayMode)?245:247))),1, 160, 289, 17);
            }

            GameCanvas.fonts[0].highlight = 0;
        } else {
            // Resets so the fail text waits for failShown to be set again after the next failure.
            GameCanvas.failShown = false;
        }
    }

    // draws frame nIdx filled to nPercent of its width over the bar background
    private static void drawProgressBar(int nX, int nY, int nIdx, int nPercent) {
        int[] arr = new int[4];

        Sprite.hudSprite.getBounds(arr, nIdx, nX, nY, 0);
        // Fill width as a share of the frame width. 50% of 80 px is 40. Any positive percent shows
        // at least 1 px.
        int nW1 = (arr[2]-arr[0])*nPercent/100;
        if (nPercent > 0 && nW1 == 0) nW1 = 1;
        GameCanvas.graphics.setClip(arr[0], arr[1], arr[2]-arr[0], arr[3]-arr[1]);
        // Bar background frames are drawn under the full clip first, then the clip is narrowed to
        // the filled width.
        Sprite.hudSprite.draw(GameCanvas.graphics, 1, 117, 240, 0);
        Sprite.hudSprite.draw(GameCanvas.graphics, 4, 117, 240, 0);
        GameCanvas.graphics.setClip(arr[0], arr[1], nW1, arr[3]-arr[1]);
        Sprite.hudSprite.draw(GameCanvas.graphics, nIdx, nX, nY, 0);
    }

    static void updateCamera(int nFrameElapsed) {
        int nAdd = 0;


        // The base angle is 1024. The path offset of 0..1024, or 1280 at the end stage, is added
        // on top.
        GameCanvas.dialAngle = (0 + 1*1024);

        // Index at least 1, so X[nAdd-1] and X[nAdd] are both valid. The checkpoint array must
        // hold index checkpoint.
        nAdd = (1 > Sprite.checkpoint) ? 1 : Sprite.checkpoint;

        short[] arr = GameCanvas.player.checkpoints;
        short[] X = arr;
        short nPrev = X[nAdd-1];
        short nNext = X[nAdd];
        int     nBalance = GameCanvas.player.position - nPrev;
        if (GameCanvas.player.stage >= 3) {
            // camera at end
            nAdd = 1280;
        } else {
            // calc val
            nAdd = nBalance*1024/(nNext - nPrev);
            if (nAdd > 1024) { nAdd = 1024; }
        }

        if (nAdd < 0) { nAdd = 0; }
        GameCanvas.dialAngle += nAdd;
        // Eases dialAngle from prevDialAngle toward the target by a 12-bit fraction, frame time
        // times 5, capped at 4096, which is full catch-up. A 100 ms frame gives 500/4096, about
        // 12% of the gap.
        GameCanvas.dialAngle = (GameCanvas.prevDialAngle + (Math.min(Math.max(nFrameElapsed * 5, 0), 4096) * (GameCanvas.dialAngle - GameCanvas.prevDialAngle) >> 12));
        if (GameCanvas.player.stage >= 3) {
            // swing
            GameCanvas.dialAngle += ((GameCanvas.animFrame << 5)%(128));
        } else {
            // swing

            GameCanvas.dialAngle -= ((GameCanvas.animFrame << 3)%(64));
        }
    }

    static void drawSprites(int nX, int nY) {
        for (int i=0; i<GameCanvas.effectCount; i++) {
            // The frame index wraps per effect by that effect's own frame count.
            GameCanvas.effectAnim.drawFrame(GameCanvas.graphics, i, GameCanvas.effectFrame%GameCanvas.effectAnim.frameCounts[i], nX, nY, 0);
        }
    }

    static void drawMoneyPopup() {
        // The popup rises 2 px per call. Its timer advances by the frame time.
        GameCanvas.popupY -= 2;
        GameCanvas.fonts[0].highlight = 1;
            GameCanvas.drawString(("$"+ GameCanvas.formatNumber(GameCanvas.bonusAmount)), 0, GameCanvas.popupX, GameCanvas.popupY, 20);
        GameCanvas.fonts[0].highlight = 0;
        GameCanvas.bonusTimer += GameCanvas.frameDelta;
    }
}
