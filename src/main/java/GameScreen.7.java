final class GameScreen {

    /**
     * Runs the stage load, scene, results, failure and wave-start states. Any state not listed
     * here sets unhandledState so that another handler can take it.
     */
    static void updateState3() throws Exception {
        switch (GameCanvas.state) {
            case 62 : // '>'
                // The previous stage's background, tiles and image are released and the collector
                // is asked to run before loadStage, so the old and new stage assets do not sit in
                // memory together.
                GameCanvas.stageBackground = null;
                GameCanvas.stageTiles = null;
                if (!GameCanvas.survivalMode)
                    GameCanvas.stageImages[GameCanvas.stageImageIds[GameCanvas.stage]] = null;
                System.gc();
                GameCanvas.loadStage(GameCanvas.stage);
                // Goes to the briefing state 77 when the mission has a briefing flag; otherwise
                // goes to 86 in survival mode or to objective state 74.
                GameCanvas.setState(GameCanvas.missionBriefingFlags[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] == 0 ? (GameCanvas.survivalMode ? 86 : 74) : 77);
                GameCanvas.stateChanged = true;
                break;

            case 67 : // 'C'
                if (GameCanvas.playScene(GameCanvas.stageIntroScenes[GameCanvas.stage], false))
                    if (GameCanvas.wave == 0)
                    {
                        GameCanvas.nextState = 62;
                        GameCanvas.setState(65);
                    } else
                    {
                        GameCanvas.setState(62);
                    }
                break;

            case 68 : // 'D'
                // The tutorial waves, and a chapter ending, play the current stage's outro;
                // otherwise the previous stage's outro plays, because stage has already been
                // advanced by the time this state is reached.
                if (GameCanvas.playScene(GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode ? GameCanvas.stageOutroScenes[GameCanvas.stage] : ((GameCanvas.chapterEnding) ? GameCanvas.stageOutroScenes[GameCanvas.stage] : GameCanvas.stageOutroScenes[GameCanvas.stage - 1]), false))
                {
                    if (GameCanvas.stage == 1 && GameCanvas.chapter == 1)
                    {
                        GameCanvas.nextState = 66;
                        GameCanvas.setState(65);
                    } else
                    if (!GameCanvas.chapterEnding)
                    {
                        GameCanvas.setState(66);
                    } else
                    {
                        GameCanvas.chapterEnding = false;
                        GameCanvas.finishRun();
                        // Only chapters 0 and 1 exist. Finishing chapter 0 moves to chapter 1, and
                        // finishing chapter 1 resets the whole run and opens the menu.
                        if (GameCanvas.chapter < 1)
                        {
                            GameCanvas.chapter++;
                            GameCanvas.setState(44);
                        } else
                        {
                            GameCanvas.menuTimer = 100;
                            GameCanvas.wave = 0;
                            GameCanvas.levelIndex = 0;
                            GameCanvas.chapter = 0;
                            GameCanvas.stage = 0;
                            GameCanvas.openScreen(13, 24);
                        }
                        // Position is reset on both paths; return skips the break because the
                        // state has already changed.
                        GameCanvas.stage = 0;
                        GameCanvas.levelIndex = 0;
                        GameCanvas.wave = 0;
                        return;
                    }
                }
                break;

            case 71 : // 'G'
            {
                if(GameCanvas.lowMemory){
                    ResourceLoader.freeCache();
                    System.gc();
                }

                // Scoring runs once, on the first frame of the results state; the stateTimer
                // increment keeps it from being added again on later frames.
                if(GameCanvas.stateTimer == 0){

                    ResourceLoader.playSound(0);
                    System.out.println(" Winning sounddddddddddddddd1");

                    GameCanvas.playMusic(2);
                    GameCanvas.resetTimer();
                    // Outside survival mode, the full bonus tally applies from chapter 0, stage 1
                    // wave 3 onward; the tutorial and survival only add the raw stage score.
                    if(((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) &&
                        !GameCanvas.survivalMode){
                         GameCanvas.score += ((long) ((((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.timeBonus + GameCanvas.healthBonus+ GameCanvas.comboBonus + GameCanvas.extraBonus) - GameCanvas.damagePenalty) - GameCanvas.penaltyPoints)));
                        GameCanvas.totalScore = GameCanvas.score + GameCanvas.totalScore;
                        GameCanvas.credits = ((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.healthBonus) - GameCanvas.penaltyPoints) + GameCanvas.credits;
                        // Credits can go negative because of penalties, so they are clamped at 0;
                        // score is not clamped.
                        if(GameCanvas.credits < 0)
                            GameCanvas.credits = 0;
                    } else {
                        GameCanvas.score += GameCanvas.stageScore;
                    }
                    GameCanvas.stateTimer++;
                }

                int n = (GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode) ||
                        (((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) && !GameCanvas.survivalMode)
                        ? (GameCanvas.summaryTimer + GameCanvas.frameDelta) : (GameCanvas.summaryTimer + (GameCanvas.frameDelta * 6));
                GameCanvas.summaryTimer = n;
                if(((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) && !GameCanvas.survivalMode)
                    GameCanvas.drawScoreSummary(25, 15);
                else
                    GameCanvas.drawPlainSummary(25, 15);

                // Blinks the prompt: it is shown for 256 frames out of every 512.
                if((GameCanvas.frameCount & 511L) <= 255L){
                    GameCanvas.drawText(79, 0, 120, 299, 17);
                }

                if(GameCanvas.keyPressed && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18]< 0)){
                    System.out.println(" Press5555555555555555555555555");
                   // A press before the tally finishes (4000 for the tutorial, 4500 otherwise)
                   // jumps it to 5000; only a press after that moves on.
                   if(((GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode && GameCanvas.summaryTimer < 4000) ||
                           ((GameCanvas.chapter != 0 || GameCanvas.stage != 0 || GameCanvas.wave >= 3 || GameCanvas.survivalMode) && GameCanvas.summaryTimer < 4500))){
                        GameCanvas.summaryTimer = 5000;
                    } else {
                        // On the last stage, if an ending scene exists it plays first;
                        // chapterEnding makes the next pass through here take the normal advance
                        // branch.
                        if(!GameCanvas.chapterEnding && GameCanvas.stage + 1 == GameCanvas.stageCount && !GameCanvas.trialVersion && GameCanvas.endingScenes[GameCanvas.levelIndex] > 0) {
                            System.out.println(" Next Stateeeeeeeeeeeeeeeeeeee");
                            GameCanvas.chapterEnding = true;

                            GameCanvas.setState(66);
                        } else {
                            GameCanvas.summaryTimer = 0;
                            GameCanvas.cursorX = -1;
                            GameCanvas.cursorY = -1;
                            GameCanvas.spawnIndex = 0;
                            GameCanvas.wave = 0;
                            GameCanvas.waveStartTime = 0L;
                            GameCanvas.killCount = 0;
                            // -1 clears the checkpoint for the stage being left.
                            GameCanvas.stageCheckpoints[GameCanvas.stage] = -1;
                            GameCanvas.stateTimer++;

                            GameCanvas.stageBackground = null;
                            GameCanvas.stageTiles = null;
                            GameCanvas.stageImages[GameCanvas.stageImageIds[GameCanvas.stage]] = null;
                            GameCanvas.stage++;

                            // The trial version stops after levelIndex 2.
                            if(GameCanvas.stage < GameCanvas.stageCount && (!GameCanvas.trialVersion || GameCanvas.levelIndex != 2)){
                                GameCanvas.wave = 0;
                                GameCanvas.levelIndex++;
                                // Outro IDs of 255 or more mean the stage has no outro, so the
                                // game goes straight to state 66.
                                if(GameCanvas.stageOutroScenes[GameCanvas.stage - 1] < 255){
                                    System.out.println("wipeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee ");
                                    GameCanvas.nextState = 68;
                                    GameCanvas.setState(64);
                                } else
                                    GameCanvas.setState(66);
                            } else if(GameCanvas.trialVersion) {
                                GameCanvas.stage = 0;
                                GameCanvas.wave = 0;
                                GameCanvas.finishRun();
                                GameCanvas.openScreen(13, 17);
                            } else if(GameCanvas.stageOutroScenes[GameCanvas.stage - 1] < 255){
                                GameCanvas.chapterEnding = true;
                                // stage is decremented back to the last valid stage so that state
                                // 68 can index its outro with chapterEnding set.
                                GameCanvas.stage--;
                            GameCanvas.nextState = 68;
                            GameCanvas.setState(64);
                            } else {
                                GameCanvas.finishRun();
                                if(GameCanvas.chapter < 1){
                                    GameCanvas.chapter++;
                                    GameCanvas.setState(44);
                                } else {
                                    GameCanvas.menuTimer = 100;
                                    GameCanvas.wave = 0;
                                    GameCanvas.levelIndex = 0;
                                    GameCanvas.chapter = 0;
                                    GameCanvas.stage = 0;
                                    GameCanvas.finishRun();
                                    GameCanvas.openScreen(13, 6);
                                }
                                GameCanvas.stage = 0;
                                GameCanvas.levelIndex = 0;
                                GameCanvas.wave = 0;
                            }
                            GameCanvas.stateChanged = true;
                            // Saves after stage, chapter and wave have all been updated, so the
                            // saved position is the next stage to play.
                            if(!GameCanvas.survivalMode && !GameCanvas.trialVersion && GameCanvas.autoSave){
                                GameCanvas.saveProgress(GameCanvas.chapter, GameCanvas.stage, GameCanvas.wave);
                                GameRenderer.persistState(true);
                            }
                        }
                    }
                }
                break;
            }

            case 70 : // 'F'
                {
                    if (GameCanvas.stateTimer == 0) {
                        GameCanvas.playMusic(3);
                        GameCanvas.resetTimer();
                        GameCanvas.stateTimer++;
                    }
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(GameCanvas.skyColor);
                    GameCanvas.fillArea(0, 0, 240, 320);
                    drawFrame();
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    GameCanvas.drawGradient(GameCanvas.graphics, 0, 0, 240, 21, 0xff9861, 0xffef61, true);
                    GameCanvas.graphics.setColor(0x202020);
                    GameCanvas.graphics.fillRect(0, 21, 240, 4);
                    GameCanvas.graphics.setColor(0xfcb244);
                    GameCanvas.graphics.drawLine(0, 0, 240, 0);
                    GameCanvas.graphics.drawLine(0, 21, 240, 21);
                    GameCanvas.graphics.drawLine(0, 320, 240, 320);
                    // Wave pips are right-aligned 11 pixels apart; cleared waves use icons from 58
                    // and remaining waves use icons from 54.
                    for (int i = 0; i < GameCanvas.stageWaveCounts[GameCanvas.stage]; i++) {
                        int iconId = 58 + i;
                        if (i >= GameCanvas.wave) {
                            iconId = 54 + i;
                        }
                        GameCanvas.drawIcon(iconId, 239 - (GameCanvas.stageWaveCounts[GameCanvas.stage] - i) * 11, 5);
                    }
                    ResourceLoader.setFont(GameCanvas.titleFont);
                    GameCanvas.drawText(GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]], 0, 5, 6, 20);
                    ResourceLoader.setFont(1);

                    int unitAction = 145;
                    if (GameCanvas.chapter != 0 || GameCanvas.stage != 0 || GameCanvas.wave >= 3 || GameCanvas.survivalMode ||
                            GameCanvas.wave != 3) {
                        GameCanvas.textBoxes[0].scrollOffset = 0;
                        GameCanvas.drawWrappedText(GameCanvas.wrapText(ResourceLoader.getString(142), 0, 240), 0, 120, 36, 3);
                    }

                    switch (GameCanvas.objectiveType) {
                        default:
                            if (GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode && GameCanvas.wave == 2) {
                                unitAction = 157;
                            } else if (!GameCanvas.survivalMode && GameCanvas.scoreTargets[GameCanvas.levelIndex] > 0 && GameCanvas.stageScore <= 0L) {
                                unitAction = 145;
                            }
                            break;

                        case 1: // '\001'
                            unitAction = GameCanvas.objectiveProgress[GameCanvas.levelIndex] != GameCanvas.objectiveTargets[GameCanvas.levelIndex] ? 151 : 152;
                            break;

                        case 3: // '\003'
                            unitAction = GameCanvas.objectiveMet ? 149 : 150;
                            break;

                        case 5: // '\005'
                            if (GameCanvas.bonusAchieved) {
                                unitAction = 147;
                            }
                            break;

                        case 6: // '\006'
                            unitAction = GameCanvas.objectiveProgress[GameCanvas.levelIndex] <= 0 ? 153 : 154;
                            break;
                    }

                    // A dead hero always shows message 144, whatever the objective result.
                    if (GameCanvas.hero.getHealth() <= 0) {
                        unitAction = 144;
                    }
                    GameCanvas.drawWrappedText(GameCanvas.wrapText(ResourceLoader.getString(unitAction), 1, 230), 1, 10, 160, 6);

                    if ((GameCanvas.frameCount & 511L) <= 255L) {
                        GameCanvas.drawWrappedText(GameCanvas.wrapText(ResourceLoader.getString(143), 0, 240), 0, 120, 283, 3);
                    }
                    GameCanvas.hudVisible = false;
                    // A retry adds a 200-point penalty and reloads the current stage, then returns
                    // to survival, briefing or objective state as if the stage had just been
                    // entered.
                    if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0) {
                        GameCanvas.penaltyPoints += 200;
                        GameCanvas.retryCount++;
                        GameCanvas.retried = true;
                        GameCanvas.stageBackground = null;
                        GameCanvas.stageTiles = null;
                        System.gc();
                        GameCanvas.reloadStage(GameCanvas.stage);
                        if (GameCanvas.survivalMode) {
                            GameCanvas.setState(86);
                        } else if (GameCanvas.missionBriefingFlags[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] != 0) {
                            GameCanvas.setState(77);
                        } else {
                            GameCanvas.setState(74);
                        }
                    }
                    break;
                }

            case 72 : // 'H'
                if(GameCanvas.lowMemory){
                    ResourceLoader.freeCache();
                    System.gc();
                }
                GameCanvas.summaryTimer = GameCanvas.summaryTimer + GameCanvas.frameDelta;
                GameCanvas.showMessage(113);

                GameCanvas.stateTimer++;
                if((GameCanvas.frameCount & 511L) <= 255L)
                {
                    GameCanvas.drawText(79, 0, 120, 299, 17);
                }

                if(GameCanvas.keyPressed && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)){
                    // The first press skips the tally to 5000, and a press after 4500 ends the
                    // run.
                    if(GameCanvas.summaryTimer < 4500){
                        GameCanvas.summaryTimer = 5000;
                    } else {
                        GameCanvas.finishRun();
                        GameCanvas.openScreen(13, 17);
                        GameCanvas.stateChanged = true;
                    }
                }
                break;

            case 73 : // 'I'
                GameCanvas.inputEnabled = false;
                if (GameCanvas.stateTimer == 0) {
                    GameCanvas.playMusic(2);
                    GameCanvas.resetTimer();

                    GameCanvas.stateTimer++;
                    if(((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) &&
                        !GameCanvas.survivalMode){
                        GameCanvas.hitPenalty = GameCanvas.hitsTaken * 4;
                         GameCanvas.score += (long) ((((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.timeBonus + GameCanvas.healthBonus+ GameCanvas.comboBonus  + -GameCanvas.damagePenalty) - GameCanvas.penaltyPoints) - GameCanvas.hitPenalty));
                        GameCanvas.totalScore = GameCanvas.score + GameCanvas.totalScore;
                        GameCanvas.credits = ((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.healthBonus) - GameCanvas.penaltyPoints) + GameCanvas.credits;
                        if(GameCanvas.credits < 0)
                            GameCanvas.credits = 0;
                    } else {
                        GameCanvas.score += GameCanvas.stageScore;
                    }
                    GameCanvas.hudVisible = true;
                }

                // stateTimer runs in phases: 1 plays the wave intro, 2 saves, and 3 picks the next
                // state.
                if(GameCanvas.stateTimer == 1){
                    drawFrame();
                    paintFrame();
                    int n = ((((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) && !GameCanvas.survivalMode) ||
                            GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode ||
                            GameCanvas.chapter != 1 || GameCanvas.stage != 1 || GameCanvas.wave != 1) ? (GameCanvas.summaryTimer + GameCanvas.frameDelta) : (GameCanvas.summaryTimer + GameCanvas.frameDelta * 5);
                    GameCanvas.summaryTimer = n;
                    if((GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode) ||
                            ((GameCanvas.chapter != 0 || GameCanvas.stage <= 1 && (GameCanvas.stage != 1 || GameCanvas.wave < 3)) && GameCanvas.chapter <= 0) || GameCanvas.survivalMode)
                            GameCanvas.drawPlainReport(113, 15);
                    else
                            GameCanvas.drawScoreReport(64, 15);

                    // Reinforcements arrive in three steps at 1000, 1500 and 2000 of summaryTimer;
                    // the first step also clears all base effects.
                    if(GameCanvas.stateStep == 0 && GameCanvas.summaryTimer >= 1000){
                        // the shared loopIndex field serves as the loop counter
                        for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.baseEffects.length; GameCanvas.loopIndex++) {
                            if (GameCanvas.baseEffects[GameCanvas.loopIndex] != null)
                                GameCanvas.baseEffects[GameCanvas.loopIndex].active = false;
                        }
                        GameCanvas.spawnWave(GameCanvas.stage, GameCanvas.wave);
                        GameCanvas.stateStep++;
                    } else {
                        if(GameCanvas.stateStep == 1 && GameCanvas.summaryTimer >= 1500 || GameCanvas.stateStep == 2 && GameCanvas.summaryTimer >= 2000){
                            GameCanvas.spawnWave(GameCanvas.stage, GameCanvas.wave);
                            GameCanvas.stateStep++;
                        }
                    }


                    if(GameCanvas.stateStep == 3 && GameCanvas.keyPressed && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18]< 0)){
                        // Tutorial waves continue after 1500; other waves need the timer to reach
                        // 7500, and an early press jumps it there instead.
                        if((GameCanvas.chapter != 0 || GameCanvas.stage != 0 || GameCanvas.wave >= 3 || GameCanvas.survivalMode || GameCanvas.summaryTimer >= 1500)  &&
                                    ((GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode) || GameCanvas.summaryTimer >= 7500))
                            {
                                if(GameCanvas.reloadPending)
                                    {
                                    GameCanvas.reloadStage(GameCanvas.stage);
                                    GameCanvas.reloadPending = false;
                                    } else
                                    {
                                        GameCanvas.spawnWave(GameCanvas.stage, GameCanvas.wave);
                                    }
                                GameCanvas.stateTimer++;
                                GameCanvas.stateStep = 0;
                                GameCanvas.summaryTimer = 0;
                            } else {
                                GameCanvas.summaryTimer = 7500;
                            }
                            return;
                    }
                }

                if(GameCanvas.stateTimer == 2){
                    if(!GameCanvas.trialVersion)
                    {
                        GameRenderer.persistState(true);
                    }
                    GameCanvas.stateTimer++;
                } else {
                    if(GameCanvas.stateTimer == 3){
                        int n1 = 0;
                        // A pending ending scene for the previous level takes priority over the
                        // next mission's briefing.
                        if(GameCanvas.levelIndex > 0 && GameCanvas.endingScenes[GameCanvas.levelIndex - 1] > 0){
                            n1 = 66;
                        } else {
                            if(GameCanvas.missionBriefingFlags[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] != 0){
                                n1 = 77;
                            } else {
                                n1 = 74;
                                System.out.println(" SHOW OBJECTIVEEEEEEEEEEEEEEEEEEEe");
                            }
                        }
                        GameCanvas.setState(n1);
                       GameCanvas.stateChanged = true;
                    }
                }

            break;
            default:
                GameCanvas.unhandledState = true;
                break;
        }
    }

    static void animateState() throws Exception{
        switch (GameCanvas.state) {

            case 74: // 'J'
                GameCanvas.inputEnabled = false;
                // Blanks the bottom 41-pixel bar for the first 30 ticks.
                if (GameCanvas.stateTimer < 30) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 320 - 41, 240, 41);
                }
                drawFrame();
                paintFrame();
                int heroId;
                int bg;
                int mt;
                if (GameCanvas.tipIndex < GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]) {
                    heroId = GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]];
                    bg = GameCanvas.titleFont;
                    mt = GameCanvas.missionTipIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]][GameCanvas.tipIndex];
                } else {
                    heroId = GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]];
                    bg = GameCanvas.titleFont;
                    mt = -1;
                }

                GameRenderer.drawUnitInfo(heroId, bg,
                        mt, GameCanvas.titleFont, true, GameCanvas.tipClosing,
                        true);
                // Once the panel is fully open, the closing flag set by the last press is cleared,
                // so the next tip opens.
                if (GameCanvas.stateTimer >= 145 && (GameCanvas.tipIndex < GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] - 1 || GameCanvas.tipClosing) && GameCanvas.tipClosing) {
                    GameCanvas.tipClosing = false;
                }

            if (GameCanvas.stateTimer == 145) {
                GameRenderer.showStatusBar(23, false);

                if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0) {
                    GameCanvas.tipClosing = true;
                    if (++GameCanvas.tipIndex >= GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]) {
                        // Going past the last tip starts the close; stateTimer at 145 means the
                        // panel is fully open.
                        GameCanvas.stateTimer -= 24;
                    }
                }

                if (GameCanvas.tipClosing && GameCanvas.tipIndex >= GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]) {
                    GameCanvas.stateTimer -= 24;
                }
            } else {
                if (!GameCanvas.tipClosing) {
                    // The panel slides by 24 per tick, or 48 once stateTimer is 48 or more, and is
                    // clamped at 145.
                    if (GameCanvas.stateTimer >= 48) {
                        GameCanvas.stateTimer += 24;
                    }
                    GameCanvas.stateTimer += 24;
                    if (GameCanvas.stateTimer > 145) {
                        GameCanvas.stateTimer = 145;
                    }
                } else {
                    // When the panel is fully closed, the tips reset and play starts in state 86.
                    if (GameCanvas.stateTimer <= 0) {
                        GameCanvas.tipClosing = false;
                        GameCanvas.tipIndex = 0;
                        GameCanvas.inputEnabled = true;
                        GameCanvas.menuCursor = 0;
                        SpriteBank.animationMode = 3;
                        GameCanvas.setState(86);
                        GameCanvas.hero.pendingAction = 0;
                        GameCanvas.stateChanged = true;

                    } else {
                        if (GameCanvas.stateTimer >= 48) {
                            GameCanvas.stateTimer -= 24;
                        }
                        GameCanvas.stateTimer -= 24;
                    }
                }


            }
            break;

            case 79: // 'O'
                GameCanvas.inputEnabled = false;
                drawFrame();
                paintFrame();
                GameRenderer.drawUnitInfo(9, 1, 10, 1, false,
                        false, false);
                if (GameCanvas.stateTimer == 145) {
                    GameRenderer.showStatusBar(23, false);
                    if (GameCanvas.keyPressed && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)) {
                        GameCanvas.showHint = false;
                        // Two presses are needed to close: the first only hides the hint.
                        if (GameCanvas.pressCount++ > 0) {
                            GameCanvas.pressCount = 0;
                            GameCanvas.closing = true;
                        }
                    }
                    if (GameCanvas.closing) {
                        GameCanvas.stateTimer -= 24;
                    }
                } else if (!GameCanvas.closing) {
                    if (GameCanvas.stateTimer >= 48) {
                        GameCanvas.stateTimer += 24;
                    }
                    GameCanvas.stateTimer += 24;
                    if (GameCanvas.stateTimer > 145) {
                        GameCanvas.stateTimer = 145;
                    }
                } else {
                    if (GameCanvas.stateTimer <= 0) {
                        GameCanvas.closing = false;
                        GameCanvas.inputEnabled = true;
                        GameCanvas.setState(86);
                        GameCanvas.stateChanged = true;
                        return;
                    }
                    if (GameCanvas.stateTimer >= 48) {
                        GameCanvas.stateTimer -= 24;
                    }
                    GameCanvas.stateTimer -= 24;
                }
                break;

            default:
                GameCanvas.unhandledState = true;
        }
    }

    /**
     * Draws one game frame in this order: background and sky, live wires, villains, base effects,
     * bullets, hero, track, then the lane and streak overlays when power level is above 2. Later
     * layers paint over earlier ones, so the order sets which layer shows on top.
     */
    static void drawFrame() throws Exception   // renders a frame
    {
        GameCanvas.updateScroll();
        GameCanvas.resetClip();
        GameCanvas.resetClip();
        int height = GameCanvas.backgroundImage.getHeight();
        // Bottom edge of the background image on screen; the horizonY and 120 terms cancel, so
        // this is backgroundY + height.
        int j = GameCanvas.horizonY + 120 + (GameCanvas.backgroundY - GameCanvas.horizonY) + height - 120;
        // Clamps the image bottom to the view so the floor fill below only covers the part of the
        // view that the image leaves empty.
        if (j > GameCanvas.viewBottom) {
            Math.min(height, GameCanvas.viewBottom - GameCanvas.backgroundY);
            j = GameCanvas.viewBottom;
        }
        if (GameCanvas.layerWidth[7] > 0) {
            GameCanvas.resetClip();
            // During a shake, fills the strip that the shake offset exposes, using sky colour at
            // the top when shaking down and ground colour at the bottom when shaking up.
            if (GameCanvas.shakeY > 0) {
                GameCanvas.graphics.setColor(GameCanvas.skyColor);
                GameCanvas.graphics.fillRect(0 - GameCanvas.shakeX, 32 - GameCanvas.shakeY, 240, GameCanvas.shakeY);
            } else if (GameCanvas.shakeY < 0) {
                GameCanvas.graphics.setColor(GameCanvas.groundColor);
                GameCanvas.graphics.fillRect(0 - GameCanvas.shakeX, 32 + 208, 240, -GameCanvas.shakeY);
            }
            GameCanvas.graphics.clipRect(GameCanvas.layerX[7], 32, GameCanvas.layerWidth[7], 208);
            int skyHeight = 120;
            // Shrinks the sky band when the horizon plus 120 would pass the bottom of the view.
            if (GameCanvas.horizonY + 120 > GameCanvas.viewBottom) {
                skyHeight = GameCanvas.viewBottom - GameCanvas.horizonY;
            }
            if (GameCanvas.horizonY > 32) {
                GameCanvas.graphics.setColor(GameCanvas.skyColor);
                GameCanvas.graphics.fillRect(0 - GameCanvas.shakeX, 32, 240, (GameCanvas.horizonY + skyHeight) * 220 / 220 - skyHeight - 32 + 25);
            }


            int i = GameCanvas.backgroundX - GameCanvas.shakeX;  // Tile the background image horizontally
            // Starts tiling one image width to the left of the scroll remainder, so the first tile
            // covers the left edge even after a partial scroll; the loop then draws tiles until x
            // reaches 240.
            int startX = i % GameCanvas.backgroundImage.getWidth() - GameCanvas.backgroundImage.getWidth();
            // When the remainder is zero the start would be a whole tile off screen, so it is
            // moved back to 0 to avoid drawing that extra tile.
            if (startX == -GameCanvas.backgroundImage.getWidth()) {
                startX = 0;
            }
            for (int k = startX; k < 240; k += GameCanvas.backgroundImage.getWidth()) {
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, k, GameCanvas.backgroundY - 80 + 2, 20);
            }
            if (j < GameCanvas.viewBottom) // fill the area below the background image
            {
                GameCanvas.graphics.setColor(GameCanvas.floorColor);
                GameCanvas.graphics.fillRect(0 - GameCanvas.shakeX, j, 240, GameCanvas.viewBottom - j);
            }
        }
        for (int i1 = 0; i1 < 2; i1++) //Draw the 2 live wires
        {
            GameCanvas.drawLiveWire(GameCanvas.liveWires[i1]);
        }
        //Render Villian
        for (int j1 = 0; j1 < (GameCanvas.state == 86 ? 2 : 4); j1++) {
            GameCanvas.drawVillain(GameCanvas.villains[j1]);
        }
        for (int k1 = 0; k1 < 3; k1++) //Render Base effects
        {
            if (GameCanvas.baseEffects[k1] != null) {
                GameCanvas.drawBaseEffect(GameCanvas.baseEffects[k1]);
            }
        }
        GameCanvas.drawBullets(GameCanvas.bullets); // Render all enemy bullets
        //Render Hero
        if (GameCanvas.state != 77 && GameCanvas.state != 78 && GameCanvas.state != 75) {
            GameCanvas.drawHero(GameCanvas.hero);
        }

        renderTrack();

        if (GameCanvas.hero.powerLevel > 2) {
            GameCanvas.resetClip();
            GameCanvas.setViewClip(1, 33, 238, 206);
            // five lines rotated by the angles in laneLines, using the sine table
            for (int k2 = 0; k2 < 5; k2++) {
                // Indexing at 512 minus the angle, masked to 11 bits, gives the cosine from the
                // same table when a full turn is 2048 steps; for example an angle of 0 reads index
                // 512 for u and index 0 for v.
                int u = ResourceLoader.sineTable[512 - GameCanvas.laneLines[k2][0] & 0x7ff];
                int v = ResourceLoader.sineTable[GameCanvas.laneLines[k2][0] & 0x7ff];
                // Outer line length in tenths; for example with trackOffsetY 0 and a lane value of
                // 40 the length is (60 + 40) / 10 = 10.
                int l3 = (60 - GameCanvas.trackOffsetY + GameCanvas.laneLines[k2][1]) / 10;
                // Angles from 624 to 1416 inclusive, out of a 2048-step turn, take the main lane
                // colour, and every other angle takes the edge colour.
                if (GameCanvas.laneLines[k2][0] >= 624 && GameCanvas.laneLines[k2][0] <= 1416) {
                    GameCanvas.graphics.setColor(GameCanvas.laneColor);
                } else {
                    GameCanvas.graphics.setColor(GameCanvas.laneEdgeColor);
                }
                // Sine table values are shifted left 4 and then right 12 after scaling by a
                // length, so each endpoint is centre (120, 170 + trackOffsetY) plus length times
                // cos or sin; the inner end uses a fixed length of 20 and the outer end uses l3.
                GameCanvas.graphics.drawLine(120 + (20 * (u << 4) >> 12), 170 + GameCanvas.trackOffsetY + (20 * (v << 4) >> 12), 120 + GameCanvas.laneShiftX + (l3 * (u << 4) >> 12), 170 + GameCanvas.trackOffsetY + (l3 * (v << 4) >> 12));
            }

            if (GameCanvas.hero.powerLevel > 3) // Draw the streak lines for the current animation frame
            {
                // Advances one streak pattern every two animation frames and cycles through 8
                // patterns, so streakIndices needs at least 8 rows.
                int i7 = GameCanvas.animFrame >> 1 & 7;
                int as3[] = GameCanvas.streakIndices[i7];
                for (int i8 = 0; i8 < as3.length; i8++) {
                    // streakCoords stores three ints per streak (x, y, and a value subtracted from
                    // 240 for the end y), so each index is multiplied by 3.
                    int j8 = as3[i8] * 3;
                    int k8 = GameCanvas.streakCoords[j8] + GameCanvas.hero.offsetX - GameCanvas.hero.facing * 15;
                    int l8 = GameCanvas.streakCoords[j8 + 1] + GameCanvas.hero.offsetY;
                    int i9 = 240 - GameCanvas.streakCoords[j8 + 2];
                    // Projects the streak end point along the line from (k8, l8) toward (120, 125)
                    // down to y = i9, using 12-bit fixed point for the slope; when l8 is exactly
                    // 125 the slope would divide by zero, so the end keeps x = k8 instead.
                    int j9 = l8 != 125 ? (120 - ((120 - k8 << 12) / (125 - l8) * (125 - i9) >> 12)) : k8;
                    GameCanvas.graphics.setColor(0xdecaa5);
                    GameCanvas.graphics.drawLine(k8, l8, j9, i9);
                }
            }
        }
    }
}
