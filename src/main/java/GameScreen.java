import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen {

    // ---- road spans, scenery, driving ----

    /**
     * Each segment joins vertex seg to vertex seg + 1, so the vert arrays need cnt + 1 entries.
     * The span arrays also need cnt + 1, because the slot after the last segment is written once
     * the loop ends.
     */
    private static void drawHorizon() {
        /* draws the scaled image spans between consecutive projected vertices, one scanline at a time */
        int column = GameCanvas.currentTile;
        // Seven segments normally. When phase is non-negative two more are added and every visible
        // segment goes to drawColumn instead of the image scanline path.
        int cnt = 7;
        // clipBottom starts at the screen height and only moves up. Each segment lowers it to the
        // highest row it drew, so later segments can't overwrite rows already filled.
        GameCanvas.clipBottom = 240;
        GameCanvas.objectClipBottom = 240;
        // Horizontal window for the first segment. Each segment copies the current
        // objectClipBottom, clipX and clipWidth into its own slot before drawing, so the window a segment sees is
        // whatever earlier segments left.
        GameCanvas.clipX = 0 - GameCanvas.shakeX;
        GameCanvas.clipWidth = 240;
        int start = 0;
        GameCanvas.updateView();
        GameCanvas.graphics.setColor(0xff0000);
        // Must run before the loop so the extra two segments are counted. The phase test inside
        // the loop uses the same flag.
        if (GameCanvas.viewOverride >= 0) cnt += 2;
        for (int seg = 0; seg < cnt; seg++) {
            if (GameCanvas.viewOverride < 0) {
                // A group id of 0, or one equal to the current layer's size, marks the segment
                // whose sprite depth fixes the camera bias. If several match, the last one wins.
                if (GameCanvas.slotSegment[seg] == GameCanvas.trackLength[GameCanvas.player.track]
                        || GameCanvas.slotSegment[seg] == 0) {
                    GameCanvas.cameraBias = -GameCanvas.slotY[seg];
                }
            }
            // A zero depth at either end means that vertex wasn't projected. The segment is
            // skipped, but column still advances so it stays in step with seg.
            if (GameCanvas.columnWidths[seg] != 0 && GameCanvas.columnWidths[seg + 1] != 0) {
                GameCanvas.columnClip[seg] = GameCanvas.objectClipBottom;
                GameCanvas.slotClipX[seg] = GameCanvas.clipX;
                GameCanvas.slotClipWidth[seg] = GameCanvas.clipWidth;
                GameCanvas.startX = GameCanvas.columnX[seg];
                GameCanvas.startY = GameCanvas.columnY[seg];
                GameCanvas.startWidth = GameCanvas.columnWidths[seg];
                GameCanvas.endX = GameCanvas.columnX[seg + 1];
                GameCanvas.endY = GameCanvas.columnY[seg + 1];
                GameCanvas.endWidth = GameCanvas.columnWidths[seg + 1];
                boolean inRange = true;
                // Image spans are drawn only for columns inside the current layer and only when
                // phase is negative. Anything else falls through to drawColumn.
                if (!(column >= 0 && column < GameCanvas.trackLength[GameCanvas.player.track]
                        && GameCanvas.viewOverride < 0)) {
                    inRange = false;
                }
                if (GameCanvas.viewOverride >= 0) {
                    drawColumn(seg);
                } else if (GameCanvas.startY < GameCanvas.endY) {
                    GameCanvas.objectClipBottom = Math.min(GameCanvas.startY, GameCanvas.objectClipBottom);
                    GameCanvas.columnClip[seg] = GameCanvas.objectClipBottom;
                } else if (GameCanvas.startY >= GameCanvas.endY) {
                    GameCanvas.scanY = GameCanvas.startY;
                    // The clamp to clipBottom keeps this segment from drawing over rows that a
                    // nearer segment already covered. The clamp to 239 keeps it on screen.
                    if (GameCanvas.scanY >= GameCanvas.clipBottom) {
                        GameCanvas.scanY = GameCanvas.clipBottom - 1;
                    } else if (GameCanvas.scanY >= 240) {
                        GameCanvas.scanY = 239;
                    }
                    // Rows above 32 are never filled by this path, whatever the vertex says.
                    GameCanvas.endY = Math.max(GameCanvas.endY, 32);
                    // Needs at least one row between the clamped start and end, and a non-empty
                    // window for this segment.
                    if (GameCanvas.scanY >= GameCanvas.endY && GameCanvas.slotClipWidth[seg] > 0) {
                        if (inRange) {
                            // 16.16 fixed-point step per scanline. The divisor is one more row
                            // than the signed height, to step per row walking up. For example,
                            // endX - startX = 40 and endY - startY = -9 give (40 << 16) / -10 =
                            // -262144, which is -4.0. edgeXFixed then grows by 4 pixels per row as
                            // scanY counts down. A divisor of zero would need endY - startY = 1,
                            // which the rising-segment branch above already excludes.
                            GameCanvas.edgeXStep = ((GameCanvas.endX - GameCanvas.startX) << 16)
                                    / ((GameCanvas.endY - GameCanvas.startY) - 1);
                            GameCanvas.widthStep = ((GameCanvas.endWidth - GameCanvas.startWidth) << 16)
                                    / ((GameCanvas.endY - GameCanvas.startY) - 1);
                            // Starts the interpolation at scanY rather than startY, since scanY
                            // may already have been pulled up by the clip. The step is multiplied
                            // by the rows skipped.
                            GameCanvas.edgeXFixed = (GameCanvas.startX << 16)
                                    + ((GameCanvas.scanY - GameCanvas.startY) * GameCanvas.edgeXStep);
                            GameCanvas.widthFixed = (GameCanvas.startWidth << 16)
                                    + ((GameCanvas.scanY - GameCanvas.startY) * GameCanvas.widthStep);
                            // Skip drawing when the trims leave no visible width. clipBottom still
                            // moves to endY so the rows count as covered.
                            if (GameCanvas.trimStart + GameCanvas.trimEnd < GameCanvas.laneCount) {
                                // Only the first image set is used for these spans.
                                Image[] images = GameCanvas.roadImages[0];
                                while (GameCanvas.scanY >= GameCanvas.endY) {
                                    // Depth picks the image: (depth - 22) >> 2. For example, depth
                                    // 30 gives index 2. Only the upper end is clamped, to the last
                                    // image, so depths below 22 give a negative index.
                                    GameCanvas.imageIndex = GameCanvas.widthFixed >> 16;
                                    int rowDepth = GameCanvas.imageIndex;
                                    GameCanvas.imageIndex -= 22;
                                    GameCanvas.imageIndex >>= 2;
                                    if (GameCanvas.imageIndex >= images.length - 1) {
                                        GameCanvas.imageIndex = images.length - 1;
                                    }
                                    int doubleWidth = images[GameCanvas.imageIndex].getWidth() * 2;
                                    // The span is twice the image width, narrowed by the row's
                                    // depth. A 40-pixel image at depth 30 gives 80 - 30 = 50
                                    // pixels, centred on edgeXFixed.
                                    int spanWidth = doubleWidth - rowDepth;
                                    int spanLeft = (GameCanvas.edgeXFixed >> 16) - (spanWidth >> 1);
                                    // Per-image trim factor times the global trims, giving the
                                    // number of pixels cut from the left and right of the span.
                                    int srcX = GameCanvas.imageOffsets[GameCanvas.imageIndex]
                                            * GameCanvas.trimStart;
                                    int destX = spanLeft + srcX;
                                    int srcWidth = doubleWidth - (srcX + (GameCanvas.imageOffsets[GameCanvas.imageIndex]
                                            * GameCanvas.trimEnd));
                                    // Left clip against this segment's window. Pixels hanging past
                                    // the left edge are removed from both width and source offset,
                                    // so the texture stays aligned.
                                    GameCanvas.clipOverhang = destX - GameCanvas.slotClipX[seg];
                                    if (GameCanvas.clipOverhang < 0) {
                                        srcWidth += GameCanvas.clipOverhang;
                                        srcX -= GameCanvas.clipOverhang;
                                        destX = GameCanvas.slotClipX[seg];
                                    }
                                    // Right clip. Only the width shrinks, because the left edge is
                                    // already fixed.
                                    GameCanvas.clipOverhang = (GameCanvas.slotClipX[seg]
                                            + GameCanvas.slotClipWidth[seg]) - (destX + srcWidth);
                                    if (GameCanvas.clipOverhang < 0) {
                                        srcWidth += GameCanvas.clipOverhang;
                                    }
                                    if (srcWidth > 0) {
                                        int frameWidth = images[GameCanvas.imageIndex].getWidth();
                                        // The span is twice the image width, so any source range
                                        // past frameWidth is taken from the mirrored copy. That
                                        // part is drawn first at its own x, and then srcWidth is
                                        // cut back to the unmirrored remainder.
                                        if (srcX + srcWidth > frameWidth) {
                                            // the part past the image's right edge is drawn mirrored;
                                            // when the left clip took the whole unmirrored part, it
                                            // starts at destX and is the whole span
                                            int wrapX = destX + Math.max(frameWidth - srcX, 0);
                                            // Mirrored source x: an offset of k past the right
                                            // edge maps to frameWidth - k, minus the width drawn.
                                            int wrapSrcX = (frameWidth * 2) - (srcX + srcWidth);
                                            GameCanvas.drawImageSpan(GameCanvas.graphics,
                                                    images[GameCanvas.imageIndex], wrapSrcX, 0,
                                                    Math.min(frameWidth - wrapSrcX, srcWidth), 1, 2, wrapX, GameCanvas.scanY, 20);
                                            srcWidth = frameWidth - srcX;
                                        }
                                        if (srcWidth > 0) {
                                            GameCanvas.drawImageSpan(GameCanvas.graphics,
                                                    images[GameCanvas.imageIndex], srcX, 0, srcWidth, 1, 0,
                                                    destX, GameCanvas.scanY, 20);
                                        }
                                    }
                                    // The walk goes upward one row at a time, and both fixed-point
                                    // accumulators step back in the same direction.
                                    GameCanvas.scanY--;
                                    GameCanvas.edgeXFixed -= GameCanvas.edgeXStep;
                                    GameCanvas.widthFixed -= GameCanvas.widthStep;
                                }
                                // After a full walk scanY sits one above the last row drawn, so
                                // this marks the new lowest free row for the next segment.
                                GameCanvas.clipBottom = GameCanvas.scanY + 1;
                            } else {
                                GameCanvas.clipBottom = GameCanvas.endY;
                            }
                        } else {
                            drawColumn(seg);
                        }
                    }
                }
            }
            column++;
        }
        // Closes the span list with the window state left after the last segment, in the slot just
        // past it.
        GameCanvas.slotClipX[start + cnt] = GameCanvas.clipX;
        GameCanvas.slotClipWidth[start + cnt] = GameCanvas.clipWidth;
    }

    /**
     * Works through up to commandCount pending requests. Each pass consumes one request bit from
     * pendingFlags, in the order bit 1, bit 2, bits 4/8, bit 16. A pass finding none skips with
     * continue.
     */
    static void prepareSlots() throws Exception {
        // walls first: their edge bands reach into the road, whose spans then cut them to its edge
        drawTrack();
        drawHorizon();
    }

    /**
     * After the road of slot spriteSlot: the cars on its tile, and after the nearest slot the
     * effects and the player's car in front of the road.
     */
    static void finishSlot() {
        Actor p = GameCanvas.player;
        int len = GameCanvas.trackLength[p.track];
        Actor[] cars = GameCanvas.spriteSets[0];
        for (int i = 0; i < cars.length; i++) {
            Actor a = cars[i];
            if (!a.active || a.track != p.track || a.position >= len)
                continue;
            boolean same = a.mirrored == p.mirrored;
            int along = same ? (a.position << 10) + a.fraction : (len << 10) - (a.position << 10) - a.fraction;
            if (along >> 10 == GameCanvas.trackSeg && projectPoint(carPoint, GameCanvas.spriteSlot, same ? a.posX : -a.posX, along & 1023, 0, false))
                GameRenderer.drawSprite(a == GameCanvas.rival ? GameCanvas.RIVAL_CAR : same ? GameCanvas.CAR_REAR : GameCanvas.CAR_FRONT,
                        Math.min(4096, carPoint[2] * 17 / 9), carPoint[0], carPoint[3], 0);
        }
        if (GameCanvas.spriteSlot > GameCanvas.slotStart || GameCanvas.slotDrawn)
            return;
        GameCanvas.slotDrawn = true;
        GameCanvas.setClip(0, 32, 240, 188);
        GameRenderer.drawEffects();
        if (GameCanvas.state == 77 || GameCanvas.state == 78 || GameCanvas.state == 75)
            return;
        int x = 120 + GameCanvas.player.offsetX;
        int y = 216 + GameCanvas.player.offsetY;
        GameRenderer.drawSprite(GameCanvas.PLAYER_CAR, 4096, x, y, 0);
        // the turn picked for the next junction blinks like a turn signal
        if (GameCanvas.player.pickedTurn != 0 && (GameCanvas.frameCount & 256) != 0) {
            GameCanvas.graphics.setColor(0xffc000);
            GameCanvas.graphics.fillRect(x + GameCanvas.player.pickedTurn * 24 - 4, y - 16, 8, 6);
        }
    }

    private static int[] carPoint = new int[4];

    /** The states with no handler of their own: 86 (driving), 77, 54, 80 (city map), 6 and -1 (exit). */
    static void updateGameplay() throws Exception {
        if (GameCanvas.state == 54) {
            // in-game info (56 row 1): the topic page once (play drops the backdrop), then pause 55 keeps it
            GameCanvas.drawMenuBackground(false);
            GameRenderer.drawInfoScreen(false);
            GameCanvas.setState(55);
            return;
        }
        if (GameCanvas.state == 80) {
            // city map (56 row 6; 80 is used by no other code): drawn once, a key goes back to 56
            if (GameCanvas.needsRedraw) {
                GameCanvas.needsRedraw = false;
                GameCanvas.resetClip();
                GameRenderer.drawCityMap();
            }
            if (GameCanvas.anyKeyPressed())
                GameCanvas.setState(56);
            return;
        }
        if (GameCanvas.state == 77) {
            // mission briefing: the place and what to do, over the view without the car
            int lv = GameCanvas.currentLevel;
            drawFrame();
            paintFrame();
            GameCanvas.resetClip();
            GameCanvas.graphics.setColor(0x101018);
            GameCanvas.graphics.fillRect(8, 64, 224, 136);
            GameCanvas.graphics.setColor(0xfcb244);
            GameCanvas.graphics.drawRect(8, 64, 223, 135);
            ResourceLoader.setTextBank(GameCanvas.levelTextBank);
            GameCanvas.drawText(GameCanvas.missionNameIds[lv], 0, 120, 72, 17);
            GameCanvas.drawText(GameCanvas.levelNameTexts[lv], 1, 120, 94, 17);
            ResourceLoader.setTextBank(1);
            GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(GameCanvas.gameMode == 5 ? 99 : 97), 1, 210), 1, 120, 114, 17);
            if ((GameCanvas.frameCount & 511L) <= 255L)
                GameCanvas.drawText(79, 1, 120, 182, 17);
            if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)
                GameCanvas.setState(74);
            return;
        }
        if (GameCanvas.state == 6) {
            // after the ending: the closing words, then the menu
            if (GameCanvas.needsRedraw) {
                GameCanvas.needsRedraw = false;
                GameCanvas.drawMenuBackground(true);
                GameCanvas.graphics.setColor(0);
                GameCanvas.fillRect(0, 128, 240, 164);
                GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(220), 1, 220), 1, 120, 210, Graphics.HCENTER | Graphics.VCENTER);
                GameRenderer.drawSoftKey(118, false);
            }
            if (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0) {
                GameCanvas.resetGame();
                GameCanvas.setState(13, 17);
            }
        }
        if (GameCanvas.state != 86)
            return;
        drawFrame();
        if (GameCanvas.rival != null)
            updateScreenPosition(GameCanvas.rival);
        for (int i = 0; i < GameCanvas.actors.length; i++)
            updateScreenPosition(GameCanvas.actors[i]);
        updateCamera(GameCanvas.frameDelta);
        paintFrame();
        GameCanvas.player.update();
        updateSprites();
        GameRenderer.updateEffects(GameCanvas.frameDelta);
        GameCanvas.updateDriving(86);
    }

    private static void processCommands() throws Exception {
        /* resolves each pending command and draws its polygons or its scaled sprite */
        for (int k = 0; k < GameCanvas.overlayCount; k++) {
            // The checks are an else-if chain, so when several bits are set only the first in this
            // order is handled per pass.
            if ((GameCanvas.pendingFlags & 1) != 0) {
                GameCanvas.command = GameCanvas.segmentInfo[GameCanvas.player.track][GameCanvas.trackSeg];
                // and-ing with -2 (all bits but the lowest) clears bit 1. In the same way -3, -5
                // and -9 clear bits 2, 4 and 8.
                GameCanvas.pendingFlags &= -2;
            } else if ((GameCanvas.pendingFlags & 2) != 0) {
                // 12288 is 0x3000, the type nibble for polygon sprites. The low bits come from one
                // of two frame ids, and the choice depends on scene type 5 and whether the level
                // index is before the last frame of the current scene's table.
                GameCanvas.command = 12288
                        | ((GameCanvas.gameMode == 5
                                && GameCanvas.player.checkpointsPassed < GameCanvas.checkpointPositions[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]].length - 1)
                                        ? GameCanvas.checkpointArchModel : GameCanvas.finishArchModel);
                GameCanvas.pendingFlags &= -3;
            } else if ((GameCanvas.pendingFlags & 4) != 0 || (GameCanvas.pendingFlags & 8) != 0) {
                // Also a polygon-sprite command. The id comes from table A, B or C by flag bits 16
                // and 32. Table C has two entries, chosen by tick parity, which mirroring inverts.
                GameCanvas.command = 12288
                        | (((GameCanvas.flagsMask & 16) != 0)
                                ? GameCanvas.gateModelsFlag10[GameCanvas.wallSet]
                                : (((GameCanvas.flagsMask & 32) != 0)
                                        ? GameCanvas.gateModelsFlag20[GameCanvas.wallSet]
                                        : GameCanvas.gateModelsByParity[GameCanvas.wallSet][(GameCanvas.player.mirrored
                                                ? (GameCanvas.trackSeg + 1) : GameCanvas.trackSeg) & 1]));
                // Bit 4 differs from bit 8 only by setting 2048, the flip-x bit. Both clear their
                // own bit.
                if ((GameCanvas.pendingFlags & 4) != 0) {
                    GameCanvas.command |= 2048;
                    GameCanvas.pendingFlags &= -5;
                } else if ((GameCanvas.pendingFlags & 8) != 0) {
                    GameCanvas.pendingFlags &= -9;
                }
            } else if ((GameCanvas.pendingFlags & 16) != 0) {
                GameCanvas.command = GameCanvas.segmentInfo[GameCanvas.player.track][GameCanvas.trackSeg];
                GameCanvas.pendingFlags &= -17;
            } else {
                continue;
            }
            // Command layout: the top nibble (mask 0xF000) is the type, bit 2048 is horizontal
            // flip, and the low 11 bits (mask 2047) are the sprite id.
            if (GameCanvas.command != 0) {
                // The slot limit of 15 matters because every blend below also reads slot + 1.
                if ((GameCanvas.command & 61440) == 12288
                        && GameCanvas.spriteSlot < 15) {
                    GameCanvas.flipX = (GameCanvas.command & 2048) != 0;
                    GameCanvas.modelId = GameCanvas.command & 2047;
                    GameCanvas.modelColor = 0;
                    // The model holds 11-short records read one by one into modelRecord. Field 0
                    // is the record kind, field 1 holds flags, and fields 2 to 10 hold three
                    // vertices of (x, blend, z).
                    for (GameCanvas.recordIndex = 0; GameCanvas.recordIndex < GameCanvas.modelRecordCounts[GameCanvas.modelId]; GameCanvas.recordIndex++) {
                        GameCanvas.copyBytes(GameCanvas.modelRecords[GameCanvas.modelId], GameCanvas.modelRecord, GameCanvas.recordIndex * 11, 0, 11);
                        if (GameCanvas.modelRecord[0] == 0) {
                            // A kind-0 record sets the colour for the records after it by packing
                            // three fields: buf4 + (buf3 << 8) + (buf2 << 16). For example, 3, 2,
                            // 1 gives 0x010203 = 66051. It stays 0 until such a record appears.
                            GameCanvas.modelColor = 0
                                    + GameCanvas.modelRecord[4] + (GameCanvas.modelRecord[3] << 8)
                                    + (GameCanvas.modelRecord[2] << 16);
                        } else if (GameCanvas.modelRecord[0] == 1) {
                            // A kind-1 record is a quad: vertex A plus deltas. The deltas and the
                            // original vertex are saved first, because the buffer is rewritten
                            // twice, once for each triangle.
                            short dx0 = GameCanvas.modelRecord[5];
                            short dy0 = GameCanvas.modelRecord[6];
                            short dz0 = GameCanvas.modelRecord[7];
                            GameCanvas.tmpA = GameCanvas.modelRecord[2];
                            GameCanvas.tmpB = GameCanvas.modelRecord[3];
                            GameCanvas.tmpC = GameCanvas.modelRecord[4];
                            // First triangle: A, A + (0, dy, dz), A + (dx, dy, dz).
                            GameCanvas.modelRecord[5] = GameCanvas.modelRecord[2];
                            GameCanvas.modelRecord[6] = (short) (GameCanvas.modelRecord[3] + dy0);
                            GameCanvas.modelRecord[7] = (short) (GameCanvas.modelRecord[4] + dz0);
                            GameCanvas.modelRecord[8] = (short) (GameCanvas.modelRecord[2] + dx0);
                            GameCanvas.modelRecord[9] = (short) (GameCanvas.modelRecord[3] + dy0);
                            GameCanvas.modelRecord[10] = (short) (GameCanvas.modelRecord[4] + dz0);
                            // Blend weights are in 1/1024 units. Mirroring uses the complement,
                            // 1024 - w. The clip test gets the already-mirrored weights plus
                            // offsetZ.
                            int dpy0 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[3]) : GameCanvas.modelRecord[3];
                            int dpy1 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[6]) : GameCanvas.modelRecord[6];
                            int dpy2 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[9]) : GameCanvas.modelRecord[9];
                            // When flag 1024 is clear the triangle is always drawn. When it is
                            // set, the triangle is drawn only if isClipped returns false.
                            if ((GameCanvas.modelRecord[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.modelRecord[2] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[4] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[5] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[7] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[8] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy2 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[10] + GameCanvas.slotY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.player.mirrored) {
                                    // Mirroring is written into the buffer here, after the clip
                                    // test, because the blends below read the buffer.
                                    GameCanvas.modelRecord[3] = (short) (1024 - GameCanvas.modelRecord[3]);
                                    GameCanvas.modelRecord[6] = (short) (1024 - GameCanvas.modelRecord[6]);
                                    GameCanvas.modelRecord[9] = (short) (1024 - GameCanvas.modelRecord[9]);
                                }
                                if (GameCanvas.flipX) {
                                    // Each coordinate is the record value plus a linear blend
                                    // between slots spriteSlot and spriteSlot + 1, weighted by
                                    // w/1024. For example, w = 256 with slot values 100 and 500
                                    // gives 500 * 256 / 1024 + 100 * 768 / 1024 = 125 + 75 = 200.
                                    // Flip negates only the record's own x, not the blended part.
                                    GameCanvas.vx = (-GameCanvas.modelRecord[2]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.modelRecord[5]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.modelRecord[8]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.modelRecord[2] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.modelRecord[5] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.modelRecord[8] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                }
                                // The middle coordinate has no record offset: it comes purely from
                                // the slotDepth blend.
                                GameCanvas.sx = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.modelRecord[4] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.modelRecord[7] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.modelRecord[10] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.fillTriangle3d(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.modelColor, 0, true);
                                // The saved vertex is restored because the first triangle
                                // overwrote fields 3 to 10 and possibly mirrored field 3.
                                GameCanvas.modelRecord[2] = (short) GameCanvas.tmpA;
                                GameCanvas.modelRecord[3] = (short) GameCanvas.tmpB;
                                GameCanvas.modelRecord[4] = (short) GameCanvas.tmpC;
                                // Second triangle: A, A + (dx, 0, 0), A + (dx, dy, dz). Together
                                // with the first triangle it covers the quad along the shared
                                // diagonal.
                                GameCanvas.modelRecord[5] = (short) (GameCanvas.modelRecord[2] + dx0);
                                GameCanvas.modelRecord[6] = GameCanvas.modelRecord[3];
                                GameCanvas.modelRecord[7] = GameCanvas.modelRecord[4];
                                GameCanvas.modelRecord[8] = (short) (GameCanvas.modelRecord[2] + dx0);
                                GameCanvas.modelRecord[9] = (short) (GameCanvas.modelRecord[3] + dy0);
                                GameCanvas.modelRecord[10] = (short) (GameCanvas.modelRecord[4] + dz0);
                                // The mirroring is applied again because the restore brought back
                                // unmirrored weights. The clip test isn't repeated, so the second
                                // half draws whenever the first passed.
                                if (GameCanvas.player.mirrored) {
                                    GameCanvas.modelRecord[3] = (short) (1024 - GameCanvas.modelRecord[3]);
                                    GameCanvas.modelRecord[6] = (short) (1024 - GameCanvas.modelRecord[6]);
                                    GameCanvas.modelRecord[9] = (short) (1024 - GameCanvas.modelRecord[9]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.modelRecord[2]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.modelRecord[5]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.modelRecord[8]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.modelRecord[2] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.modelRecord[5] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.modelRecord[8] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.modelRecord[4] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.modelRecord[7] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.modelRecord[10] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.fillTriangle3d(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.modelColor, 0, true);
                            }
                        } else if (GameCanvas.modelRecord[0] == 2) {
                            // A kind-2 record is a single triangle taken directly from the
                            // record's three vertices.
                            int dpy0 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[3]) : GameCanvas.modelRecord[3];
                            int dpy1 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[6]) : GameCanvas.modelRecord[6];
                            int dpy2 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[9]) : GameCanvas.modelRecord[9];
                            if ((GameCanvas.modelRecord[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.modelRecord[2] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[4] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[5] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[7] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[8] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy2 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[10] + GameCanvas.slotY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.player.mirrored) {
                                    GameCanvas.modelRecord[3] = (short) (1024 - GameCanvas.modelRecord[3]);
                                    GameCanvas.modelRecord[6] = (short) (1024 - GameCanvas.modelRecord[6]);
                                    GameCanvas.modelRecord[9] = (short) (1024 - GameCanvas.modelRecord[9]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.modelRecord[2]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.modelRecord[5]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.modelRecord[8]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.modelRecord[2] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.modelRecord[5] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.modelRecord[8] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[9]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.modelRecord[4] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.modelRecord[7] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.modelRecord[10] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[9]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[9]))
                                                / 1024);
                                GameCanvas.fillTriangle3d(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.modelColor, 0, true);
                            }
                        } else if (GameCanvas.modelRecord[0] == 3) {
                            // A kind-3 record has only two vertices. The second is passed twice to
                            // isClipped and drawTriangle, and drawTriangle gets mode 4 instead of
                            // 0.
                            int dpy0 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[3]) : GameCanvas.modelRecord[3];
                            int dpy1 = GameCanvas.player.mirrored ? (1024 - GameCanvas.modelRecord[6]) : GameCanvas.modelRecord[6];
                            if ((GameCanvas.modelRecord[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.modelRecord[2] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[4] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[5] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[7] + GameCanvas.slotY[GameCanvas.spriteSlot],
                                    GameCanvas.modelRecord[5] + GameCanvas.slotX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.modelRecord[7] + GameCanvas.slotY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.player.mirrored) {
                                    GameCanvas.modelRecord[3] = (short) (1024 - GameCanvas.modelRecord[3]);
                                    GameCanvas.modelRecord[6] = (short) (1024 - GameCanvas.modelRecord[6]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.modelRecord[2]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.modelRecord[5]) + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.modelRecord[2] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[3]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.modelRecord[5] + ((GameCanvas.slotX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.modelRecord[6]) / 1024)
                                            + ((GameCanvas.slotX[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.slotDepth[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotDepth[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.modelRecord[4] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[3]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.modelRecord[7] + ((GameCanvas.slotY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.modelRecord[6]) / 1024)
                                        + ((GameCanvas.slotY[GameCanvas.spriteSlot] * (1024 - GameCanvas.modelRecord[6]))
                                                / 1024);
                                GameCanvas.fillTriangle3d(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vy,
                                        GameCanvas.sy, GameCanvas.ty, GameCanvas.modelColor, 4, true);
                            }
                        }
                    }
                }
                // 4096 is 0x1000, the type for scaled sprites. They are drawn only when scale is
                // above 256, and this test is independent of the polygon branch above.
                if (GameCanvas.scale > 256 && (GameCanvas.command & 61440) == 4096) {
                    GameCanvas.flipX = (GameCanvas.command & 2048) != 0;
                    GameCanvas.tmpA = GameCanvas.command & 2047;
                    GameCanvas.vx = GameCanvas.projX[GameCanvas.tmpA];
                    if (GameCanvas.flipX) GameCanvas.vx = -GameCanvas.vx;
                    // The id indexes the position table directly. The sprite index is masked to an
                    // unsigned byte and then selects the distance entry and the image 22 + index.
                    GameCanvas.tmpA = GameCanvas.spriteIdx[GameCanvas.tmpA] & 255;
                    GameCanvas.vx += GameCanvas.segX;
                    GameCanvas.tx = GameCanvas.spriteHeights[GameCanvas.tmpA] + GameCanvas.segY;
                    // Sprite scale in 1/4096 units, capped at 4096 so it never enlarges. For
                    // example, cameraHeight 0 and scale 1440 give (720 << 12) / 1440 = 2048, which
                    // is half size.
                    GameCanvas.frameScale = Math.min(4096, ((720 + GameCanvas.cameraHeight) << 12) / GameCanvas.scale);
                    // Projects to screen: x about column 120, y up from horizonY, both scaled by
                    // scaleFactor in 1/4096 units.
                    GameCanvas.vx = 120 + ((GameCanvas.vx * GameCanvas.scaleFactor) >> 12);
                    GameCanvas.sx = GameCanvas.horizonY - ((GameCanvas.tx * GameCanvas.scaleFactor) >> 12);
                    // In view mode 3, while tick has not passed the level speed plus the bank's
                    // jump entry, the projected point is kept as the focus.
                    if (GameCanvas.gameMode == 3
                            && GameCanvas.trackSeg <= GameCanvas.player.position + GameCanvas.jumpTable[GameCanvas.player.bank][3]) {
                        GameCanvas.focusX = GameCanvas.vx;
                        GameCanvas.focusY = GameCanvas.sx;
                    }
                    GameRenderer.drawSprite(22 + GameCanvas.tmpA, GameCanvas.frameScale,
                            GameCanvas.vx, GameCanvas.sx, 0);
                }
            }
        }
    }

    // ---- road walls and columns ----
        
        private static void updateSprites() throws Exception
        {
		    if(Game.spriteSetIndex <= 12)
		    {
			    Actor abSprite[];
			    short nNumSprites;
			    int iQ;
			    for(abSprite = Game.spriteSets[Game.spriteSetIndex], nNumSprites = Game.spriteCounts[Game.spriteSetIndex], iQ = 0; iQ < nNumSprites; iQ++)
				    abSprite[iQ].update();
		    }
            Game.updateView();
            
		    if(Game.player.crashTimer > 0)
		    {
			    Game.updateEffect();
		    }
        }
        
	    private static void drawTrack()
        {
	    	int iCurTile = Game.currentTile;
		    int nClipBottom = 240;
		    int nStartTile1 = 0;
		    int nPrevLeftPerc = 0;
		    int nPrevRightPerc = 0;
            int nLeftPerc = 0;
            int nRightPerc = 0;
		    int tile = 0;
		    int nLeftWallX = 0;
		    int nRightWallX = 0;
		    int bLeftOpen = 0;
		    int bRightOpen = 0;
		    Game.clipBottom = 240;
		    int nClipStart = 0 - Game.shakeX;
		    int NumToDraw;
		    int nParity;
		    int nTrackElement;
		    int nOffTrack;
		    int nWallSet;
            Game.updateView();
            NumToDraw = 7;
		    // Camera modes of 0 and above look further ahead, so two more columns are drawn.
		    if(Game.viewOverride >= 0)
			    NumToDraw += 2;
		    for(int column = 0; column < NumToDraw; column++)
		    {
			    if(iCurTile >= 0 && iCurTile < Game.trackLength[Game.player.track])
			    {
				    nTrackElement = Game.segmentFlags[Game.player.track][iCurTile];
				    nOffTrack = 0;
			    }
			    else
			    {
				    // Outside the track: take the tile from the edge set
				    nOffTrack = 1;
				    // Past the end of the track the index counts from 0; before the start it
				    // counts back from edgeTileCount, and it is capped at the last edge tile.
				    tile = iCurTile >= 0 ? iCurTile - Game.trackLength[Game.player.track] : Game.nodeSpan + iCurTile;
				    if(tile > Game.nodeSpan - 1)
					    tile = Game.nodeSpan - 1;
				    nTrackElement = Game.edgeTiles[Game.currentNode][tile];
			    }
                if(Game.columnWidths[column] != 0 && Game.columnWidths[column + 1] != 0)
			    {
				    Game.columnClip[column] = nClipBottom;
				    Game.slotClipX[column] = nClipStart;
				    Game.slotClipWidth[column] = 240;
				    int x1 = Game.columnX[column];
				    int b1 = Game.columnY[column];
				    int w1 = Game.columnWidths[column];
				    int x3 = Game.columnX[column + 1];
				    int b3 = Game.columnY[column + 1];
				    int w3 = Game.columnWidths[column + 1];
				    if(nOffTrack == 0)
				    {
					    // Bits 2-3 and 4-5 of the tile flags give how many lanes are cut off at
					    // the left and at the right, each from 0 to 3.
					    nLeftPerc = Game.tileFlags[Game.trackFirstSeg[Game.player.track] + iCurTile] >> 2 & 3;
					    nRightPerc = Game.tileFlags[Game.trackFirstSeg[Game.player.track] + iCurTile] >> 4 & 3;
				    }
				    if(nLeftPerc > 0 || nRightPerc > 0)
				    {
					    // When the blocked lanes on both sides cover every lane, the surface
					    // shrinks to a zero-width line at the centre of the column.
					    if(nLeftPerc + nRightPerc >= Game.laneCount)
					    {
						    x1 += w1 >> 1;
						    x3 += w3 >> 1;
						    w1 = 0;
						    w3 = 0;
					    } else
					    {
						    int nLaneWidth1 = w1 / Game.laneCount;
						    int nLaneWidth3 = w3 / Game.laneCount;
						    // Each side's inset is whole lane widths, for example a 120-wide
						    // column with 4 lanes and a left value of 1 moves x1 right by 30 and
						    // takes 30 off its width.
						    int nInset1 = nLaneWidth1 * nLeftPerc;
						    int nInset3 = nLaneWidth3 * nLeftPerc;
						    x1 += nInset1;
						    w1 -= nInset1 + nLaneWidth1 * nRightPerc;
						    x3 += nInset3;
						    w3 -= nInset3 + nLaneWidth3 * nRightPerc;
					    }
				    }
				    // A change in the lane cut restarts the wall outline, so the walls are not
				    // joined across two different track widths.
				    if(nLeftPerc != nPrevLeftPerc || nRightPerc != nPrevRightPerc)
					    nStartTile1 = 0;
				    nPrevLeftPerc = nLeftPerc;
				    nPrevRightPerc = nRightPerc;
				    if(b1 >= 32 && b3 <= 240)
				    {
					    int shade = 0;
					    int nDepth = Game.slotDepth[column];
					    if(nDepth > Game.fogStart)
						    shade = ((nDepth - Game.fogStart) << 8) / (Game.fogEnd - Game.fogStart);
					    int nClipEnd = nClipStart + 240;
					    if(b1 < b3)
					    {
						    nClipBottom = Math.min(b1, nClipBottom);
						    Game.columnClip[column] = nClipBottom;
					    }
					    else
					    {
						    int nBottom = b1;
						    if(b1 >= Game.clipBottom)
							    nBottom = Game.clipBottom - 1;
						    else
						    if(nBottom >= 240)
							    nBottom = 239;
						    int MinY = Math.max(b3, 32);
						    if(nBottom >= MinY && Game.slotClipWidth[column] > 0)
						    {
							    // The wall is drawn only when the top two bits of the element are
							    // 01 or 11; with 11 the darkness row is always 0, otherwise it
							    // comes from the low four bits.
							    if((nTrackElement & 0xc0) == 64 || (nTrackElement & 0xc0) == 192)
							    {
								    nWallSet = (nTrackElement & 0xc0) == 192 ? 0 : nTrackElement & 0xf;
								    // Wall shading alternates between odd and even tiles, and
								    // mirroring swaps which tile gets which.
								    nParity = iCurTile & 1 ^ 1;
								    if(Game.player.mirrored)
									    nParity ^= 1;
								    int nColor1 = Game.blendColor(Game.fogColor, Game.leftWallColors[nWallSet][nParity], shade);
								    int nColor2 = Game.blendColor(Game.fogColor, Game.leftEdgeColors[nWallSet][nParity], shade);
								    int nColor3 = Game.blendColor(Game.fogColor, Game.rightWallColors[nWallSet][nParity], shade);
								    int nColor4 = Game.blendColor(Game.fogColor, Game.rightEdgeColors[nWallSet][nParity], shade);
                                
								    // In a mirrored view the left and right colours change places
								    // so that each colour stays with its own side of the screen.
								    if(Game.player.mirrored)
								    {
									    int nTemp = nColor3;
									    nColor3 = nColor1;
									    nColor1 = nTemp;
									    nTemp = nColor4;
									    nColor4 = nColor2;
									    nColor2 = nTemp;
								    }
						
								     int nBackOffSet = Game.sidewalkWidths[nWallSet];
								     int nScale3 = Game.columnScale[column + 1];
								     if(nOffTrack == 0 && Game.viewOverride < 0)
								     {
									     // Start the wall outlines from this tile's edges
									     if(nStartTile1 == 0)
									     {
										     // The wall offset is scaled by the column scale in
										     // 12-bit fixed point, so a scale of 4096 applies the
										     // full offset.
										     int nAdjustOffSet = (nBackOffSet * Game.columnScale[column]) >> 12;
										     nLeftWallX = x1 - nAdjustOffSet;
										     bLeftOpen = 1;
										     nRightWallX = x1 + w1 + nAdjustOffSet;
										     bRightOpen = 1;
										     nStartTile1 = 1;
									     }
	                                     int nAdjustOffSet = (nBackOffSet * nScale3) >> 12;
									     int nRightWallClip = 0;
									     // Each wall strip runs from the previous tile's outline
									     // point to this one, so nLeftWallX and nRightWallX carry over
									     // between tiles until nStartTile1 is reset.
									     if(bLeftOpen != 0)
									     {
										     int nPrevLeftWallX = nLeftWallX;
										     nLeftWallX = x3 - nAdjustOffSet;
										     drawLeftWall(nPrevLeftWallX, nLeftWallX, x1 + 2, x3 + 2, b1, MinY, nClipStart, nColor2, nColor1);
										     nRightWallClip = Math.max(x1, x3);
									     }
									     if(bRightOpen != 0)
									     {
								     		 int nPrevRightWallX = nRightWallX;
								     		 nRightWallX = x3 + w3 + nAdjustOffSet;
								     		 drawRightWall(nPrevRightWallX, nRightWallX, x1 + w1 - 2, x3 + w3 - 2, b1, MinY, nRightWallClip, nClipEnd, nColor4, nColor3);
									     }
								     }
								     else
								     if(Game.flatWalls)
								     {
	                                     int nHalfWidth = (Game.columnX[column] + (Game.columnWidths[column] >> 1));
	                                 
	                                     Game.graphics.setColor(nColor1);
	                         			 Game.graphics.fillRect(nClipStart, MinY, nHalfWidth, b1 - MinY);
	                         			 Game.graphics.setColor(nColor3);
	                         			 Game.graphics.fillRect(nClipStart + nHalfWidth, MinY, nClipEnd - (nClipStart + nHalfWidth), b1 - MinY);

	                                 } else
									 {
										 Game.graphics.setColor(tile < Game.edgeTileSplit ? nColor1 : nColor3);
										 Game.graphics.fillRect(nClipStart, MinY, nClipEnd - nClipStart, b1 - MinY);
									 }
	                            }
								// Later columns are clipped above this wall top, so nearer walls
								// that were already drawn are not painted over.
								Game.clipBottom = MinY;
							}
						}
					}
					iCurTile++;
					// Bit 0x20 of the element breaks the wall outline after this tile.
					if((nTrackElement & 0x20) != 0)
						nStartTile1 = 0;
				}
	            else
	                iCurTile++;
			}
        }
        
        private static void drawLeftWall(int nFromX, int nToX, int nInnerX1, int nInnerX3, int nBottomY, int nTopY, int nClipLeft, int nEdgeColor, int nWallColor)
        {
		    int nTriY = nBottomY;
		    int nCornerX;
		    int nCornerY;
		    int nFarX;
		    if(nToX > nFromX)
		    {
		    	// Cut the slanted edge at the left clip
		    	if(nFromX < nClipLeft)
		    	{
		    		// The edge is interpolated to the clip line, and the row where the triangle
		    		// starts moves to match; this requires nFromX to differ from nToX, which holds
		    		// here because nToX > nFromX.
		    		nTriY = nTopY + (nBottomY - nTopY) * (nClipLeft - nToX) / (nFromX - nToX) + 1;
		    		nFromX = nClipLeft;
		    	}
		    	nCornerX = nFromX;
		    	nCornerY = nTopY;
		    	nFarX = nToX;
		    }
		    else
		    {
		    	if(nToX < nClipLeft)
		    		nToX = nClipLeft;
		    	nCornerX = nToX;
		    	nCornerY = nBottomY;
		    	nFarX = nFromX;
		    }
		    // The flat edge band reaches to the inner point lying furthest right of the two tiles,
		    // and it is drawn only when that point is past the far end of the slant.
		    int nInnerX = Math.max(nInnerX1, nInnerX3);
		    if(nInnerX > nClipLeft)
		    {
		    	if(nInnerX > nFarX)
		    	{
		    		Game.graphics.setColor(nEdgeColor);
		    		Game.graphics.fillRect(nCornerX, nTopY, nInnerX - nCornerX, nBottomY - nTopY);
		    	}
		    	Game.graphics.setColor(nWallColor);
		    	if(nFarX > nClipLeft)
		    		Game.fillTriangle(nFromX, nTriY, nToX, nTopY, nCornerX, nCornerY);
		    	if(nCornerX > nClipLeft)
		    		Game.graphics.fillRect(nClipLeft, nTopY, nCornerX - nClipLeft, nBottomY - nTopY);
		    }
        }
        
        private static void drawRightWall(int nFromX, int nToX, int nInnerX1, int nInnerX3, int nBottomY, int nTopY, int nClipLeft, int nClipRight, int nEdgeColor, int nWallColor)
        {
		    int nTriY = nBottomY;
		    int nCornerX;
		    int nFarX;
		    int nCornerY;
		    if(nToX < nFromX)
		    {
		    	// Cut the slanted edge at the right clip
		    	if(nFromX > nClipRight)
		    	{
		    		// This mirrors the left wall: the triangle's start row is found where the edge
		    		// crosses nClipRight.
		    		nTriY = nTopY + (nBottomY - nTopY) * (nClipRight - nToX) / (nFromX - nToX) + 1;
		    		nFromX = nClipRight;
		    	}
		    	nCornerX = nFromX;
		    	nFarX = nToX;
		    	nCornerY = nTopY;
		    }
		    else
		    {
		    	if(nToX > nClipRight)
		    		nToX = nClipRight;
		    	nCornerX = nToX;
		    	nFarX = nFromX;
		    	nCornerY = nBottomY;
		    }
		    // The right wall uses the inner point lying furthest left, and clamps it to nClipLeft
		    // so the band does not start to the left of the left wall.
		    int nInnerX = Math.min(nInnerX1, nInnerX3);
		    if(nInnerX < nClipRight)
		    {
		    	if(nInnerX < nFarX)
		    	{
		    		Game.graphics.setColor(nEdgeColor);
		    		if(nInnerX < nClipLeft)
		    			nInnerX = nClipLeft;
		    		Game.graphics.fillRect(nInnerX, nTopY, nCornerX - nInnerX, nBottomY - nTopY);
		    	}
		    	Game.graphics.setColor(nWallColor);
		    	if(nFarX < nClipRight)
		    		Game.fillTriangle(nFromX, nTriY, nToX, nTopY, nCornerX, nCornerY);
		    	if(nCornerX < nClipRight)
		    		Game.graphics.fillRect(nCornerX, nTopY, nClipRight - nCornerX, nBottomY - nTopY);
		    }
        }
        
        private static void drawColumn(int iCurColumn)
        {
		    boolean right;
		    int tile;
		    if(Game.player.position >= 0 && Game.player.position < Game.trackLength[Game.player.track] && Game.viewOverride < 0)
		    {
		    	// The clip is narrowed to the area above the lowest wall drawn so far, but only
		    	// while the player is on the track in the normal camera.
		    	Game.graphics.clipRect(0, 32, 240, Game.clipBottom - 32);
		    }
		    Game.clipBottom = Game.columnY[iCurColumn];
		    Game.columnClip[iCurColumn] = 240;
		    int nNodeLength = Game.nodeLength[Game.currentNode];
		    tile = Game.slotSegment[iCurColumn];
		    if(Game.slotSegment[iCurColumn] >= 0 && Game.slotSegment[iCurColumn] < Game.trackLength[Game.player.track])
		    {
			    right = true;
		    } else
		    {
		    	// Mirror the edge tile index during camera twists
		    	if(((Game.turnAngle > 256 && Game.turnAngle < 1280) || (Game.turnAngle < -768 && Game.turnAngle > -1792)) && Game.viewOverride < 0 || Game.mirrored && Game.viewOverride >= 0 && !Game.mirrorLocked)
		    	{
		    		if(Game.slotSegment[iCurColumn] >= Game.trackLength[Game.player.track])
		    		{
		    			tile = Game.trackLength[Game.player.track] + (nNodeLength - (tile - Game.trackLength[Game.player.track]));
		    		} else
		    		if(Game.slotSegment[iCurColumn] < 0)
		    		{
		    			tile = -nNodeLength - tile - 1;
		    		}
		    	}
		    	right = Game.flatWalls;
		    }
			Game.drawJunction(tile, true, right, false);
        }

    // ---- start-up and main menu ----
/**
 * Per-frame update of the startup, title, menu and option screens, driven by the current state.
 */

	/**
	 * Advances whichever startup, title, menu or option screen GameCanvas.state selects, by
	 * one frame. Most states spread their work over several calls using stateStep or loadStep and
	 * return early, so each call does at most one slow step and the rest happens on later frames.
	 */
	static void update() throws Exception {
		// The frame step is in 4096-per-second fixed point: elapsed milliseconds times 4096 over
		// 1000. For example 50 ms gives (50 << 12) / 1000 = 204, which is also the constant used
		// when fixedStepMode is on. Timers below compare against multiples of 4096, so 12288 is
		// three seconds of accumulated step.
		GameCanvas.frameStep = GameCanvas.fromPause ? 204 : (GameCanvas.frameDelta << 12) / 1000;
		// scaledStep keeps the 16-times value unchanged, while clampedStep is the same value
		// raised to at least 4096 on the next line. A 10 ms frame gives 40 << 4 = 640, which
		// clampedStep lifts to 4096.
		GameCanvas.clampedStep = GameCanvas.scaledStep = (GameCanvas.frameStep << 4);
		if (GameCanvas.clampedStep < 4096)
			GameCanvas.clampedStep = 4096;
		// This check runs before the state switch, so in states 86 and above it can redirect to
		// state 55 or 56 first. resumeState keeps the interrupted state in both cases.
		if (GameCanvas.state >= 86) {
			// Key 19 only opens the pause path (state 55) when fixed-step mode is off and key 18
			// is not pressed. Fixed-step mode or key 18 always takes the other branch, which stops
			// sound 0, blacks out the bottom 20 rows and switches to state 56.
			if (!GameCanvas.fromPause && GameCanvas.keyStates[18] >= 0) {
				if (GameCanvas.keyStates[19] < 0) {
					GameCanvas.resumeState = GameCanvas.state;
					GameCanvas.clearKeys();
					GameCanvas.pauseRequested = true;
					GameCanvas.setState(55);
				}
			} else {
				ResourceLoader.stopSound(0);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 300, 240, 20);
				GameCanvas.resumeState = GameCanvas.state;
				GameCanvas.setState(56);
				GameCanvas.clearKeys();
			}

		}

		switch (GameCanvas.state) {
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

			GameCanvas.fillRect(0, 0, 240, 320);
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

				GameCanvas.loadAsset(25, true);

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
				byte[] copyrightPart1 = ResourceLoader.getText(7 + GameCanvas.textOffset);
				byte[] copyrightPart2 = ResourceLoader.getText(8 + GameCanvas.textOffset);
				GameCanvas.copyrightText = new byte[copyrightPart1.length + copyrightPart2.length];
				System.arraycopy(copyrightPart1, 0, GameCanvas.copyrightText, 0, copyrightPart1.length);
				System.arraycopy(copyrightPart2, 0, GameCanvas.copyrightText, copyrightPart1.length, copyrightPart2.length);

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

					GameCanvas.fillRect(0, 0, 240, 320);
					GameCanvas.graphics.drawImage(GameCanvas.logoImage, (240 - GameCanvas.logoImage.getWidth()) >> 1, 40, Graphics.TOP | Graphics.LEFT);

					// The title text is placed 40 pixels below the logo, and the logo itself
					// starts at y=40.
					GameCanvas.drawText(GameCanvas.wrapText(GameCanvas.titleText, 1, 220), 1, 120, 40 + GameCanvas.logoImage.getHeight() + 40, Graphics.HCENTER | Graphics.TOP);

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

					GameCanvas.fillRect(0, 0, 240, 320);
					GameCanvas.drawText(GameCanvas.wrapText(GameCanvas.copyrightText, 1, 240), 1, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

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
			if (GameCanvas.fromPause) {
				GameCanvas.loadSubStep = 0;
				ResourceLoader.closeArchive();

				GameCanvas.resetGame();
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

				GameCanvas.fillRect(0, 0, 240, 320);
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
					if (GameCanvas.nextScreen != 15 && GameCanvas.nextScreen != 20)
						ResourceLoader.playSound(0, 0, 1);
					if (GameCanvas.nextScreen != 15)
						GameCanvas.soundStarted = true;

					GameCanvas.clearKeys();

					GameCanvas.finishLoading();
					GameCanvas.fullRedraw = true;
					GameCanvas.splashActive = false;
				}
			}

			break;

		case 14:
			if (GameCanvas.nextScreen == 51) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(0, 0, 240, 320);
				GameCanvas.reloadScene();
			}

			if (GameCanvas.stateStep == 1) {
				GameCanvas.resetGame();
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
				GameCanvas.placeMenuCursor(80, 165 + GameCanvas.menuCursor[0] * 20);

			}

			GameCanvas.setClip(0, 0, 240, 320);
			GameCanvas.graphics.setColor(0);

			GameCanvas.fillRect(0, 0, 240, 320);
			GameCanvas.sprites[0].colorIndex = 0;

			GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(115), 0, 120), 0, 120, 160 - 35, Graphics.HCENTER | Graphics.VCENTER);

			GameCanvas.drawBackground(GameCanvas.backgroundTiles, GameCanvas.backgroundFrame, true, 0);

			for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < 2; GameCanvas.loopIndex++) {
				GameCanvas.drawY = 165 + GameCanvas.loopIndex * 20;
				GameCanvas.drawText(111 + GameCanvas.loopIndex, 0, 110, GameCanvas.drawY, Graphics.VCENTER | Graphics.LEFT);

				if (GameCanvas.loopIndex == GameCanvas.menuCursor[0])
					GameCanvas.drawCursor(110, GameCanvas.drawY);
			}

			GameRenderer.drawSoftKey(117, false);

			GameCanvas.needsRedraw = false;

			GameCanvas.menuDirty[0] = false;
			// Selecting row 1 turns on alternateMode. The choice is applied and persisted before
			// moving to state 16.
			if (GameRenderer.updateSelection(0, 2, 1, 8, 2, 14, true)) {
				GameCanvas.soundOn = (GameCanvas.menuCursor[0] == 1);
				GameCanvas.applySoundSetting();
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
				GameCanvas.drawMenuBackground(true);

				// The prompt is shown for 256 ticks and hidden for the next 256, which makes it
				// blink.
				if ((GameCanvas.frameCount & 0x1ff) <= 0xff)
					GameCanvas.drawText(0, 0, 120, 295, Graphics.BOTTOM | Graphics.HCENTER);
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

				GameCanvas.placeMenuCursor(GameCanvas.drawX, GameCanvas.drawY + GameCanvas.menuCursor[0] * 19);

				GameCanvas.needsRedraw = false;
				GameCanvas.stateStep = 0;

				GameCanvas.setClip(0, 0, 240, 320);
				GameCanvas.drawMenuBackground(false);
			}

			GameCanvas.drawX = 18;
			GameCanvas.drawY = 145;

			GameCanvas.setClip(0, 0, 240, 320);

			if (GameCanvas.stateStep == 0) {
				// The full frame is only drawn, and step 1 only reached, on a frame whose step is
				// under 4096, which is one second.
				if (GameCanvas.frameStep < 4096) {

					GameCanvas.setClip(0, 0, 240, 320);
					GameCanvas.refreshCanvas(true, true);

					GameCanvas.stateStep++;
				}

				for (GameCanvas.sprites[0].colorIndex = 0, GameCanvas.loopIndex = 0; GameCanvas.loopIndex < menuItems.length; GameCanvas.loopIndex++) {
					GameCanvas.sprites[0].colorIndex = (menuItems[GameCanvas.loopIndex] == 6 || menuItems[GameCanvas.loopIndex] == 7) ?

									1 : 0;
					GameCanvas.drawText(menuItems[GameCanvas.loopIndex], 0, GameCanvas.drawX, GameCanvas.drawY + GameCanvas.loopIndex * 19, Graphics.VCENTER | Graphics.LEFT);

					// For item 2, the percentage is drawn after the label. Its x offset is
					// estimated at 7 pixels per byte of the label text.
					if (menuItems[GameCanvas.loopIndex] == 2 && GameCanvas.progressPercent != 0) {
						int strLeng = ResourceLoader.getText(2).length;
						GameCanvas.sprites[0].colorIndex = 1;
						try {
							GameCanvas.drawText(GameCanvas.concatText((GameCanvas.progressPercent + "% ").getBytes(), ResourceLoader.getText(199)), 0, GameCanvas.drawX + 7 * strLeng + 6 + 30, GameCanvas.drawY + GameCanvas.loopIndex * 19,
									Graphics.VCENTER | Graphics.LEFT);
						} catch (Exception e) {
						}

						GameCanvas.sprites[0].colorIndex = 0;
					}

					if (menuItems[GameCanvas.loopIndex] == 6) {
						// Badge positions come from Sprite.textWidth, so this has to stay right
						// after drawTextId for the same item.
						GameCanvas.firstBadgeX = GameCanvas.drawX + Sprite.lastWidth + 5;
						GameCanvas.firstBadgeY = GameCanvas.drawY + GameCanvas.loopIndex * 19;
					}

					if (menuItems[GameCanvas.loopIndex] == 7) {
						GameCanvas.secondBadgeX = GameCanvas.drawX + Sprite.lastWidth + 5;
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
				int cursorRow = GameCanvas.menuCursor[0];

				GameCanvas.sprites[0].colorIndex = (menuItems[cursorRow] == 6 || menuItems[cursorRow] == 7) ?

								1 : 0;

				GameCanvas.drawText(menuItems[cursorRow], 0, GameCanvas.drawX, GameCanvas.drawY + cursorRow * 19, Graphics.VCENTER | Graphics.LEFT);
				GameCanvas.sprites[0].colorIndex = 0;

				if (menuItems[cursorRow] == 2 && GameCanvas.progressPercent != 0) {
					int strLeng = ResourceLoader.getText(2).length;
					GameCanvas.sprites[0].colorIndex = 1;
					try {
						GameCanvas.drawText(GameCanvas.concatText((GameCanvas.progressPercent + "% ").getBytes(), ResourceLoader.getText(199)), 0, GameCanvas.drawX + 7 * strLeng + 6 + 30, GameCanvas.drawY + cursorRow * 19,
								Graphics.VCENTER | Graphics.LEFT);
					} catch (Exception e) {
					}

					GameCanvas.sprites[0].colorIndex = 0;
				}

				if (menuItems[cursorRow] == 6) {
					GameCanvas.firstBadgeX = GameCanvas.drawX + Sprite.lastWidth + 5;
					GameCanvas.firstBadgeY = GameCanvas.drawY + cursorRow * 19;
				}

				if (menuItems[cursorRow] == 7) {
					GameCanvas.secondBadgeX = GameCanvas.drawX + Sprite.lastWidth + 5;
					GameCanvas.secondBadgeY = GameCanvas.drawY + cursorRow * 19;
				}

				if (GameCanvas.firstBadgeVisible && !GameCanvas.firstBadgeCleared)
					GameCanvas.drawNewBadge(GameCanvas.firstBadgeX, GameCanvas.firstBadgeY);

				if (GameCanvas.secondBadgeVisible && !GameCanvas.secondBadgeCleared)
					GameCanvas.drawNewBadge(GameCanvas.secondBadgeX, GameCanvas.secondBadgeY);

				if (GameCanvas.selectBlinkTimer > 0) {
					GameCanvas.selectBlinkTimer++;

					// the chosen item blinks for a few frames before it is opened
					if (GameCanvas.selectBlinkTimer % 2 == 0)
						GameCanvas.sprites[0].colorIndex = 1;
					GameCanvas.drawText(menuItems[cursorRow], 0, GameCanvas.drawX, GameCanvas.drawY + cursorRow * 19, Graphics.VCENTER | Graphics.LEFT);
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
				GameCanvas.drawText(menuItems[GameCanvas.previousCursor], 0, GameCanvas.drawX, GameCanvas.drawY + GameCanvas.previousCursor * 19, Graphics.VCENTER | Graphics.LEFT);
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
			if (GameCanvas.unlockedEpisodes[1] == 0) {
				GameCanvas.selectedCategory = 0;
				GameCanvas.selectedItem = 0;

				GameCanvas.setState(47);
				return;
			}

			if (GameRenderer.handleMenuItem(2, 113)) {
				if (GameCanvas.menuCursor[2] == 1) {

					GameCanvas.selectedCategory = 0;
					GameCanvas.selectedItem = 0;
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

				GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(198), 0, 220), 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

				GameRenderer.drawSoftKey(119, true);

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

				GameCanvas.loadAsset(26, false);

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
					GameCanvas.keyRepeat = 0;
					GameCanvas.needsRedraw = true;
				} else if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(8)) {
					if (GameCanvas.menuCursor[GameCanvas.menuLevel] > 0)
						GameCanvas.menuCursor[GameCanvas.menuLevel]--;
					GameCanvas.keyRepeat = 0;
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

					GameCanvas.keyRepeat = 0;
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

					GameCanvas.keyRepeat = 0;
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

							GameCanvas.unloadAsset(26);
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

    // ---- menu screens and run start ----

    /**
     * Runs one frame of the menu-side screens, chosen by GameCanvas.state; any state not listed
     * here sets unhandledSubMenuState.
     */
    static void updateSubMenuState() throws Exception {
        switch (GameCanvas.state) {
            case 20: {
                GameCanvas.itemX = 18;
                GameCanvas.itemY = 157;
                if (GameCanvas.entering) {
                    if (GameCanvas.firstEntry || GameCanvas.pendingLoad) {
                        // Runs before the page is rebuilt, passing the row position of the current
                        // selection.
                        GameCanvas.placeMenuCursor(GameCanvas.itemX, GameCanvas.itemY + GameCanvas.menuCursor[1] * 20);
                        if (ResourceLoader.soundStates[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }
                        GameCanvas.itemCount = (byte)GameCanvas.optionItemIds.length;
                        GameCanvas.setClip(0, 0, 240, 320);
                        GameCanvas.drawMenuBackground(false);
                        // A failed title draw is only logged, so the rest of the options page is
                        // still built.
                        try {
                            GameCanvas.sprites[0].colorIndex = 1;
                            GameCanvas.drawText(8, 0, 2, 113, 20);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reset outside the try so the font palette returns to 0 even if the title
                        // draw throws.
                        GameCanvas.sprites[0].colorIndex = 0;
                        for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                            try {
                                GameCanvas.drawText(GameCanvas.optionItemIds[GameCanvas.loopIndex], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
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
                    GameCanvas.menuDirty[1] = true;
                }
                // After a rebuild or a toggle, the previously highlighted row is redrawn to clear
                // its highlight.
                if (GameCanvas.menuDirty[1]) {
                    try {
                        GameCanvas.clearMenuRow(GameCanvas.menuCursorY);
                        GameCanvas.drawText(GameCanvas.optionItemIds[GameCanvas.previousCursor], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.previousCursor * 20, 6);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GameCanvas.moveMenuCursor(18, 157 + GameCanvas.menuCursor[1] * 20);
                GameCanvas.drawMenuCursor(GameCanvas.menuCursorX, GameCanvas.menuCursorY, true, 0);
                try {
                    GameCanvas.drawText(GameCanvas.optionItemIds[GameCanvas.menuCursor[1]], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.menuCursor[1] * 20, 6);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Rows 0 to 2 show on/off icons for music, vibrate and hints; later rows show no
                // icon.
                for (GameCanvas.loopIndex = 0; GameCanvas.loopIndex < GameCanvas.itemCount; ++GameCanvas.loopIndex) {
                    GameCanvas.valueTextId = -1;
                    if (GameCanvas.loopIndex == 0) {
                        GameCanvas.valueTextId = GameCanvas.soundOn ? 47 : 48;
                    } else if (GameCanvas.loopIndex == 1) {
                        GameCanvas.valueTextId = GameCanvas.vibrationOn ? 47 : 48;
                    } else if (GameCanvas.loopIndex == 2) {
                        GameCanvas.valueTextId = GameCanvas.hintsOn ? 62 : 63;
                    }
                    if (GameCanvas.valueTextId != -1) {
                        GameCanvas.drawText(ResourceLoader.getText(GameCanvas.valueTextId), 0, GameCanvas.itemX + GameCanvas.itemOffsets[GameCanvas.loopIndex], GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
                    }
                }
                // The flag is reused: a toggle both saves the settings and forces the row redraw
                // on the next frame.
                GameCanvas.menuDirty[1] = GameRenderer.toggleOption(GameCanvas.menuCursor[1]);
                if (GameCanvas.menuDirty[1]) {
                    GameRenderer.persistState(true);
                }
                if (GameRenderer.updateSelection(1, GameCanvas.itemCount, 1, 8, 2, 14, true)) {
                    // Row 3 opens the reset confirmation in state 39 instead of saving.
                    if (GameCanvas.menuCursor[1] == 3) {
                        GameCanvas.setState(39);
                    } else {
                        GameRenderer.persistState(true);
                    }
                }
                if (GameCanvas.keyStates[19] < 0) {
                    System.out.println("options: back ");
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.returnToMenu();
                }
                break;
            }
            case 21: {
                if (GameCanvas.extrasMenuMode < 2) {
                    GameRenderer.drawMenuItems(GameCanvas.extrasItemsNoCredits);
                    if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.extrasItemsNoCredits.length, 1, 8, 2, 14, true)) {
                        int nSelect;
                        // Menu rows map to option codes with a gap: row 0 stays 0 and row 1
                        // becomes 3, so codes 1 and 2 are never sent from this list.
                        if ((nSelect = GameCanvas.menuCursor[GameCanvas.menuLevel]) > 0) {
                            nSelect += 2;
                        }
                        GameCanvas.selectMenuItem(nSelect);
                    }
                } else if (GameCanvas.extrasMenuMode == 100) {
                    GameRenderer.drawMenuItems(GameCanvas.extrasItemsWithHelp);
                    if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.extrasItemsWithHelp.length, 1, 8, 2, 14, true)) {
                        GameCanvas.selectMenuItem(GameCanvas.menuCursor[GameCanvas.menuLevel]);
                    }
                } else {
                    GameRenderer.drawMenuItems(GameCanvas.extrasItemsWithCredits);
                    if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.extrasItemsWithCredits.length, 1, 8, 2, 14, true)) {
                        int nSelect;
                        // Rows 0 and 1 keep their code and later rows shift up by one, so row 2
                        // sends 3 and code 2 is skipped.
                        if ((nSelect = GameCanvas.menuCursor[GameCanvas.menuLevel]) > 1) {
                            ++nSelect;
                        }
                        GameCanvas.selectMenuItem(nSelect);
                    }
                }
                if (GameCanvas.keyStates[19] < 0) {
                    ResourceLoader.playSound(0, 0, 1);
                    GameCanvas.returnToMenu();
                }
                break;
            }
            case 22: {
                if (GameCanvas.entering) {
                    if (GameCanvas.firstEntry) {
                        if (ResourceLoader.soundStates[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }
                    }
                    // Forces one full redraw of the page on entering.
                    GameCanvas.menuDirty[1] = true;
                    GameCanvas.entering = false;
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.pageLoaded = false;
                }
                if (GameCanvas.menuDirty[1]) {
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.drawMenuBackground(false);
                    GameCanvas.sprites[0].colorIndex = 1;
                    GameCanvas.drawText(9, 0, 2, 113, 20);
                    GameCanvas.sprites[0].colorIndex = 0;
                    GameCanvas.refreshCanvas(true, true);
                    GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(GameCanvas.helpPages[GameCanvas.menuCursor[1]]), 0, 210), 0, 120, 209, 3);
                    GameCanvas.menuDirty[1] = false;
                }
                // Left arrow is hidden on the first page and right arrow on the last.
                if (GameCanvas.menuCursor[1] != 0) {
                    GameCanvas.drawArrowButton(10, 202, true, 1);
                }
                if (GameCanvas.menuCursor[1] != GameCanvas.helpPages.length - 1) {
                    GameCanvas.drawArrowButton(230, 202, true, 0);
                }
                // Page turning changes selection[1], which the redraw reads as the page index.
                GameRenderer.updateSelection(1, GameCanvas.helpPages.length, 3, 10, 4, 12, false);
                if (GameCanvas.keyStates[19] < 0) {
                    // Marks the page as done before leaving.
                    GameCanvas.pageLoaded = true;
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.returnToMenu();
                }
                break;
            }
            case 23: {
                if (GameCanvas.entering) {
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.sprites[0].colorIndex = 1;
                    GameCanvas.drawText(10, 0, 120, 4, 17);
                    GameCanvas.sprites[0].colorIndex = 0;
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.sprites[0].colorIndex = 1;
                        GameCanvas.drawText(10, 0, 120, 4, 17);
                        GameCanvas.sprites[0].colorIndex = 0;
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.soundStates[0] == 0) {
                            ResourceLoader.stopSound(0);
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
                GameCanvas.setClip(0, 106, 240, 320);
                GameCanvas.fillRect(0, 106, 240, 305);
                int nScrollY = GameCanvas.scrollY;
                // stays 1 while no text section is visible any more
                int nNoneVisible = 1;
                // Text sections are resources 126 to 170, stacked one under another from scrollY
                // down.
                for (int i = 126; (GameCanvas.loopIndex = i) < 171; ++i) {
                    byte[] sectionText = GameCanvas.wrapText(ResourceLoader.getText(GameCanvas.loopIndex), 1, 240);
                    int lineCount = GameCanvas.measureLines(sectionText);
                    // A section is drawn only if its bottom edge is below y 106 and its top is
                    // above y 320, so only text inside the window between the header and the
                    // screen bottom is rendered.
                    if (nScrollY + (GameCanvas.sprites[1].metrics[1] + GameCanvas.sprites[1].metrics[2]) * lineCount > 106 && nScrollY < 320) {
                        nNoneVisible = 0;
                        // Section 127 is merged with the MIDlet-Version bytes read on first entry.
                        if (GameCanvas.loopIndex == 127) {
                            sectionText = GameCanvas.concatText(sectionText, GameCanvas.versionBytes);
                        }
                        GameCanvas.drawText(GameCanvas.wrapText(sectionText, 1, 240), 1, 120, nScrollY, 17);
                    }
                    nScrollY += (GameCanvas.sprites[1].metrics[1] + GameCanvas.sprites[1].metrics[2]) * lineCount;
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
                    GameCanvas.drawText(122, 1, 1, 320, 36);
                } else {
                    GameCanvas.drawText(119, 1, 238, 320, 40);
                }
                // When the sequence is running, the credits end on their own or on key 5, 11 or 18
                // and move on to state 25 rather than going back.
                if (GameCanvas.creditsSequence && (nNoneVisible != 0 || GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)) {
                    GameCanvas.creditsSequence = false;
                    GameCanvas.setState(25);
                    break;
                }
                // Opened from the menu, the credits leave on Back or when the text has scrolled
                // out, and the version bytes are dropped.
                if (!GameCanvas.creditsSequence && (nNoneVisible != 0 || GameCanvas.keyStates[19] < 0)) {
                    GameCanvas.versionBytes = null;
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.returnToMenu();
                }
                break;
            }
            case 24: {
                if (GameCanvas.entering) {
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.soundStates[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }
                    }
                }
                GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(220), 1, 240), 1, 120, 140, 17);
                GameRenderer.drawSoftKey(118, false);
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
                if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 && GameCanvas.keyStates[18] >= 0) {
                    break;
                }
                ++GameCanvas.subState;
                break;
            }
            case 25: {
                if (GameCanvas.entering) {
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, 240, 320);
                    GameCanvas.entering = false;
                    if (GameCanvas.firstEntry) {
                        GameCanvas.setClip(0, 0, 240, 320);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.fillRect(0, 0, 240, 320);
                        GameCanvas.scrollY = 319;
                        if (ResourceLoader.soundStates[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }
                    }
                }
                GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(219), 1, 240), 1, 120, 140, 17);
                GameRenderer.drawSoftKey(118, false);
                // Waits on the same keys; without save data play moves to state 6, otherwise the
                // canvas is reset and a transition is started.
                if (GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0 && GameCanvas.keyStates[18] >= 0) {
                    break;
                }
                if (!GameCanvas.hasSaveData) {
                    GameCanvas.setState(6);
                    break;
                }
                GameCanvas.resetGame();
                GameCanvas.setState(13, 17);
                GameCanvas.pendingFlag = true;
                break;
            }
            case 35: {
                // Reinitialises slot 0 when it is unloaded or not ready, with a sound cue.
                if (ResourceLoader.soundStates[0] == 0 || !ResourceLoader.isSoundPlaying(0)) {
                    ResourceLoader.stopSound(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                ResourceLoader.openArchive("/4");
                ResourceLoader.setParam(0, GameCanvas.gameMode);
                ResourceLoader.closeArchive();
                GameCanvas.wrapText(ResourceLoader.getText(GameCanvas.loopIndex), 0, 180);
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                // A fresh start clears resuming; state 45 does the opposite to resume play.
                GameCanvas.freshStart = true;
                GameCanvas.resuming = false;
                GameCanvas.setState(14, 51);
                break;
            }
            case 39: {
                if (GameRenderer.handleMenuItem(2, 114)) {
                    // Only "yes" at row 1 wipes progress and statistics, then saves both; either
                    // answer returns to the options page.
                    if (GameCanvas.menuCursor[2] == 1) {
                        GameCanvas.resetProgress();
                        GameCanvas.statRaces = 0;
                        GameCanvas.statWins = 0;
                        GameCanvas.statPodiums = 0;
                        GameCanvas.statCrashes = 0;
                        GameCanvas.playTimeSeconds = 0L;
                        GameCanvas.distanceDriven = 0;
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
                GameCanvas.levelIndex = 0;
                GameCanvas.setState(44);
                break;
            }
            case 44: {
                int i = 0;
                if (ResourceLoader.soundStates[0] == 0 || !ResourceLoader.isSoundPlaying(0)) {
                    ResourceLoader.stopSound(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                ResourceLoader.openArchive("/4");
                ResourceLoader.setParam(0, GameCanvas.gameMode);
                ResourceLoader.closeArchive();
                GameCanvas.wrapText(ResourceLoader.getText(GameCanvas.loopIndex), 0, 180);
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                GameCanvas.setState(14, 51);
                break;
            }
            case 45: {
                GameCanvas.resuming = true;
                if (ResourceLoader.soundStates[0] == 0 || !ResourceLoader.isSoundPlaying(0)) {
                    ResourceLoader.stopSound(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                GameRenderer.setProgress(true);
                GameCanvas.freshStart = false;
                GameCanvas.directStart = true;
                GameCanvas.loadStep = 0;
                GameCanvas.setState(14, 51);
                break;
            }
            case 47: {
                // Commits the category and item picked in state 50 as the current ones before
                // loading.
                GameCanvas.chapter = GameCanvas.selectedCategory;
                GameCanvas.stage = GameCanvas.selectedItem;
                GameCanvas.wave = 0;
                int i = 0;
                if (ResourceLoader.soundStates[0] == 0 || !ResourceLoader.isSoundPlaying(0)) {
                    ResourceLoader.stopSound(0);
                    ResourceLoader.playSound(4, 0, 1);
                }
                GameRenderer.setProgress(true);
                GameCanvas.loadStep = 0;
                GameCanvas.setState(14, 51);
                break;
            }
            case 50: {
                if (GameCanvas.subState == 0) {
                    GameCanvas.menuLayout = 11;
                }
                int nCategoryOffset = 0;
                if (GameCanvas.subState == 1) {
                    // In the item list each category owns a block of 7 sprite ids starting at 202;
                    // category 1 uses 209 onward.
                    nCategoryOffset = GameCanvas.menuCursor[GameCanvas.menuLevel - 1] * 7 + 1;
                }
                GameCanvas.itemX = 18;
                GameCanvas.itemY = 157;
                if (GameCanvas.entering) {
                    // subState 0 uses selection slot 2 and the item list uses slot 3, matching
                    // optionIndex after it is incremented.
                    GameCanvas.placeMenuCursor(GameCanvas.itemX, GameCanvas.itemY + GameCanvas.menuCursor[(GameCanvas.subState == 0) ? 2 : 3] * 20);
                    if (ResourceLoader.soundStates[0] == 0) {
                        ResourceLoader.stopSound(0);
                    }
                    if (GameCanvas.subState == 0) {
                        GameCanvas.itemCount = 2;
                    } else {
                        GameCanvas.itemCount = GameCanvas.unlockedEpisodes[GameCanvas.selectedCategory];
                        if (GameCanvas.selectedCategory == 0) {
                            // Category 0 lists one item fewer; the pick is shifted up by one
                            // further down, so its first item is never offered.
                            GameCanvas.itemCount = (byte)(GameCanvas.itemCount - 1);
                        }
                    }
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.drawMenuBackground(false);
                    GameCanvas.sprites[0].colorIndex = 1;
                    GameCanvas.drawText((GameCanvas.subState == 0) ? 216 : 217, 0, 18, 121, 6);
                    GameCanvas.sprites[0].colorIndex = 0;
                    for (int i = 0; (GameCanvas.loopIndex = i) < GameCanvas.itemCount; ++i) {
                        GameCanvas.drawText(((GameCanvas.subState == 0) ? 21 : (201 + nCategoryOffset)) + GameCanvas.loopIndex, 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.loopIndex * 20, 6);
                        GameCanvas.itemOffsets[GameCanvas.loopIndex] = Sprite.lastWidth;
                    }
                    GameCanvas.refreshCanvas(true, true);
                    GameCanvas.entering = false;
                    GameCanvas.menuDirty[GameCanvas.menuLevel] = true;
                }
                if (GameCanvas.menuDirty[GameCanvas.menuLevel]) {
                    GameCanvas.clearMenuRow(GameCanvas.menuCursorY);
                    GameCanvas.drawText(((GameCanvas.subState == 0) ? 21 : (201 + nCategoryOffset)) + GameCanvas.previousCursor, 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.previousCursor * 20, 6);
                }
                GameCanvas.moveMenuCursor(18, 157 + GameCanvas.menuCursor[GameCanvas.menuLevel] * 20);
                GameCanvas.drawMenuCursor(GameCanvas.menuCursorX, GameCanvas.menuCursorY, true, 0);
                if (GameCanvas.subState == 0) {
                    // Draws the current row again on top of the cursor so the label stays visible.
                    GameCanvas.drawText(21 + GameCanvas.menuCursor[GameCanvas.menuLevel], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.menuCursor[(GameCanvas.subState == 0) ? 2 : 3] * 20, 6);
                } else {
                    GameCanvas.drawText(201 + nCategoryOffset + GameCanvas.menuCursor[GameCanvas.menuLevel], 0, GameCanvas.itemX, GameCanvas.itemY + GameCanvas.menuCursor[(GameCanvas.subState == 0) ? 2 : 3] * 20, 6);
                }
                if (GameRenderer.updateSelection(GameCanvas.menuLevel, GameCanvas.itemCount, 1, 8, 2, 14, true)) {
                    if (GameCanvas.subState == 0) {
                        // Picking a category moves to the item list, which uses the next selection
                        // slot.
                        GameCanvas.selectedCategory = GameCanvas.menuCursor[GameCanvas.menuLevel];
                        ++GameCanvas.subState;
                        GameCanvas.entering = true;
                        ++GameCanvas.menuLevel;
                    } else {
                        GameCanvas.selectedItem = GameCanvas.menuCursor[GameCanvas.menuLevel];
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
                if (GameCanvas.keyStates[19] < 0) {
                    if (GameCanvas.subState == 0) {
                        ResourceLoader.playSound(0, 0, 1);
                        GameCanvas.returnToMenu();
                        GameCanvas.selectedCategory = 0;
                        GameCanvas.selectedItem = 0;
                    } else {
                        // Back from the item list clears its selection and returns to the category
                        // list instead of leaving the screen.
                        GameCanvas.entering = true;
                        GameCanvas.subState = 0;
                        GameCanvas.menuCursor[GameCanvas.menuLevel] = 0;
                        --GameCanvas.menuLevel;
                    }
                    break;
                }
                break;
            }
            default: {
                GameCanvas.unhandledSubMenuState = true;
                break;
            }
        }
    }

    // ---- garage, loading, pause, in-game menu ----
    /**
     * Runs one frame of states 46 and 51 (the level load), 48 garage, 49 statistics, 52, 53 and
     * 55 pause; any state not listed here sets invalidScreen.
     */
    static void updateLoadingState() throws Exception
    {
		long rawDistance;
        switch(GameCanvas.state)
        {
        case 49:
            if(GameCanvas.subState == 0)
            {
                ResourceLoader.openArchive("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int j = 0;
                // The shading strip is rebuilt only when it is missing or has the wrong size. An existing
                // 50-entry strip keeps its contents.
                if(GameCanvas.gradientRow == null || GameCanvas.gradientRow.length != 50)
                {
                    GameCanvas.gradientRow = new int[50];
                    for(j = 0; j < 50; j++)
                        GameCanvas.gradientRow[j] = 591412295;

                }
                ResourceLoader.closeArchive();
                ResourceLoader.openArchive("/6");
                GameCanvas.loadAsset(6, false);
                ResourceLoader.closeArchive();
                System.gc();
                GameCanvas.subState = 1;
                GameCanvas.needsRedraw = true;
            }
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.needsRedraw = false;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.setPaused(false);
                GameRenderer.drawBackdrop(GameCanvas.graphics, GameCanvas.menuImage);
                GameCanvas.sprites[6].drawFrame(GameCanvas.graphics, 0, 189, 237, 0);
                GameCanvas.drawText(13, 0, 2, 50, 20);
                GameCanvas.cursorY = 72;
                GameCanvas.drawText(191, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawString((new StringBuffer()).append("$").append(GameCanvas.formatInt(GameCanvas.money)).toString(), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawText(192, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                byte valueText[] = null;
                try
                {
                    rawDistance = GameCanvas.distanceDriven;
                    // rawDistance is scaled by 5/1024 into distance. The metric branch prints whole
                    // thousands and one tenth digit, so distance = 2500 gives "2.5". The imperial branch
                    // divides by 1600 and takes tenths of 160, so distance = 3200 gives "2.0".
                    int distance = (int)((rawDistance * 5L) / 1024L);
                    if(GameCanvas.metricUnits)
                        valueText = GameCanvas.concatText((new StringBuffer()).append(distance / 1000).append(".").append((distance % 1000) / 100).append(" ").toString().getBytes(), ResourceLoader.getText(76));
                    else
                        valueText = GameCanvas.concatText((new StringBuffer()).append(distance / 1600).append(".").append((distance % 1600) / 160).append(" ").toString().getBytes(), ResourceLoader.getText(75));
                }
                catch(Exception _ex) { }
                GameCanvas.drawText(valueText, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawText(193, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(GameCanvas.getRankName(GameCanvas.rankId), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                try
                {
                    if(GameCanvas.metricUnits)
                        valueText = GameCanvas.concatText((new StringBuffer()).append(GameCanvas.altitude).append(" ").toString().getBytes(), ResourceLoader.getText(71));
                    else
                        valueText = GameCanvas.concatText((new StringBuffer()).append((GameCanvas.altitude * 3937) / 1200).append(" ").toString().getBytes(), ResourceLoader.getText(79));
                }
                catch(Exception _ex) { }
                GameCanvas.drawText(195, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(valueText, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                try
                {
                    valueText = GameCanvas.concatText((new StringBuffer()).append(GameCanvas.shots).append(" ").toString().getBytes(), ResourceLoader.getText(74));
                }
                catch(Exception _ex) { }
                GameCanvas.drawText(196, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawText(valueText, 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.drawText(197, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 10;
                GameCanvas.drawString((new StringBuffer()).append("").append(GameCanvas.hits).toString(), 1, 35, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 16;
                GameCanvas.sprites[1].colorIndex = 0;
                GameCanvas.drawText(119, 1, 238, 318, 40);
            }
            // The cancel key frees the menu image and the asset loaded for this screen before
            // switching to screen 21, so the assets do not stay resident.
            if(GameCanvas.keyStates[19] < 0)
            {
                GameCanvas.menuImage = null;
                GameCanvas.unloadAsset(6);
                GameCanvas.menuLevel--;
                GameCanvas.timer = 20;
                GameCanvas.setState(21);
            } else
            if(GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10))
            {
                // Java's % keeps the sign of the dividend, so from subState 0 this yields -1
                // rather than wrapping to 3; only the branch below, which bumps 0 to 1, and the
                // key handling keep the value in range.
                GameCanvas.subState = (GameCanvas.subState - 1) % 4;
                GameCanvas.keyRepeat = 0;
                GameCanvas.needsRedraw = true;
            } else
            if(GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12))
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

        case 48:
            if(GameCanvas.subState == 0)
            {
                ResourceLoader.openArchive("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int i = 0;
                if(GameCanvas.gradientRow == null || GameCanvas.gradientRow.length != 50)
                {
                    GameCanvas.gradientRow = new int[50];
                    for(i = 0; i < 50; i++)
                        GameCanvas.gradientRow[i] = 591412295;

                }
                ResourceLoader.closeArchive();
                ResourceLoader.openArchive("/6");
                GameCanvas.loadAsset(3, false);
                GameCanvas.loadAsset(5, false);
                ResourceLoader.closeArchive();
                System.gc();
                GameCanvas.subState = 1;
                GameCanvas.needsRedraw = true;
            }
            if(GameCanvas.needsRedraw)
            {
                GameCanvas.needsRedraw = false;
                int page = GameCanvas.subState;
                GameCanvas.setClip(0, 0, 240, 320);
                GameCanvas.setPaused(false);
                GameRenderer.drawBackdrop(GameCanvas.graphics, GameCanvas.menuImage);
                // The bit for the current page is bit (page - 1) of unlockMask: page 1 reads bit 0
                // and page 2 reads bit 1. Locked pages show label 176 in place of every detail
                // line.
                boolean unlocked = (GameCanvas.unlockMask >> page - 1 & 1) == 1;
                switch(page)
                {
                case 1:
                    if((GameCanvas.unlockMask & 1) == 1)
                        GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 0, 176, 72, 0);
                    break;

                case 2:
                    if((GameCanvas.unlockMask >> 1 & 1) == 1)
                        GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, 0, 176, 72, 0);
                    break;
                }
                GameCanvas.drawText(3, 0, 2, 50, 20);
                GameCanvas.cursorY = 72;
                GameCanvas.drawText(172, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                // Label ids are laid out in pairs per row, one for each page: 177/178, 179/180 and
                // 181/182. The offset (page - 1) picks the id for the current page.
                GameCanvas.drawText(unlocked ? 177 + (page - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawText(173, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawText(unlocked ? 179 + (page - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawText(174, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.drawText(unlocked ? 181 + (page - 1) : 176, 1, 6, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 13;
                GameCanvas.graphics.setColor(-85727);
                GameCanvas.graphics.drawLine(0, GameCanvas.cursorY, 240, GameCanvas.cursorY);
                GameCanvas.cursorY += 4;
                GameCanvas.drawText(175, 1, 2, GameCanvas.cursorY, 20);
                GameCanvas.cursorY += 15;
                if(unlocked)
                {
                    // Each page owns four consecutive description strings, starting at 183 for
                    // page 1 and 187 for page 2. Each string is wrapped to 234 px and advances the
                    // cursor by 15 px per wrapped line.
                    byte descText[] = GameCanvas.wrapText(ResourceLoader.getText(183 + (page - 1) * 4), 1, 234);
                    int lineCount = GameCanvas.measureLines(descText);
                    GameCanvas.drawText(descText, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * lineCount;
                    descText = GameCanvas.wrapText(ResourceLoader.getText(184 + (page - 1) * 4), 1, 234);
                    lineCount = GameCanvas.measureLines(descText);
                    GameCanvas.drawText(descText, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * lineCount;
                    descText = GameCanvas.wrapText(ResourceLoader.getText(185 + (page - 1) * 4), 1, 234);
                    lineCount = GameCanvas.measureLines(descText);
                    GameCanvas.drawText(descText, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * lineCount;
                    descText = GameCanvas.wrapText(ResourceLoader.getText(186 + (page - 1) * 4), 1, 234);
                    lineCount = GameCanvas.measureLines(descText);
                    GameCanvas.drawText(descText, 1, 6, GameCanvas.cursorY, 20);
                    GameCanvas.cursorY += 15 * lineCount;
                } else
                {
                    GameCanvas.drawText(176, 1, 6, GameCanvas.cursorY, 20);
                }
                GameCanvas.drawString((new StringBuffer()).append(page).append(" / 2").toString(), 0, 229, 50, 24);
                GameCanvas.sprites[25].drawFrame(GameCanvas.graphics, 13, 239, 56, 0);
                GameCanvas.sprites[25].drawFrame(GameCanvas.graphics, 17, 178, 56, 0);
                GameCanvas.sprites[1].colorIndex = 0;
                GameCanvas.drawText(119, 1, 238, 318, 40);
            }
            if(GameCanvas.keyStates[19] < 0)
            {
                GameCanvas.menuImage = null;
                GameCanvas.unloadAsset(3);
                GameCanvas.unloadAsset(5);
                GameCanvas.menuLevel--;
                GameCanvas.timer = 20;
                GameCanvas.setState(21);
                return;
            }
            if(GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(10))
            {
                // Pages are numbered 1 and 2 only. Stepping back from 1 gives (1-1)%3 = 0, which
                // the check below turns into 2, so the page index wraps 1 -> 2 -> 1.
                GameCanvas.subState = (GameCanvas.subState - 1) % 3;
                GameCanvas.keyRepeat = 0;
                if(GameCanvas.subState == 0)
                    GameCanvas.subState = 2;
                GameCanvas.needsRedraw = true;
            } else
            if(GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(12))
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

        case 51:
        {
            // When resuming from pause every loading phase runs in a single frame.
            boolean resuming = GameCanvas.fromPause && GameCanvas.subState == 2;
            if(GameCanvas.fromPause && GameCanvas.subState != 2)
            {
                GameCanvas.subState = 0;
                GameCanvas.loadStep = 0;
                ResourceLoader.closeArchive();
                GameCanvas.resetGame();
                System.gc();
                GameCanvas.menuBackground = null;
                GameCanvas.menuImage = null;
                GameCanvas.menuOverlay = null;
                GameCanvas.gradientRow = null;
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
                    GameCanvas.gradientRow = null;
                    System.gc();
                    GameCanvas.loadStep = 0;
                    GameCanvas.loadProgress = 0;
                    GameCanvas.needsRedraw = false;
                }
                if(GameCanvas.subState != 2)
                    GameCanvas.drawLoadingBar(120, 288, GameCanvas.loadProgress + 2, 87);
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
                    if(GameCanvas.skipPress && GameCanvas.keyStates[5] >= 0 && GameCanvas.keyStates[11] >= 0)
                    {
                        System.out.println("SKIPPING PRESS 5 ");
                        GameCanvas.setState(GameCanvas.resumeState);
                        return;
                    }
                    System.out.println(" 1111111111111111111111111111111");
                    GameCanvas.loadProgress = 0;
                    GameCanvas.keyRepeat = 0;
                    GameCanvas.setState(GameCanvas.resumeState);
                    return;
                }
                break;
            }
            if(GameCanvas.loadStep == 0 || resuming)
                GameCanvas.drawLoadingBar(120, 288, 0, 87);
            if(GameCanvas.loadStep == 1 || resuming)
            {
                ResourceLoader.openArchive("/5");
                GameCanvas.menuImage = ResourceLoader.loadImage(4);
                int i = 0;
                if(GameCanvas.gradientRow == null || GameCanvas.gradientRow.length != 50)
                {
                    GameCanvas.gradientRow = new int[50];
                    for(i = 0; i < 50; i++)
                        GameCanvas.gradientRow[i] = 591412295;

                }
                ResourceLoader.closeArchive();
                System.gc();
                GameCanvas.drawLoadingBar(120, 288, 1, 87);
            }
            if(GameCanvas.loadStep == 2 || resuming)
            {
                ResourceLoader.openArchive("/4");
                int bank;
                // Only cursor 0 loads bank 3; any other cursor value loads bank 4. Bank 1 is
                // always loaded after the level bank.
                switch(GameCanvas.chapter)
                {
                case 0:
                    bank = 3;
                    break;

                default:
                    bank = 4;
                    break;
                }
                GameCanvas.levelBank = bank;
                ResourceLoader.loadBank(GameCanvas.levelBank, GameCanvas.assetStore);
                ResourceLoader.loadBank(1, GameCanvas.assetStore);
                ResourceLoader.closeArchive();
                GameCanvas.drawLoadingBar(120, 288, 2, 85);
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
                GameCanvas.gradientRow = null;
                System.gc();
                return;
            }
            // Phase 3 ends the step-by-step load. Setting subState to 1 moves later frames to the
            // completion wait above.
            if(GameCanvas.loadStep == 3)
            {
                GameRenderer.drawInfoScreen(false);
                GameCanvas.subState = 1;
                GameCanvas.loadStep = 0;
                return;
            }
            // One phase runs per frame, so the progress bar gets repainted between the slow loads.
            GameCanvas.loadStep++;
            return;
        }

        case 53:
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, 320);
            int level = 0;
            // This clears every menuSelect entry so each menu opens on row 0. loopIndex is shared
            // global state and is left equal to menuSelect.length.
            do
            {
                GameCanvas.loopIndex = level;
                if(GameCanvas.loopIndex >= GameCanvas.menuCursor.length)
                    break;
                GameCanvas.menuCursor[GameCanvas.loopIndex] = 0;
                level = GameCanvas.loopIndex + 1;
            } while(true);
            GameCanvas.clearScreen = true;
            if(GameCanvas.fromPause)
            {
                GameCanvas.setState(56);
                GameCanvas.refreshAudio();
            } else
            {
                GameCanvas.skipIntro = true;
                ResourceLoader.isSoundPlaying(0);
                GameCanvas.setState(GameCanvas.resumeState);
                GameCanvas.refreshAudio();
            }
            return;

        case 47:
        case 50:
        case 54:
        case 56:
        case 57:
        case 58:
        default:
            GameCanvas.invalidScreen = true;
            return;

        case 46:
            GameCanvas.chapter = 0;
            GameCanvas.stage = 0;
            GameCanvas.wave = 0;
            // The sound plays only when flag 0 is unset or hasFlag reports it cleared.
            if(ResourceLoader.soundStates[0] == 0 || !ResourceLoader.isSoundPlaying(0))
            {
                ResourceLoader.stopSound(0);
                ResourceLoader.playSound(4, 0, 1);
            }
            GameRenderer.drawInfoScreen(true);
            GameCanvas.redrawAll = true;
            GameCanvas.survivalMode = false;
            GameCanvas.introDone = true;
            GameCanvas.loadStep = 0;
            GameCanvas.setState(14, 51);
            break;

        case 55:
            if(GameCanvas.inGameMenu)
                GameRenderer.updateInfoScreen();
            // Key 18 continues into the in-game menu (56), and key 19 goes to screen 53. Key 18 is
            // checked first, so it wins if both keys are pressed.
            if(GameCanvas.keyStates[18] < 0)
            {
                ResourceLoader.stopSound(0);
                GameCanvas.setState(56);
            } else
            if(GameCanvas.keyStates[19] < 0)
            {
                GameCanvas.setState(53);
            }
            return;

        case 52:
            if(GameCanvas.subState == 1)
            {
                GameCanvas.resetGame();
                GameCanvas.setState(13, 17);
                return;
            }
            // The substate advances only while flag 0 is clear. Once subState reaches 1, the next
            // frame resets the game.
            if(!ResourceLoader.isSoundPlaying(0))
            {
                GameCanvas.subState++;
                return;
            }
            break;
        }
    }

    static void updateInGameMenuState() throws Exception
    {
        int i;
        switch(GameCanvas.state)
        {
        case 56:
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
                GameCanvas.cursorY = GameRenderer.drawListFrame(GameCanvas.inGameMenuItems.length, 24, 25);
                GameCanvas.cursorY += 10;
                int row = 0;
                do
                {
                    GameCanvas.loopIndex = row;
                    if(GameCanvas.loopIndex >= GameCanvas.inGameMenuItems.length)
                        break;
                    if(GameCanvas.loopIndex == GameCanvas.menuCursor[0])
                        GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
                    // valueTextId is forced to -1, so only the plain-label branch runs here.
                    GameCanvas.valueTextId = -1;
                    if(GameCanvas.valueTextId == -1)
                    {
                        GameCanvas.drawText(GameCanvas.inGameMenuItems[GameCanvas.loopIndex], 0, 120, GameCanvas.cursorY + 1 + 21 * GameCanvas.loopIndex, 3);
                    } else
                    {
                        GameCanvas.drawText(GameCanvas.concatText(ResourceLoader.getText(GameCanvas.inGameMenuItems[GameCanvas.loopIndex]), ResourceLoader.getText(GameCanvas.valueTextId)), 0, 120, GameCanvas.cursorY + 1 + 21 * GameCanvas.loopIndex, 3);
                    }
                    row = GameCanvas.loopIndex + 1;
                } while(true);
                GameCanvas.menuDirty[0] = false;
            }
            // Row 0 can always be selected again after a selection. For the other rows, selectable
            // starts from whether the row is non-zero.
            GameCanvas.selectable = GameCanvas.menuCursor[0] != 0;
            if(GameRenderer.updateSelection(0, GameCanvas.inGameMenuItems.length, 1, 8, 2, 14, true))
                switch(GameCanvas.menuCursor[0])
                {
                case 0:
                    GameCanvas.selectable = true;
                    i = 53;
                    GameCanvas.setState(i);
                    break;

                case 1:
                    GameCanvas.inGameMenu = true;
                    GameCanvas.setState(54);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    break;

                case 2:
                    i = 57;
                    GameCanvas.setState(i);
                    break;

                case 3:
                    i = 58;
                    GameCanvas.setState(i);
                    break;

                case 4:
                    i = 57;
                    GameCanvas.setState(i);
                    break;

                case 5:
                    i = 57;
                    GameCanvas.setState(i);
                    break;

                case 6: // city map: state 80, which no other code uses (updateGameplay)
                    GameCanvas.setState(80);
                    break;

                case 7:
                    GameCanvas.setState(61);
                    break;
                }
            if(GameCanvas.keyStates[19] < 0)
            {
            	System.out.println(" MENU CANCELLLLLLLLLLLLLL");
                GameCanvas.setState(53);
                ResourceLoader.playSound(5, 0, 1);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
            }
            return;

        case 57:
        {
	         if(GameCanvas.needsRedraw)
	         {
	             drawFrame();
	             paintFrame();
	             GameCanvas.menuCursor[1] = 0;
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
	             GameCanvas.drawText(20, 0, 120, GameCanvas.cursorY + 3, 3);
	             GameCanvas.cursorY += 21;
	             i = 0;
	             do
	             {
	                 GameCanvas.loopIndex = i;
	                 if(GameCanvas.loopIndex >= 2)
	                     break;
	                 if(GameCanvas.loopIndex == GameCanvas.menuCursor[1])
	                     GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
	                 int textId = 0;
	                 if(GameCanvas.loopIndex == 0)
	                     textId = 21;
	                 else
	                     textId = 22;
	                 GameCanvas.drawText(textId, 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
	                 i = GameCanvas.loopIndex + 1;
	             } while(true);
	             GameCanvas.menuDirty[1] = false;
	         }
	         if(GameCanvas.keyStates[19] < 0)
	         {
	             // The cancel sound is requested twice.
	             ResourceLoader.playSound(5, 0, 1);
	             ResourceLoader.playSound(5, 0, 1);
	             GameCanvas.setState(56);
	         } else
	         {
	             // On the confirm dialog reached from menu row 2, only the "no" row (0) is
	             // selectable until a choice is made.
	             GameCanvas.selectable = GameCanvas.menuCursor[0] != 2 || GameCanvas.menuCursor[1] == 0;
	             if(GameRenderer.updateSelection(1, 2, 1, 8, 2, 14, true))
	             {
	                 GameCanvas.selectable = true;
	                 if(GameCanvas.menuCursor[1] == 0)
	                     GameCanvas.setState(56);
	                 else
	                 if(GameCanvas.menuCursor[0] == 4)
	                 {
	                     GameRenderer.persistState(false);
	                     GameCanvas.resetGame();
	                     GameCanvas.clearScreen = true;
	                     System.out.println("MAIN MENU IN INGAME MENU ");
	                     GameCanvas.needsRedraw = true;
	                     GameCanvas.inGameMenu = true;
	                     GameCanvas.returnToMain = true;
	                     GameCanvas.setState(13, 17);
	                 } else
	                 if(GameCanvas.menuCursor[0] == 5)
	                 {
	                     GameRenderer.persistState(false);
	                     GameCanvas.setState(0);
	                 } else
	                 if(GameCanvas.menuCursor[0] == 2)
	                 {
	                     GameCanvas.menuCursor[0] = 0;
	                     GameCanvas.clearScreen = true;
	                     // The bonus is applied before the screen switch, so the next screen
	                     // already reads the updated score and kills.
	                     GameCanvas.penaltyPoints += 200;
	                     GameCanvas.retryCount++;
	                     GameCanvas.retried = true;
	                     GameCanvas.reloadStage(GameCanvas.stage);
	                     GameCanvas.menuCursor[0] = 0;
	                     int nextState = 74;
	                     // The next screen is 86 in hard mode. Otherwise it is 77 if the current
	                     // level has a flag set, else 74.
	                     nextState = GameCanvas.survivalMode ? 86 : GameCanvas.missionBriefingFlags[GameCanvas.currentLevel] != 0 ? 77 : 74;
	                     GameCanvas.setState(nextState);
	                     GameCanvas.postMenuReset = true;
	                 }
	             }
	         }
	         break;
        }

        case 58:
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
                int row = 0;
                do
                {
                    GameCanvas.loopIndex = row;
                    if(GameCanvas.loopIndex >= 3)
                        break;
                    if(GameCanvas.loopIndex == GameCanvas.menuCursor[1])
                        GameRenderer.drawRowHighlight(GameCanvas.cursorY - 10, GameCanvas.loopIndex, 0xf7bc43);
                    GameCanvas.valueTextId = -1;
                    // Rows 0 and 1 append an on/off string (18 or 19) and row 2 appends a unit
                    // string (76 or 77). These are merged into the row label through concatText.
                    if(GameCanvas.loopIndex == 0)
                        GameCanvas.valueTextId = !GameCanvas.soundOn ? 18 : 19;
                    else
                    if(GameCanvas.loopIndex == 1)
                        GameCanvas.valueTextId = !GameCanvas.vibrationOn ? 18 : 19;
                    else
                    if(GameCanvas.loopIndex == 2)
                        GameCanvas.valueTextId = !GameCanvas.metricUnits ? 77 : 76;
                    if(GameCanvas.valueTextId == -1)
                    {
                        GameCanvas.drawText(GameCanvas.inGameOptionItems[GameCanvas.loopIndex], 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
                    } else
                    {
                        GameCanvas.drawText(GameCanvas.concatText(ResourceLoader.getText(GameCanvas.inGameOptionItems[GameCanvas.loopIndex]), ResourceLoader.getText(GameCanvas.valueTextId)), 0, 120, GameCanvas.cursorY + 21 * GameCanvas.loopIndex, 3);
                    }
                    row = GameCanvas.loopIndex + 1;
                } while(true);
                GameCanvas.menuDirty[1] = false;
            }
            GameCanvas.selectable = GameCanvas.menuCursor[1] != 0;
            if(GameRenderer.updateSelection(1, GameCanvas.inGameOptionItems.length, 1, 8, 2, 14, true))
            {
                switch(GameCanvas.menuCursor[1])
                {
                case 0:
                    GameCanvas.soundOn = !GameCanvas.soundOn;
                    GameCanvas.applySoundSetting();
                    ResourceLoader.playSound(4, 0, 1);
                    GameCanvas.selectable = true;
                    break;

                case 1:
                    GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                    if(GameCanvas.vibrationOn)
                    {
                    	System.out.println("VIbration in INGAME MENUUU ");
                        // Vibration runs only when the setting is switched on, as feedback.
                        GameCanvas.vibrate(200);
                    }
                    break;

                case 2:
                    GameCanvas.unitsSetting = (GameCanvas.metricUnits = !GameCanvas.metricUnits) ? 1 : 0;
                    break;
                }
                // Any toggle marks the list dirty and saves settings right away, so changes
                // survive without a separate save step.
                GameCanvas.menuDirty[1] = true;
                GameRenderer.persistState(true);
            }
            if(GameCanvas.keyStates[19] < 0)
            {
            	System.out.println("MENU CANCELLLLLLLL111 ");
                GameCanvas.setState(56);
            }
            return;

        case 47:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 59:
        case 60:
        default:
            GameCanvas.invalidScreen = true;
            return;
        }
    }

    // ---- wipe, loader, rewards, in-game help, drive intro ----
    /**
     * Per-frame step for screens 64, 65, 66, 61 and 81, chosen by GameCanvas.state; phase holds
     * the progress within a screen and each call advances it at most a little, so loading and
     * drawing spread over several frames.
     */
    static void updateRewardState() throws Exception {
        switch (GameCanvas.state) {
        case 64:
            drawFrame();
            paintFrame();
            // Both this step and the wipeAccel step below are scaled down by 12 bits; with wipeSpeed
            // 8192 the wipe moves 2 pixels here.
            GameCanvas.phase += GameCanvas.wipeSpeed >> 12;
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
            // Together with the wipeSpeed step, one frame advances phase twice; the threshold
            // test below sees the sum.
            GameCanvas.phase += (GameCanvas.wipeAccel * 25) >> 12;
            // At 480 the screen is fully black, so the next stage (65) starts from a covered
            // screen.
            if (GameCanvas.phase >= 480) {
                GameCanvas.setState(65);
            }
            break;

        case 65:
            System.gc();
            // A phase of 0 with backImage already loaded means the loading screen has nothing left
            // to do, so control passes straight to nextScreen.
            if (GameCanvas.phase == 0 && GameCanvas.menuImage != null) {
                GameCanvas.setState(GameCanvas.nextScreen);
                break;
            }
            // A reset drops every loaded resource and restarts the loading sequence from phase 0,
            // which also clears the screen below.
            if (GameCanvas.resetRequested) {
                ResourceLoader.closeArchive();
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
                if (GameCanvas.nextScreen == 71 || GameCanvas.survivalMode) {
                    ResourceLoader.openArchive("/5");
                    GameCanvas.menuImage = ResourceLoader.loadImage(4);
                    // pixelBuffer is rebuilt only when missing or of a different length, so
                    // repeated visits reuse the same 50-entry array.
                    if (GameCanvas.gradientRow == null || GameCanvas.gradientRow.length != 50) {
                        GameCanvas.gradientRow = new int[50];
                        for (int px = 0; px < 50; px++) {
                            GameCanvas.gradientRow[px] = 591412295;
                        }
                    }
                    ResourceLoader.closeArchive();
                }
                GameCanvas.phase++;
            } else if (GameCanvas.phase == 2) {
                // Without skipLoad, phase 2 opens the current menu item's screen from "/6" and
                // phase 3 releases it; with skipLoad, no screen is opened and control moves on
                // right away.
                if (!GameCanvas.survivalMode) {
                    ResourceLoader.openArchive("/6");
                    if (GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3
                            && !GameCanvas.survivalMode) {
                        GameCanvas.stage = 0;
                    }
                    GameCanvas.loadAsset(GameCanvas.stagePictures[GameCanvas.stage], false);
                    GameCanvas.phase++;
                } else {
                    GameCanvas.setState(GameCanvas.nextScreen);
                }
            } else if (GameCanvas.phase == 3) {
                ResourceLoader.closeArchive();
                GameCanvas.setState(GameCanvas.nextScreen);
            }
            // The progress indicator is drawn with phase out of 4 steps, so it fills as the loader
            // moves through phases 0 to 3.
            GameCanvas.drawLoadingBar(120, 288, GameCanvas.phase, 4);
            break;

        // Item reveal screen: shows the current itemIndex entry of the slot's list (or the menu's
        // alternate list), then grants it and moves to the next index.
        case 66:
            int category = 0;
            int itemCount = 0;
            int rewardCount = 0;
            int itemType = 0;
            // With retryFlag set, the list one past itemCount is used; slot 0 means no list, since
            // rewardCounts is read at slot - 1.
            int slot = GameCanvas.chapterEnding ? GameCanvas.levelIndex + 1 : GameCanvas.levelIndex;
            if (slot > 0) {
                itemCount = GameCanvas.rewardCounts[slot - 1];
            }
            if (GameCanvas.stage > 0) {
                rewardCount = GameCanvas.rewardCountsAlt[GameCanvas.stage - 1];
            }
            // The slot's list takes priority; the menu's alternate list is used only when the slot
            // list is empty. Past the end of either list, category stays 0.
            if (itemCount > 0) {
                if (GameCanvas.itemIndex < itemCount) {
                    category = GameCanvas.itemCategories[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]];
                    itemType = GameCanvas.itemTypes[GameCanvas.itemIds[slot - 1][GameCanvas.itemIndex]];
                }
            } else if (rewardCount > 0 && GameCanvas.itemIndex < rewardCount) {
                category = GameCanvas.itemCategories[GameCanvas.itemIdsAlt[GameCanvas.stage - 1][GameCanvas.itemIndex]];
                itemType = GameCanvas.itemTypes[GameCanvas.itemIdsAlt[GameCanvas.stage - 1][GameCanvas.itemIndex]];
            }
            // At stage 100, category is forced to 0 until unlocked is set, so no item is shown and
            // the code goes straight to the finishing logic below.
            if (GameCanvas.gameStage == 100 && !GameCanvas.unlocked) {
                category = 0;
            }
            // Category 2 gets a taller panel: 180 against 160. The same value sets the shaded
            // strip's width and the pixelBuffer length.
            int panelHeight = category == 2 ? 180 : 160;
            if (GameCanvas.phase == 0) {
                GameCanvas.drawFlag = false;
                GameCanvas.drawLoadingBar(120, 286, 5, 5);
                // The shading buffer is refilled only when its length does not match the panel
                // height, which can change between two items of a run.
                if (GameCanvas.gradientRow == null || GameCanvas.gradientRow.length != panelHeight * 1) {
                    GameCanvas.gradientRow = new int[panelHeight * 1];
                    for (int px = 0; px < panelHeight * 1; px++) {
                        GameCanvas.gradientRow[px] = 591412295;
                    }
                }
            }
            if (category != 0) {
                if (GameCanvas.phase == 0 || GameCanvas.dirtyFlag) {
                    drawFrame();
                    paintFrame();
                }
                // Panel height is scaled by 320/220. For panelHeight 160 the black area is 150*320/220 =
                // 218 pixels high, starting at y 43.
                GameCanvas.graphics.setClip(0, 43, 240, (panelHeight - 10) * 320 / 220);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 43, 240, (panelHeight - 10) * 320 / 220);
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                GameCanvas.graphics.setColor(-85727);
                GameCanvas.graphics.drawLine(0, 42, 240, 42);
                // With panelHeight 160 this gives (180*320/220) - 1 = 260, and the bottom border line
                // sits at y 261.
                int y = (30 + panelHeight - 10) * 320 / 220 - 1;
                GameCanvas.graphics.drawLine(0, y + 1, 240, y + 1);
                // shaded band under the panel, darker rows drawn more often
                for (GameCanvas.offsetX = 0; GameCanvas.offsetX < 240 / panelHeight + 1; GameCanvas.offsetX++) {
                    for (GameCanvas.textY = 0; GameCanvas.textY < 4; GameCanvas.textY++) {
                        for (int l = 4; l > GameCanvas.textY; l--) {
                            GameCanvas.graphics.drawRGB(GameCanvas.gradientRow, 0, panelHeight, GameCanvas.offsetX * panelHeight,
                                    y + 2 + GameCanvas.textY, Math.min(panelHeight, 240 - GameCanvas.offsetX * panelHeight), 1, true);
                        }
                    }
                }
                GameCanvas.drawGradient(GameCanvas.graphics, 0, 48, 240, 21, 16750689, 16772961, true);
                GameCanvas.drawText(category + 186 - 1, 0, 7, 51, 20);
                GameRenderer.drawSoftKey(23, false);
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
                    if (GameCanvas.chapterEnding) {
                        GameCanvas.resultTimer = 0;
                        GameCanvas.lastX = -1;
                        GameCanvas.lastY = -1;
                        GameCanvas.lastSlot = 0;
                        GameCanvas.wave = 0;
                        GameCanvas.holdTime = 0L;
                        GameCanvas.holdCount = 0;
                        GameCanvas.lastChoice[GameCanvas.stage] = -1;
                        GameCanvas.phase++;
                        GameCanvas.menuImage = null;
                        GameCanvas.gradientRow = null;
                        GameCanvas.sprites[GameCanvas.stagePictures[GameCanvas.stage]] = null;
                        GameCanvas.stage++;
                        if (GameCanvas.trialVersion) {
                            GameCanvas.stage = 0;
                            GameCanvas.wave = 0;
                            GameCanvas.finishRun();
                            GameCanvas.setState(13, 17);
                            break;
                        }
                        // An itemLevels entry below 255 sends the flow back through the wipe (64)
                        // to screen 68 for the same menu, since menuIndex is decremented again.
                        if (GameCanvas.itemLevels[GameCanvas.stage - 1] < 255) {
                            GameCanvas.chapterEnding = true;
                            GameCanvas.stage--;
                            GameCanvas.nextScreen = 68;
                            GameCanvas.setState(64);
                            break;
                        }
                        GameCanvas.finishRun();
                        // After the last tier, progress wraps around to stage 100 with every
                        // counter back at zero.
                        if (GameCanvas.chapter < 3) {
                            GameCanvas.chapter++;
                            GameCanvas.setState(44);
                        } else {
                            GameCanvas.gameStage = 100;
                            GameCanvas.wave = 0;
                            GameCanvas.levelIndex = 0;
                            GameCanvas.chapter = 0;
                            GameCanvas.stage = 0;
                            GameCanvas.finishRun();
                            GameCanvas.setState(13, 6);
                        }
                        GameCanvas.stage = 0;
                        GameCanvas.levelIndex = 0;
                        GameCanvas.wave = 0;
                        break;
                    }
                    // A nonzero level on the current sub-slot goes to screen 77; otherwise the
                    // target depends on whether this is the first sub-slot and whether the menu is
                    // still locked.
                    if (GameCanvas.slotLevels[GameCanvas.slotIds[GameCanvas.stage][GameCanvas.wave]] != 0) {
                        GameCanvas.setState(77);
                    } else if (GameCanvas.wave == 0 && GameCanvas.unlockLevels[GameCanvas.stage] < 255
                            && !GameCanvas.trialVersion) {
                        GameCanvas.setState(67);
                    } else if (GameCanvas.wave == 0) {
                        GameCanvas.nextScreen = 62;
                        GameCanvas.setState(65);
                    } else {
                        GameCanvas.setState(74);
                    }
                    break;
                } else if (GameCanvas.unlockLevels[GameCanvas.stage] < 255 && !GameCanvas.trialVersion) {
                    GameCanvas.setState(67);
                    break;
                } else if (GameCanvas.wave == 0) {
                    GameCanvas.nextScreen = 62;
                    GameCanvas.setState(65);
                    break;
                } else {
                    GameCanvas.setState(62);
                    break;
                }
            case 1:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.openArchive("/6");
                    GameCanvas.loadAsset(26, false);
                    ResourceLoader.closeArchive();
                    GameCanvas.phase++;
                }
                // Category 1 shows the item's icon and its description. The buttons' visible flags
                // are switched on only while the icon is drawn.
                GameCanvas.drawGadgetPicture(itemType);
                GameCanvas.sprites[0].colorIndex = 1;
                GameCanvas.drawText(218 + itemType, 0, 120, 95, 17);
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.sprites[1].colorIndex = 0;
                byte[] previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 232);
                int lineCount = GameCanvas.measureLines(previewText);
                // A description of up to two lines, wrapped at width 232, is indented by 4. A
                // longer one is rewrapped at the full 240 width and drawn from x 0.
                if (lineCount <= 2) {
                    GameCanvas.drawText(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 240);
                GameCanvas.drawText(previewText, 1, 0, 232, 20);
                break;

            case 2:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.openArchive("/6");
                    GameCanvas.loadAsset(26, false);
                    ResourceLoader.closeArchive();
                    GameCanvas.phase = 2;
                } else if (GameCanvas.phase >= 5) {
                    GameCanvas.dirtyFlag = true;
                    GameCanvas.tryPurchase(itemType, GameCanvas.phase++ - 5, slot);
                } else if ((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1
                        && GameCanvas.wave >= 3)
                        || GameCanvas.chapter > 0)
                        && !GameCanvas.survivalMode
                        && GameCanvas.money >= 500
                        && (GameCanvas.isKeyPressed(3) || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(2)
                                || GameCanvas.isKeyPressed(4) || GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(14)
                                || GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(12))
                        && GameCanvas.money > 0
                        && GameCanvas.prices[GameCanvas.rewardItemId(slot)] > 0) {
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
                    ResourceLoader.openArchive("/6");
                    GameCanvas.loadAsset(3 + GameCanvas.kind, false);
                    ResourceLoader.closeArchive();
                    GameCanvas.phase++;
                }
                // kind picks both the screen opened at 3 + kind and the sprite drawn here, so the
                // two stay in step.
                GameCanvas.sprites[3 + GameCanvas.kind].drawFrame(GameCanvas.graphics, 1, 1, 163, 0);
                GameCanvas.sprites[0].colorIndex = 1;
                GameCanvas.drawText(214 + itemType, 0, 80, 140, 20);
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.sprites[1].colorIndex = 0;
                previewText = GameCanvas.wrapText(ResourceLoader.getText(217), 1, 159);
                GameCanvas.drawText(previewText, 1, 81, 158, 20);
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
                    ResourceLoader.openArchive("/6");
                    GameCanvas.loadAsset(18, false);
                    ResourceLoader.closeArchive();
                    GameCanvas.phase++;
                }
                GameCanvas.sprites[0].colorIndex = 1;
                previewText = GameCanvas.wrapText(ResourceLoader.getText(205 + GameCanvas.kind), 0, 240);
                GameCanvas.drawText(previewText, 0, 120, 80, 17);
                int h = GameCanvas.measureLines(previewText);
                // Each line after the first pushes the following text and sprite down by one line
                // height, taken from the frame sizes of buttons[0].
                h = (h - 1) * (GameCanvas.sprites[0].metrics[2] + GameCanvas.sprites[0].metrics[1]);
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.sprites[1].colorIndex = 0;
                GameCanvas.drawText(
                        GameCanvas
                                .wrapText(ResourceLoader.getText(209 + GameCanvas.kind), 1, 232),
                        1, 4, 99 + h, 20);
                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 0, 120, 203 + h, 0);
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 232);
                lineCount = GameCanvas.measureLines(previewText);
                if (lineCount <= 2) {
                    GameCanvas.drawText(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 240);
                GameCanvas.drawText(previewText, 1, 0, 232, 20);
                break;

            case 5:
                break;

            case 6:
                GameCanvas.sprites[0].colorIndex = 1;
                GameCanvas.drawText(222 + itemType - 1, 0, 120, 105, 17);
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.sprites[1].colorIndex = 0;
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 232);
                GameCanvas.drawText(previewText, 1, 4, 129, 20);
                break;

            case 7:
                if (GameCanvas.phase == 0) {
                    ResourceLoader.openArchive("/6");
                    GameCanvas.loadAsset(21, false);
                    ResourceLoader.closeArchive();
                    GameCanvas.phase++;
                }
                GameCanvas.sprites[0].colorIndex = 1;
                GameCanvas.drawText(234, 0, 120, 80, 17);
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.sprites[1].colorIndex = 0;
                previewText = GameCanvas.wrapText(ResourceLoader.getText(235), 1, 232);
                GameCanvas.drawText(previewText, 1, 4, 104, 20);
                GameCanvas.sprites[21].drawFrame(GameCanvas.graphics, 68, 120, 203, 0);
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 232);
                lineCount = GameCanvas.measureLines(previewText);
                if (lineCount <= 2) {
                    GameCanvas.drawText(previewText, 1, 4, 232, 20);
                    break;
                }
                previewText = GameCanvas.wrapText(ResourceLoader.getText(204), 1, 240);
                GameCanvas.drawText(previewText, 1, 0, 232, 20);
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
                    GameCanvas.animator.drawFrame(GameCanvas.graphics, k, GameCanvas.spinFrame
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
            if (GameCanvas.keyPressed
                    && (GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)) {
                switch (category) {
                case 1:
                    GameCanvas.ownedGadgets |= 1 << itemType;
                    GameCanvas.setMessage(26);
                    break;

                case 2:
                    if (GameCanvas.phase == 2) {
                        if ((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1
                                && GameCanvas.wave >= 3)
                                || GameCanvas.chapter > 0)
                                && !GameCanvas.survivalMode
                                && GameCanvas.money >= GameCanvas.prices[GameCanvas.rewardItemId(slot)]) {
                            GameCanvas.money -= GameCanvas.prices[GameCanvas.rewardItemId(slot)];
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
                    GameCanvas.ownedCars |= 1 << itemType;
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
            GameCanvas.unhandledRewardState = true;
            break;

        case 61:
            if (GameCanvas.screenChanged) {
                // On the first frame after a screen change, the counter can be cleared and a
                // redraw is forced.
                if (GameCanvas.clearCounters) {
                    GameCanvas.menuCursor[1] = 0;
                }
                GameCanvas.menuDirty[1] = true;
                GameCanvas.screenChanged = false;
            }
            if (GameCanvas.menuDirty[1]) {
                byte bd[] = ResourceLoader.getText(26);
                bd = GameCanvas.wrapText(bd, 0, 235);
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
                        GameCanvas.menuCursor[1] < 1 ? 23 : -1);
                // Text starts half a block below the frame top, at 21 pixels per line, so the
                // block stays centred on the list frame.
                GameCanvas.textY += (21 * GameCanvas.lineCount) / 2;
                GameCanvas.drawText(bd, 0, 120, GameCanvas.textY, 3);
                GameCanvas.menuDirty[1] = false;
            }
            // loadCounters[1] rises at most to 1 while any of objectives 5, 11 or 18 is negative.
            if ((GameCanvas.keyStates[5] < 0 || GameCanvas.keyStates[11] < 0 || GameCanvas.keyStates[18] < 0)
                    && GameCanvas.menuCursor[1] < 1) {
                GameCanvas.menuCursor[1]++;
                GameCanvas.menuDirty[1] = true;
            }
            // A negative objective 19 first counts loadCounters[1] back down to 0, redrawing each
            // time; only at 0 does it play the sound and reset the game.
            if (GameCanvas.keyStates[19] < 0) {
                if (GameCanvas.menuCursor[1] > 0) {
                    GameCanvas.menuDirty[1] = true;
                    GameCanvas.menuCursor[1]--;
                } else {
                    ResourceLoader.playSound(5, 0, 1);
                    ResourceLoader.playSound(5, 0, 1);
                    GameCanvas.setState(56);
                }
                break;
            }
            break;

        case 81:
            // At stage 3 this screen is skipped and play resumes on screen 86.
            if (GameCanvas.stage == 3) {
                GameCanvas.setState(86);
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
                GameCanvas.menuDirty[0] = true;
                GameCanvas.phase = 1;
            }
            GameCanvas.cursor.emit(GameCanvas.player.posX - 48, GameCanvas.player.posY - 10,
                    GameCanvas.player.posZ - 400, 5, true);
            GameCanvas.cursor.emit(GameCanvas.player.posX + 5, GameCanvas.player.posY - 35,
                    GameCanvas.player.posZ - 1500, 7, true);
            GameCanvas.player.update();
            GameCanvas.flag = 0;
            GameCanvas.updateDriving(GameCanvas.state);
            break;
        }
    }


    // ---- stage flow, tip panels, frame ----

    /**
     * Runs the stage load, scene, results, failure and wave-start states. Any state not listed
     * here sets unhandledState so that another handler can take it.
     */
    static void updateStageState() throws Exception {
        switch (GameCanvas.state) {
            case 62 :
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

            case 67 :
                if (GameCanvas.playScene(GameCanvas.stageIntroScenes[GameCanvas.stage], false))
                    if (GameCanvas.wave == 0)
                    {
                        GameCanvas.nextScreen = 62;
                        GameCanvas.setState(65);
                    } else
                    {
                        GameCanvas.setState(62);
                    }
                break;

            case 68 :
                // The tutorial waves, and a chapter ending, play the current stage's outro;
                // otherwise the previous stage's outro plays, because stage has already been
                // advanced by the time this state is reached.
                if (GameCanvas.playScene(GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode ? GameCanvas.stageOutroScenes[GameCanvas.stage] : ((GameCanvas.chapterEnding) ? GameCanvas.stageOutroScenes[GameCanvas.stage] : GameCanvas.stageOutroScenes[GameCanvas.stage - 1]), false))
                {
                    if (GameCanvas.stage == 1 && GameCanvas.chapter == 1)
                    {
                        GameCanvas.nextScreen = 66;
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
                            GameCanvas.gameStage = 100;
                            GameCanvas.wave = 0;
                            GameCanvas.levelIndex = 0;
                            GameCanvas.chapter = 0;
                            GameCanvas.stage = 0;
                            GameCanvas.setState(13, 24);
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

            case 71 :
            {
                if(GameCanvas.lowMemory){
                    ResourceLoader.freeCache();
                    System.gc();
                }

                // Scoring runs once, on the first frame of the results state; the stateTimer
                // increment keeps it from being added again on later frames.
                if(GameCanvas.stateTimer == 0){

                    ResourceLoader.playSound(0, 0, 1);
                    System.out.println(" Winning sounddddddddddddddd1");

                    GameCanvas.playMusic(2);
                    GameCanvas.resetTimer();
                    // Outside survival mode, the full bonus tally applies from chapter 0, stage 1
                    // wave 3 onward; the tutorial and survival only add the raw stage score.
                    if(((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) &&
                        !GameCanvas.survivalMode){
                         GameCanvas.score += ((long) ((((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.timeBonus + GameCanvas.healthBonus+ GameCanvas.comboBonus + GameCanvas.extraBonus) - GameCanvas.damagePenalty) - GameCanvas.penaltyPoints)));
                        GameCanvas.statScore = GameCanvas.score + GameCanvas.statScore;
                        GameCanvas.money = ((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.healthBonus) - GameCanvas.penaltyPoints) + GameCanvas.money;
                        // Credits can go negative because of penalties, so they are clamped at 0;
                        // score is not clamped.
                        if(GameCanvas.money < 0)
                            GameCanvas.money = 0;
                    } else {
                        GameCanvas.score += GameCanvas.stageScore;
                    }
                    GameCanvas.stateTimer++;
                }

                GameCanvas.summaryTimer = (GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode) ||
                        (((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) && !GameCanvas.survivalMode)
                        ? (GameCanvas.summaryTimer + GameCanvas.frameDelta) : (GameCanvas.summaryTimer + (GameCanvas.frameDelta * 6));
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
                                    GameCanvas.nextScreen = 68;
                                    GameCanvas.setState(64);
                                } else
                                    GameCanvas.setState(66);
                            } else if(GameCanvas.trialVersion) {
                                GameCanvas.stage = 0;
                                GameCanvas.wave = 0;
                                GameCanvas.finishRun();
                                GameCanvas.setState(13, 17);
                            } else if(GameCanvas.stageOutroScenes[GameCanvas.stage - 1] < 255){
                                GameCanvas.chapterEnding = true;
                                // stage is decremented back to the last valid stage so that state
                                // 68 can index its outro with chapterEnding set.
                                GameCanvas.stage--;
                            GameCanvas.nextScreen = 68;
                            GameCanvas.setState(64);
                            } else {
                                GameCanvas.finishRun();
                                if(GameCanvas.chapter < 1){
                                    GameCanvas.chapter++;
                                    GameCanvas.setState(44);
                                } else {
                                    GameCanvas.gameStage = 100;
                                    GameCanvas.wave = 0;
                                    GameCanvas.levelIndex = 0;
                                    GameCanvas.chapter = 0;
                                    GameCanvas.stage = 0;
                                    GameCanvas.finishRun();
                                    GameCanvas.setState(13, 6);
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

            case 70 :
                {
                    if (GameCanvas.stateTimer == 0) {
                        GameCanvas.playMusic(3);
                        GameCanvas.resetTimer();
                        GameCanvas.stateTimer++;
                    }
                    GameCanvas.setClip(0, 0, 240, 320);
                    GameCanvas.graphics.setColor(GameCanvas.skyColor);
                    GameCanvas.fillRect(0, 0, 240, 320);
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
                    ResourceLoader.setTextBank(GameCanvas.levelTextBank);
                    GameCanvas.drawText(GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]], 0, 5, 6, 20);
                    ResourceLoader.setTextBank(1);

                    int failTextId = 145;
                    if (GameCanvas.chapter != 0 || GameCanvas.stage != 0 || GameCanvas.wave >= 3 || GameCanvas.survivalMode ||
                            GameCanvas.wave != 3) {
                        GameCanvas.sprites[0].colorIndex = 0;
                        GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(142), 0, 240), 0, 120, 36, 3);
                    }

                    switch (GameCanvas.objectiveType) {
                        default:
                            if (GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode && GameCanvas.wave == 2) {
                                failTextId = 157;
                            } else if (!GameCanvas.survivalMode && GameCanvas.scoreTargets[GameCanvas.levelIndex] > 0 && GameCanvas.stageScore <= 0L) {
                                failTextId = 145;
                            }
                            break;

                        case 1:
                            failTextId = GameCanvas.objectiveProgress[GameCanvas.levelIndex] != GameCanvas.objectiveTargets[GameCanvas.levelIndex] ? 151 : 152;
                            break;

                        case 3:
                            failTextId = GameCanvas.objectiveMet ? 149 : 150;
                            break;

                        case 5:
                            if (GameCanvas.bonusAchieved) {
                                failTextId = 147;
                            }
                            break;

                        case 6:
                            failTextId = GameCanvas.objectiveProgress[GameCanvas.levelIndex] <= 0 ? 153 : 154;
                            break;
                    }

                    // A dead hero always shows message 144, whatever the objective result.
                    if (GameCanvas.player.getHealth() <= 0) {
                        failTextId = 144;
                    }
                    GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(failTextId), 1, 230), 1, 10, 160, 6);

                    if ((GameCanvas.frameCount & 511L) <= 255L) {
                        GameCanvas.drawText(GameCanvas.wrapText(ResourceLoader.getText(143), 0, 240), 0, 120, 283, 3);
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

            case 72 :
                if(GameCanvas.lowMemory){
                    ResourceLoader.freeCache();
                    System.gc();
                }
                GameCanvas.summaryTimer = GameCanvas.summaryTimer + GameCanvas.frameDelta;
                GameCanvas.drawGameOver(113);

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
                        GameCanvas.setState(13, 17);
                        GameCanvas.stateChanged = true;
                    }
                }
                break;

            case 73 :
                GameCanvas.inputEnabled = false;
                if (GameCanvas.stateTimer == 0) {
                    GameCanvas.playMusic(2);
                    GameCanvas.resetTimer();

                    GameCanvas.stateTimer++;
                    if(((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) &&
                        !GameCanvas.survivalMode){
                        GameCanvas.hitPenalty = GameCanvas.hitsTaken * 4;
                         GameCanvas.score += (long) ((((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.timeBonus + GameCanvas.healthBonus+ GameCanvas.comboBonus  + -GameCanvas.damagePenalty) - GameCanvas.penaltyPoints) - GameCanvas.hitPenalty));
                        GameCanvas.statScore = GameCanvas.score + GameCanvas.statScore;
                        GameCanvas.money = ((GameCanvas.killBonus + GameCanvas.accuracyBonus + GameCanvas.healthBonus) - GameCanvas.penaltyPoints) + GameCanvas.money;
                        if(GameCanvas.money < 0)
                            GameCanvas.money = 0;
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
                    GameCanvas.summaryTimer = ((((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || GameCanvas.stage == 1 && GameCanvas.wave >= 3)) || GameCanvas.chapter > 0) && !GameCanvas.survivalMode) ||
                            GameCanvas.chapter == 0 && GameCanvas.stage == 0 && GameCanvas.wave < 3 && !GameCanvas.survivalMode ||
                            GameCanvas.chapter != 1 || GameCanvas.stage != 1 || GameCanvas.wave != 1) ? (GameCanvas.summaryTimer + GameCanvas.frameDelta) : (GameCanvas.summaryTimer + GameCanvas.frameDelta * 5);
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
                        int nextState = 0;
                        // A pending ending scene for the previous level takes priority over the
                        // next mission's briefing.
                        if(GameCanvas.levelIndex > 0 && GameCanvas.endingScenes[GameCanvas.levelIndex - 1] > 0){
                            nextState = 66;
                        } else {
                            if(GameCanvas.missionBriefingFlags[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] != 0){
                                nextState = 77;
                            } else {
                                nextState = 74;
                                System.out.println(" SHOW OBJECTIVEEEEEEEEEEEEEEEEEEEe");
                            }
                        }
                        GameCanvas.setState(nextState);
                       GameCanvas.stateChanged = true;
                    }
                }

            break;
            default:
                GameCanvas.unhandledState = true;
                break;
        }
    }

    static void updateTipPanelState() throws Exception{
        switch (GameCanvas.state) {

            case 74:
                GameCanvas.inputEnabled = false;
                // Blanks the bottom 41-pixel bar for the first 30 ticks.
                if (GameCanvas.stateTimer < 30) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 320 - 41, 240, 41);
                }
                drawFrame();
                paintFrame();
                int titleTextId;
                int titleBank;
                int tipTextId;
                if (GameCanvas.tipIndex < GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]) {
                    titleTextId = GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]];
                    titleBank = GameCanvas.levelTextBank;
                    tipTextId = GameCanvas.missionTipIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]][GameCanvas.tipIndex];
                } else {
                    titleTextId = GameCanvas.missionNameIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]];
                    titleBank = GameCanvas.levelTextBank;
                    tipTextId = -1;
                }

                GameRenderer.drawUnitInfo(titleTextId, titleBank,
                        tipTextId, GameCanvas.levelTextBank, true, GameCanvas.tipClosing,
                        true);
                // Once the panel is fully open, the closing flag set by the last press is cleared,
                // so the next tip opens.
                if (GameCanvas.stateTimer >= 145 && (GameCanvas.tipIndex < GameCanvas.missionTipCounts[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] - 1 || GameCanvas.tipClosing) && GameCanvas.tipClosing) {
                    GameCanvas.tipClosing = false;
                }

            if (GameCanvas.stateTimer == 145) {
                GameRenderer.drawSoftKey(23, false);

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
                        GameCanvas.menuCursor[0] = 0;
                        Actor.animationMode = 3;
                        GameCanvas.setState(86);
                        GameCanvas.player.pickedTurn = 0;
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

            case 79:
                GameCanvas.inputEnabled = false;
                drawFrame();
                paintFrame();
                GameRenderer.drawUnitInfo(9, 1, 10, 1, false,
                        false, false);
                if (GameCanvas.stateTimer == 145) {
                    GameRenderer.drawSoftKey(23, false);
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
        GameCanvas.updateShake();
        GameCanvas.resetClip();
        GameCanvas.resetClip();
        int height = GameCanvas.backgroundImage.getHeight();
        // Bottom edge of the background image on screen; the horizonY and 120 terms cancel, so
        // this is backgroundY + height.
        int imageBottom = GameCanvas.horizonY + 120 + (GameCanvas.backgroundY - GameCanvas.horizonY) + height - 120;
        // Clamps the image bottom to the view so the floor fill below only covers the part of the
        // view that the image leaves empty.
        if (imageBottom > GameCanvas.viewBottom) {
            Math.min(height, GameCanvas.viewBottom - GameCanvas.backgroundY);
            imageBottom = GameCanvas.viewBottom;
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


            // Tile the background image horizontally
            // Starts tiling one image width to the left of the scroll remainder, so the first tile
            // covers the left edge even after a partial scroll; the loop then draws tiles until x
            // reaches 240.
            int startX = (GameCanvas.backgroundX - GameCanvas.shakeX) % GameCanvas.backgroundImage.getWidth() - GameCanvas.backgroundImage.getWidth();
            // When the remainder is zero the start would be a whole tile off screen, so it is
            // moved back to 0 to avoid drawing that extra tile.
            if (startX == -GameCanvas.backgroundImage.getWidth()) {
                startX = 0;
            }
            for (int k = startX; k < 240; k += GameCanvas.backgroundImage.getWidth()) {
                GameCanvas.graphics.drawImage(GameCanvas.backgroundImage, k, GameCanvas.backgroundY - 80 + 2, 20);
            }
            if (imageBottom < GameCanvas.viewBottom) // fill the area below the background image
            {
                GameCanvas.graphics.setColor(GameCanvas.floorColor);
                GameCanvas.graphics.fillRect(0 - GameCanvas.shakeX, imageBottom, 240, GameCanvas.viewBottom - imageBottom);
            }
        }
        for (int wireIndex = 0; wireIndex < 2; wireIndex++) //Draw the 2 live wires
        {
            GameCanvas.drawLiveWire(GameCanvas.liveWires[wireIndex]);
        }
        //Render Villian
        for (int villainIndex = 0; villainIndex < (GameCanvas.state == 86 ? 2 : 4); villainIndex++) {
            GameCanvas.drawVillain(GameCanvas.villains[villainIndex]);
        }
        for (int effectIndex = 0; effectIndex < 3; effectIndex++) //Render Base effects
        {
            if (GameCanvas.baseEffects[effectIndex] != null) {
                GameCanvas.drawBaseEffect(GameCanvas.baseEffects[effectIndex]);
            }
        }
        GameCanvas.drawBullets(GameCanvas.bullets); // Render all enemy bullets
        //Render Hero
        if (GameCanvas.state != 77 && GameCanvas.state != 78 && GameCanvas.state != 75) {
            GameCanvas.placeHero(GameCanvas.player);
        }

        drawSegments();

        if (GameCanvas.player.gear > 2) {
            GameCanvas.resetClip();
            GameCanvas.setClip(1, 33, 238, 206);
            // five lines rotated by the angles in speedLines, using the sine table
            for (int lineIndex = 0; lineIndex < 5; lineIndex++) {
                // Indexing at 512 minus the angle, masked to 11 bits, gives the cosine from the
                // same table when a full turn is 2048 steps; for example an angle of 0 reads index
                // 512 for u and index 0 for v.
                int u = ResourceLoader.sinTable[512 - GameCanvas.speedLines[lineIndex][0] & 0x7ff];
                int v = ResourceLoader.sinTable[GameCanvas.speedLines[lineIndex][0] & 0x7ff];
                // Outer line length in tenths; for example with speedLineOffsetY 0 and a lane value of
                // 40 the length is (60 + 40) / 10 = 10.
                int outerLength = (60 - GameCanvas.speedLineOffsetY + GameCanvas.speedLines[lineIndex][1]) / 10;
                // Angles from 624 to 1416 inclusive, out of a 2048-step turn, take the main lane
                // colour, and every other angle takes the edge colour.
                if (GameCanvas.speedLines[lineIndex][0] >= 624 && GameCanvas.speedLines[lineIndex][0] <= 1416) {
                    GameCanvas.graphics.setColor(GameCanvas.speedLineColor);
                } else {
                    GameCanvas.graphics.setColor(GameCanvas.speedLineEdgeColor);
                }
                // Sine table values are shifted left 4 and then right 12 after scaling by a
                // length, so each endpoint is centre (120, 170 + speedLineOffsetY) plus length times
                // cos or sin; the inner end uses a fixed length of 20 and the outer end uses
                // outerLength.
                GameCanvas.graphics.drawLine(120 + (20 * (u << 4) >> 12), 170 + GameCanvas.speedLineOffsetY + (20 * (v << 4) >> 12), 120 + GameCanvas.speedLineShiftX + (outerLength * (u << 4) >> 12), 170 + GameCanvas.speedLineOffsetY + (outerLength * (v << 4) >> 12));
            }

            if (GameCanvas.player.gear > 3) // Draw the streak lines for the current animation frame
            {
                // Advances one streak pattern every two animation frames and cycles through 8
                // patterns, so streakIndices needs at least 8 rows.
                int streaks[] = GameCanvas.streakIndices[GameCanvas.animFrame >> 1 & 7];
                for (int streak = 0; streak < streaks.length; streak++) {
                    // streakCoords stores three ints per streak (x, y, and a value subtracted from
                    // 240 for the end y), so each index is multiplied by 3.
                    int coordIndex = streaks[streak] * 3;
                    int streakX = GameCanvas.streakCoords[coordIndex] + GameCanvas.player.offsetX - GameCanvas.player.facing * 15;
                    int streakY = GameCanvas.streakCoords[coordIndex + 1] + GameCanvas.player.offsetY;
                    int endY = 240 - GameCanvas.streakCoords[coordIndex + 2];
                    // Projects the streak end point along the line from (streakX, streakY) toward
                    // (120, 125) down to y = endY, using 12-bit fixed point for the slope; when
                    // streakY is exactly 125 the slope would divide by zero, so the end keeps
                    // x = streakX instead.
                    int endX = streakY != 125 ? (120 - ((120 - streakX << 12) / (125 - streakY) * (125 - endY) >> 12)) : streakX;
                    GameCanvas.graphics.setColor(0xdecaa5);
                    GameCanvas.graphics.drawLine(streakX, streakY, endX, endY);
                }
            }
        }
    }

    // ---- road projection and minimap HUD ----

	private static void drawSegments() throws Exception {
		Game.segmentScratch = new short[11];
		Game.segmentStep = (Game.slotX[3] - Game.slotX[0]) / 10;
		Game.slotEnd = 7;
		if (Game.viewOverride >= 0) {
			Game.slotEnd += 2;
		}
		// accumulate the curve of the slots from slotEnd - 2 down to slotStart
		int slot = Game.slotEnd;
		int step = 2;
		while (true) {
			Game.spriteSlot = slot - step;
			if (Game.spriteSlot < Game.slotStart) {
				break;
			}
			Game.trackSeg = Game.slotSegment[Game.spriteSlot];
			if (Game.trackSeg >= 0 && Game.trackSeg < Game.trackLength[Game.player.track]) {
				Game.curveX += Game.segCurveX[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.curveY += Game.segCurveY[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
			}
			slot = Game.spriteSlot;
			step = 1;
		}
		// On a reversed player the mirror is undone if the next or the previous track links back
		// to this one.
		Game.mirrored = Game.player.mirrored;
		if (Game.mirrored) {
			if (Actor.isLinked(Game.nextTrack[Game.player.track], Game.player.track)) {
				Game.mirrored = !Game.mirrored;
			} else if (Actor.isLinked(Game.prevTrack[Game.player.track], Game.player.track)) {
				Game.mirrored = !Game.mirrored;
			}
		}
		Game.showSelection = Game.gameMode == 6 || Game.gameMode == 0 || Game.gameMode == 5 || Game.gameMode == 3 || Game.gameMode == 8;
		Game.updateView();
		prepareSlots();
		Game.slotDrawn = false;
		Game.spriteSlot = Game.slotEnd;
		// draw from the farthest slot to the nearest
		while (--Game.spriteSlot >= Game.slotStart) {
			Game.resetClip();
			if (Game.viewOverride < 0) {
				Game.graphics.clipRect(Game.slotClipX[Game.spriteSlot], 32, Game.slotClipWidth[Game.spriteSlot],
						Game.columnClip[Game.spriteSlot] - 32);
			}
			Game.trackSeg = Game.slotSegment[Game.spriteSlot];
			Game.segX = Game.slotX[Game.spriteSlot];
			Game.scale = Game.slotDepth[Game.spriteSlot];
			Game.segY = Game.slotY[Game.spriteSlot];
			Game.scaleFactor = Game.columnScale[Game.spriteSlot];
			if (Game.trackSeg >= 0 && Game.trackSeg < Game.trackLength[Game.player.track] && Game.viewOverride < 0) {
				Game.curveX -= Game.segCurveX[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.curveY -= Game.segCurveY[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.segFlags = Game.segmentFlags[Game.player.track][Game.trackSeg];
				// Top two flag bits both set (0xc0) marks a walled segment; six triangles draw the
				// left face, the top and the right face, using slot and slot + 1, so slotIndex + 1
				// must stay inside the slot arrays.
				if (Game.segFlags != 0 && (Game.segFlags & 0xc0) == 192) {
					Game.nearLeft = Game.slotX[Game.spriteSlot] - Game.tunnelHalfWidth;
					Game.nearRight = Game.slotX[Game.spriteSlot] + Game.tunnelHalfWidth;
					Game.farLeft = Game.slotX[Game.spriteSlot + 1] - Game.tunnelHalfWidth;
					Game.farRight = Game.slotX[Game.spriteSlot + 1] + Game.tunnelHalfWidth;
					Game.nearTop = Game.slotY[Game.spriteSlot] + Game.tunnelHeight;
					Game.nearBase = Game.slotY[Game.spriteSlot];
					Game.farTop = Game.slotY[Game.spriteSlot + 1] + Game.tunnelHeight;
					Game.farBase = Game.slotY[Game.spriteSlot + 1];
					Game.nearDepth = Game.slotDepth[Game.spriteSlot];
					Game.farDepth = Game.slotDepth[Game.spriteSlot + 1];
					// alternate the wall colours from one segment to the next
					if (Game.player.mirrored ? (Game.trackSeg + 1 & 1) == 0 : (Game.trackSeg & 1) == 0) {
						Game.fillColor = Game.tunnelWallColorEven;
						Game.sideColor = Game.tunnelRoofColorEven;
					} else {
						Game.fillColor = Game.tunnelWallColorOdd;
						Game.sideColor = Game.tunnelRoofColorOdd;
					}
					Game.fillTriangle3d(Game.nearLeft, Game.nearDepth, Game.nearBase, Game.nearLeft, Game.nearDepth, Game.nearTop,
							Game.farLeft, Game.farDepth, Game.farTop, Game.fillColor, 0, true);
					Game.fillTriangle3d(Game.nearLeft, Game.nearDepth, Game.nearBase, Game.farLeft, Game.farDepth, Game.farTop,
							Game.farLeft, Game.farDepth, Game.farBase, Game.fillColor, 0, true);
					Game.fillTriangle3d(Game.nearLeft, Game.nearDepth, Game.nearTop, Game.nearRight, Game.nearDepth, Game.nearTop,
							Game.farLeft, Game.farDepth, Game.farTop, Game.sideColor, 0, true);
					Game.fillTriangle3d(Game.farLeft, Game.farDepth, Game.farTop, Game.nearRight, Game.nearDepth, Game.nearTop,
							Game.farRight, Game.farDepth, Game.farTop, Game.sideColor, 0, true);
					Game.fillTriangle3d(Game.nearRight, Game.nearDepth, Game.nearBase, Game.farRight, Game.farDepth, Game.farBase,
							Game.farRight, Game.farDepth, Game.farTop, Game.fillColor, 0, true);
					Game.fillTriangle3d(Game.nearRight, Game.nearDepth, Game.nearBase, Game.farRight, Game.farDepth, Game.farTop,
							Game.nearRight, Game.nearDepth, Game.nearTop, Game.fillColor, 0, true);
					// The banner appears on an exact flag value of 208 going forward, or on bit
					// 0x20 going backward.
					if ((Game.segFlags & 0xff) == 208 && !Game.player.mirrored || Game.player.mirrored && (Game.segFlags & 0x20) != 0) {
						// banner across the walls; the far-side fields are reused here
						Game.farLeft = (Game.nearRight - Game.nearLeft) * Game.bannerWidth >> 10;
						Game.farTop = Game.slotY[Game.spriteSlot];
						Game.nearBase = Game.nearTop - (Game.farTop - Game.nearTop) * Game.bannerRise / Game.tunnelHeight;
						Game.fillColor = Game.bannerColor;
						Game.fillTriangle3d(Game.nearLeft - Game.farLeft, Game.nearDepth, Game.nearBase, Game.nearLeft, Game.nearDepth, Game.farTop,
								Game.nearLeft - Game.farLeft, Game.nearDepth, Game.farTop, Game.fillColor, 0, true);
						Game.fillTriangle3d(Game.nearLeft - Game.farLeft, Game.nearDepth, Game.nearBase, Game.nearLeft, Game.nearDepth, Game.nearBase,
								Game.nearLeft, Game.nearDepth, Game.farTop, Game.fillColor, 0, true);
						Game.fillTriangle3d(Game.nearLeft, Game.nearDepth, Game.nearBase, Game.nearRight, Game.nearDepth, Game.nearBase,
								Game.nearRight, Game.nearDepth, Game.nearTop, Game.fillColor, 0, true);
						Game.fillTriangle3d(Game.nearLeft, Game.nearDepth, Game.nearBase, Game.nearRight, Game.nearDepth, Game.nearTop,
								Game.nearLeft, Game.nearDepth, Game.nearTop, Game.fillColor, 0, true);
						Game.fillTriangle3d(Game.nearRight, Game.nearDepth, Game.nearBase, Game.nearRight + Game.farLeft, Game.nearDepth, Game.farTop,
								Game.nearRight, Game.nearDepth, Game.farTop, Game.fillColor, 0, true);
						Game.fillTriangle3d(Game.nearRight, Game.nearDepth, Game.nearBase, Game.nearRight + Game.farLeft, Game.nearDepth, Game.nearBase,
								Game.nearRight + Game.farLeft, Game.nearDepth, Game.farTop, Game.fillColor, 0, true);
					}
				}
				Game.overlayCount = 1;
				// Bit 16 or bit 1 is the base overlay; the selection (2) and gate sides (4, 8)
				// each add one more to overlayCount, which must match the bits set.
				Game.pendingFlags = (Game.segmentInfo[Game.player.track][Game.trackSeg] & 0xf000) == 4096 ? 16 : 1;
				if (Game.state != 77 && Game.state != 78 && Game.showSelection && Game.segFlags != 12288
						&& Game.targetTrack == Game.player.track
						&& Game.trackSeg == (Game.player.mirrored ? Game.trackLength[Game.player.track] - 1 - Game.targetSeg : Game.targetSeg)) {
					Game.pendingFlags |= 2;
					Game.overlayCount++;
				}
				Game.wallSet = 0;
				Game.flagsMask = Game.segFlags;
				if ((Game.segFlags & 0xc0) == 64) {
					Game.wallSet = Game.segFlags & 0xf;
					if (Game.gateSides[Game.wallSet] != -1) {
						// Which gate side bit counts as left depends on direction, so bits 1 and 2
						// swap when reversed.
						if ((Game.gateSides[Game.wallSet] & (Game.player.mirrored ? 2 : 1)) != 0) {
							Game.pendingFlags |= 4;
							Game.overlayCount++;
						}
						if ((Game.gateSides[Game.wallSet] & (Game.player.mirrored ? 1 : 2)) != 0) {
							Game.pendingFlags |= 8;
							Game.overlayCount++;
						}
					}
				}
				Game.offsetZ = 0;
				// Distance in 1024-unit steps to the track end plus margin, with a negative sign
				// going forward.
				Game.offsetZ = (Game.player.mirrored
						? Game.trackLength[Game.player.track] + Game.trackMargin - (Game.trackSeg + 2)
						: -(Game.trackLength[Game.player.track] + Game.trackMargin) + (Game.trackSeg + 1)) << 10;
				processCommands();
			} else {
				Game.drawSeg = 0;
				Game.nodeSpan = Game.nodeLength[Game.currentNode];
				if (Game.gameMode != 4 || Game.trackGroup[Game.player.track] != Game.groupTargets[Game.currentTask]) {
					// Reaching seven segments past the end sets flag 0x800; going back to segment
					// -6 clears it and refreshes an active HUD.
					if (Game.slotSegment[Game.spriteSlot] == Game.trackLength[Game.player.track] + 7) {
						Game.dirtyAreas |= 0x800;
					} else if (Game.slotSegment[Game.spriteSlot] == -6) {
						Game.dirtyAreas &= ~0x800;
						if (Game.hudVisible) {
							Game.refreshHud();
						}
					}
				}
				Game.drawSeg = Game.slotSegment[Game.spriteSlot];
				boolean showEnds;
				if (Game.slotSegment[Game.spriteSlot] >= 0 && Game.slotSegment[Game.spriteSlot] < Game.trackLength[Game.player.track]) {
					showEnds = true;
				} else {
					if ((Game.turnAngle > 256 && Game.turnAngle < 1280 || Game.turnAngle < -768 && Game.turnAngle > -1792) && Game.viewOverride < 0
							|| Game.mirrored && Game.viewOverride >= 0 && !Game.mirrorLocked) {
						// mirror the slot into the junction beyond the track end
						if (Game.slotSegment[Game.spriteSlot] >= Game.trackLength[Game.player.track]) {
							// Past the far end the slot is folded back into the node. Example:
							// length 20, span 5, segment 22 gives 20 + (5 - 2) = 23.
							Game.drawSeg = Game.trackLength[Game.player.track]
									+ (Game.nodeSpan - (Game.drawSeg - Game.trackLength[Game.player.track]));
						} else if (Game.slotSegment[Game.spriteSlot] < 0) {
							// Before the start, segment -2 with span 5 gives -5 + 2 - 1 = -4.
							Game.drawSeg = -Game.nodeSpan - Game.drawSeg - 1;
						}
					}
					showEnds = Game.flatWalls;
				}
				Game.drawJunction(Game.drawSeg, false, showEnds, false);
			}
			finishSlot();
		}
	}

	static boolean projectPoint(int[] out, int slot, int x, int along, int height, boolean flat) {
		int depthSlot;
		int overflow;
		// Points more than two units off to the side are projected with a deeper slot's depth.
		// Example: x = 3500 at slot 2 gives depthSlot = 2 + 3 - 2 = 3 and overflow = 3500 - 3*1024
		// = 428. depthSlot is capped at 6, so the value read at depthSlot must exist there.
		if (!flat && Math.abs(x) > 2048) {
			depthSlot = slot + Math.abs(x) / 1024 - 2;
			if (depthSlot > 6) {
				depthSlot = 6;
			}
			overflow = Math.abs(x) - (depthSlot - slot + 2) * 1024;
		} else {
			depthSlot = slot;
			overflow = 0;
		}

		// Depth of the projected point, taken from slot depthSlot rather than slot; a point at or
		// behind the camera (depth 0 or less) is rejected so the divisions below never see zero or
		// a negative.
		int depth = Game.slotDepth[depthSlot] + (Game.slotDepthSlope[depthSlot] * along >> 12) + (Game.slotDepthSlope[depthSlot] * overflow >> 12);


		if (depth <= 0) {
			return false;
		}
		// Inside the track, for flat points, or under a view override, the straight per-slot
		// interpolation is enough; the rotated path below is used only past the track end.
		if (flat || Game.player.position < Game.trackLength[Game.player.track] || Game.viewOverride >= 0) {
			int flatX = x + (Game.slotX[slot] + (Game.slotXSlope[slot] * along >> 12));
			int flatY = Game.slotY[slot] + (Game.slotYSlope[slot] * along >> 12);

			out[0] = (120 + flatX * Game.focalLength / depth);
			out[1] = (Game.horizonY - flatY * Game.focalLength / depth);
			if (height != 0) {
				out[1] = (Game.horizonY - (flatY + height) * Game.focalLength / depth);
			}
			// Out[2] is a scale that shrinks with depth; it comes from the slot depth (depth) even
			// on the rotated path, where screen x and y use camDepth instead.
			out[2] = (2949120 / depth);
			// Out[3] is the base of the point at ground level, whatever the height; out[1] alone
			// carries the height.
			out[3] = Game.horizonY - flatY * Game.focalLength / depth;
			return true;
		}

		// beyond the track end the point is turned by the camera angle
		int viewSlot = Game.viewOverride >= 0 ? 1 : 0;
		// Offset along the junction, counted from the track end and based on the segment of the
		// first slot (slot 1 under a view override).
		int offset = -Game.scrollOffset + (slot + Game.slotSegment[viewSlot] - Game.trackLength[Game.player.track]) * 1024;
		int cos = 0;
		int sin = 0;
		int angle = Game.cameraAngle;


		switch (Game.cameraQuadrant()) {
			case 0:
				cos = Resources.sinTable[(512 - (angle - 512) & 0x7FF)];
				sin = Resources.sinTable[(angle - 512 & 0x7FF)];
				break;
			case 2:
				cos = Resources.sinTable[(512 - (angle + 512) & 0x7FF)];
				sin = Resources.sinTable[(angle + 512 & 0x7FF)];
				break;
			case 3:
				cos = Resources.sinTable[(512 - (angle + 1024) & 0x7FF)];
				sin = Resources.sinTable[(angle + 1024 & 0x7FF)];
				break;
			case 1:
				cos = Game.cameraCos;
				sin = Game.cameraSin;
		}


		int worldX = x;
		int worldAlong = along + offset;
		int worldHeight = height;

		int camX = (worldAlong * cos + worldX * sin >> 12) - Game.cameraX;

		int camDepth = (worldAlong * sin - worldX * cos >> 12) - Game.cameraY;

		int camHeight = worldHeight - Game.cameraZ;

		// Rotated depth can be exactly zero; it is forced to 1 to avoid a division by zero, but a
		// negative depth still projects, mirrored.
		if (camDepth == 0) {
			camDepth = 1;
		}

		out[0] = (120 + camX * Game.focalLength / camDepth);
		out[1] = (Game.horizonY - camHeight * Game.focalLength / camDepth);
		out[2] = (2949120 / depth);
		out[3] = Game.horizonY - (camHeight - worldHeight) * Game.focalLength / camDepth;
		return true;
	}

	static final void loadSceneImages() {

		try {
			Resources.openArchive("/3");
			Image image = Resources.loadImage(Game.sceneImages[Game.chapter][2]);
			Game.mapImage = Resources.loadImage(Game.sceneImages[Game.chapter][1]);
			Game.fogImage = Resources.loadImage(4);
			Resources.closeArchive();

			Game.maskWidth = image.getWidth();
			Game.maskHeight = image.getHeight();
			Game.maskPixels = new int[Game.maskWidth * Game.maskHeight];
			image.getRGB(Game.maskPixels, 0, Game.maskWidth, 0, 0, Game.maskWidth, Game.maskHeight);
			Game.nodeMapX = new short[Game.nodeCount];
			Game.nodeMapY = new short[Game.nodeCount];
			Game.trackMapX = new short[Game.trackCount][];
			Game.trackMapY = new short[Game.trackCount][];
			Game.trackMapLength = new byte[Game.trackCount];
			Game.nodeVisited = new byte[Game.trackCount];
			Game.segmentTraced = new byte[Game.trackCount];
			Game.trackMapDir = new byte[Game.trackCount];
			Game.visitedNodeCount = 0;
			// The trace starts at the first mask pixel that has no red and no green; if none is
			// found, no node is visited. Any exception leaves the map partly built.
			for (int i = 0; i < Game.maskPixels.length; i++) {
				// first pixel without red or green
				if ((Game.maskPixels[i] & 0xFFFF00) == 0) {
					visitNode(0, i % Game.maskWidth, i / Game.maskWidth);
					break;
				}
			}
			// The mask and trace buffers are only needed while tracing, so they are dropped to
			// free memory.
			Game.maskPixels = null;
			Game.nodeVisited = null;
			Game.segmentTraced = null;
			return;
		} catch (Exception e) {}
		return;
	}

	private static void drawRotatedMarker(int x, int y, int radius, int angle, int size, int color)
	{
		int tipX = radius * Resources.sinTable[(512 - -angle & 0x7FF)] >> 12;
		int tipY = radius * Resources.sinTable[(-angle & 0x7FF)] >> 12;
		int corner1X = -size * Resources.sinTable[(512 - -angle & 0x7FF)] +
				-(size - 3) * Resources.sinTable[(-angle & 0x7FF)] >> 12;
		int corner1Y = (-size * Resources.sinTable[
				(-angle & 0x7FF)
				]
						- -(size - 3) * Resources.sinTable[(512 - -angle & 0x7FF)]) >> 12;

		int corner2X = (-size * Resources.sinTable[(512 - -angle & 0x7FF)] + (size - 3) * Resources.sinTable[(-angle & 0x7FF)]) >> 12;

		int corner2Y = (-size * Resources.sinTable[(-angle & 0x7FF)] - (size - 3) * Resources.sinTable[(512 - -angle & 0x7FF)]) >> 12;

		Game.graphics.setColor(color);
		Game.fillTriangle(x + tipX, y + tipY, x + tipX + corner1X, y + tipY + corner1Y, x + tipX + corner2X, y + tipY + corner2Y);
	}

	static final int scaledHeight(int track, int node, int position)
	{
		int pointIndex;
		pointIndex = (position + (Game.nodeLength[node] >> 1)) - 1;
		if(pointIndex < 0)
		{
			pointIndex = 0;
		} else
		{
			// Maps a track position onto a map point index with 12-bit fixed point, measured from
			// half a node length back. The result is clamped to 0..trackMapLength. Example: map
			// length 9, track 30, node 10 gives 10/40 = 1024; position 21 gives 1024*25 >> 12 = 6.
			pointIndex = ((Game.trackMapLength[track] + 1) << 12) / (Game.trackLength[track] + Game.nodeLength[node]);
			pointIndex = pointIndex * (position + (Game.nodeLength[node] >> 1) - 1) >> 12;
			if(pointIndex > Game.trackMapLength[track])
				pointIndex = Game.trackMapLength[track];
		}
		return pointIndex;
	}

	static final void drawPathDots(int path[], int count, int originX, int originY)
	{
		if (Game.gameMode == 4 && path == Game.pathNodes && Game.trackGroup[Game.player.track] == Game.groupTargets[Game.currentTask]) {
			return;
		}
		if(count <= 0) {
			return;
		}

		int startCut;
		if(path == Game.pathNodes) {
			Game.graphics.setColor(0xff285e);
		} else {
			Game.graphics.setColor(0x0d9400);
		}
		startCut = 0;
		int endCut = 0;
		if(path == Game.pathNodes)
		{
			startCut = scaledHeight(Game.player.track, Game.currentNode, Game.player.position);
			// The first and last tracks are cut to the player's position and to the target,
			// flipped when the travel direction differs from the map direction.
			if(Game.player.direction != Game.trackMapDir[path[1]])
				startCut = Game.trackMapLength[path[1]] - startCut;
			if(startCut < 0)
				startCut = 0;
			endCut = scaledHeight(Game.targetTrack, Game.currentNode, Game.targetSeg);
			endCut = Game.trackMapLength[path[count - 2]] - endCut;
			if(Game.trackMapDir[Game.targetTrack] == 3 || Game.trackMapDir[Game.targetTrack] == 0)
				endCut = Game.trackMapLength[Game.targetTrack] - endCut;
		}
		for(int pathIndex = 1; pathIndex < count - 1; pathIndex++)
		{
			int startPoint = 0;
			int x = Game.trackMapLength[path[pathIndex]];
			if(path == Game.pathNodes)
			{
				if(pathIndex == 1)
				{
					startPoint += startCut;
					if(path[0] != Game.trackMapDir[path[1]] && count - 2 != 1)
						x = 0;
				}
				if(pathIndex == count - 2)
				{
					x -= endCut;
					if(path[count - 1] != Game.trackMapDir[path[count - 2]] && count - 2 != 1)
						startPoint = Game.trackMapLength[path[pathIndex]];
				}
			}
			// The bounds are swapped so the dot loop always runs upward; every second map point
			// gets a dot.
			if(startPoint > x)
			{
				int swap = startPoint;
				startPoint = x;
				x = swap;
			}

			for(int point = 0 + startPoint; point < x; point += 2)
				if(point >= Game.trackMapLength[path[pathIndex]])
				{
					if(Game.nodeCount > path[pathIndex])
						Game.graphics.fillRect(originX + Game.nodeMapX[path[pathIndex]] - 1, originY + Game.nodeMapY[path[pathIndex]] - 1, 3, 3);
				} else
				{
					Game.graphics.fillRect(originX + Game.trackMapX[path[pathIndex]][point] - 1, originY + Game.trackMapY[path[pathIndex]][point] - 1, 3, 3);
				}
		}

	}

	static final void drawHud(boolean refresh)
	{
		Game.graphics.setClip(5, 238, 64, 65);
		int pointIndex = 0;
		if(Actor.blinkEnabled && Game.lowTimeAlert > 0)
		{
			// Each time the timer runs out, the blink frame advances and the map is redrawn; the
			// timer resets to 819 at the end.
			Game.blinkTimer -= Game.frameDelta;
			if(Game.blinkTimer < 0)
			{
				Game.mapDirty = true & refresh;
				Game.blinkFrame++;
				Game.blinkFrame %= Game.blinkFrameCount;
			}
		} else
		{
			Game.blinkFrame = 0;
		}
		pointIndex = scaledHeight(Game.player.track, Game.currentNode, Game.player.position);
		if(Game.player.direction != Game.trackMapDir[Game.player.track])
			pointIndex = (Game.trackMapLength[Game.player.track] - pointIndex) + 1;
		if(pointIndex >= 0)
		{
			if(pointIndex >= Game.trackMapLength[Game.player.track])
			{
				Game.mapScrollX = Game.nodeMapX[Game.currentNode];
				Game.mapScrollY = Game.nodeMapY[Game.currentNode];
			} else
			{
				Game.mapScrollX = Game.trackMapX[Game.player.track][pointIndex];
				Game.mapScrollY = Game.trackMapY[Game.player.track][pointIndex];
			}
			if(Game.mapScrollX != Game.lastScrollX || Game.mapScrollY != Game.lastScrollY)
			{
				Game.lastScrollX = Game.mapScrollX;
				Game.lastScrollY = Game.mapScrollY;
				Game.mapDirty = true & refresh;
			}
		}
		if(Game.mapDirty && refresh && (Game.state != 73
				|| (Game.chapter != 0 || Game.stage <= 1 && (Game.stage != 1 || Game.wave < 3)) && Game.chapter <= 0
				|| Game.survivalMode))
		{
			Game.graphics.drawImage(Game.mapImage, 37 - Game.mapScrollX, 270 - Game.mapScrollY, 0);
			if(!Game.survivalMode)
			{
				// uncover the fog cells around the view and draw the remaining ones
				for(int column = 0; column < 6; column++)
				{
					for(int row = 0; row < 6; row++)
					{
						// The map is a 6x6 grid of 30-pixel fog cells per scene. A cell is
						// uncovered once the view centre lies within its 50-pixel square and stays
						// uncovered.
						if(Game.revealedCells[Game.chapter * 36 + row * 6 + column] == 0 && 32 + Game.mapScrollX >= column * 30 && 32 + Game.mapScrollX < column * 30 + 50 && 32 + Game.mapScrollY >= row * 30 && 32 + Game.mapScrollY < row * 30 + 50)
							Game.revealedCells[Game.chapter * 36 + row * 6 + column] = 1;
						if(Game.revealedCells[Game.chapter * 36 + row * 6 + column] == 0)
							Game.graphics.drawImage(Game.fogImage, (37 - Game.mapScrollX + column * 30) - 25, (270 - Game.mapScrollY + row * 30) - 25, 0);
					}

				}

			}
			if(Game.state == 86)
			{
				if(Game.gameMode == 4)
					drawPathDots(Game.routeNodes, Game.routeLength, 37 - Game.mapScrollX, 270 - Game.mapScrollY);

				if(Game.gameMode != 7 && ((Game.gameMode != 1 && Game.gameMode != 2) || !Game.pathHidden) && Game.targetTrack != 255 && Game.targetTrack >= 0 && Game.state != 74 && Game.state != 73)
					drawPathDots(Game.pathNodes, Game.routeSegmentCount, 37 - Game.mapScrollX, 270 - Game.mapScrollY);

				if(Game.rivalShown)
					drawObjectIcon(Game.rival);
				if(Game.gameMode != 4)
					for(int actorIndex = 0; actorIndex < Game.actorCount[Game.stageMissions[Game.stage][Game.wave]]; actorIndex++) {
						drawObjectIcon(Game.actors[actorIndex]);
					}

				Game.graphics.setClip(0, 240, 72, 72);
				if(Game.blinkIcons[Game.blinkFrame] != -1) {
					Sprite.hudSprite.drawFrame(Game.graphics, Game.blinkIcons[Game.blinkFrame], 0, 240, 0);
				}
				if(Game.targetTrack != -1 && Game.targetTrack < 100 && Game.targetTrack >= 0 && Game.state == 86)
					if(Game.gameMode == 5)
						drawNumberedMarker(Game.targetTrack, Game.targetSeg, Game.player.checkpointsPassed);
					else
					if(Game.gameMode != 1 && (Game.gameMode != 4 || Game.trackGroup[Game.player.track] != Game.groupTargets[Game.currentTask]))
						drawCursor(Game.targetTrack, Game.targetSeg, 8, 8);

				Sprite.hudSprite.drawFrame(Game.graphics, GameRenderer.getDirection(), 36, 276, 0);
			}
		}
		if(Game.blinkTimer < 0)
			Game.blinkTimer = 819;
	}

	private static void drawObjectIcon(Actor sprite) {
		if(sprite.kind == 3) {
			// The direction is turned into a quarter-turn angle in 512 steps, wrapped into
			// -1024..1024. Example: direction 2 gives 1536, then -512.
			int angle = (sprite.direction + 3) % 4 * 512;
			if(angle > 1024)
				angle = -1024 + (angle - 1024);
			// The colour cycles white, red, blue over blink frames.
			int color = Game.blinkFrame % 3 != 1 ? Game.blinkFrame % 3 != 2 ? 0xffffff : 0x4070f8 : 0xf84850;
			drawRotatedMarker(5 + sprite.mapX, 238 + sprite.mapY, -1, angle, Actor.markerSize, color);
			Sprite.hudSprite.drawFrame(Game.graphics, 7, 5 + sprite.mapX, 238 + sprite.mapY, 0);
		} else
		if(sprite.kind == 2)
		{
			Game.graphics.setColor(0xffff0);
			Game.graphics.fillRect((5 + sprite.mapX) - 1, (238 + sprite.mapY) - 1, 2, 2);
		} else
		if(sprite.kind == 1 && sprite != null && sprite.active && Game.state == 86)
		{
			if(Game.gameMode == 1)
				Sprite.hudSprite.drawFrame(Game.graphics, 8, 5 + sprite.mapX, 238 + sprite.mapY, 0);
			else
				Sprite.hudSprite.drawFrame(Game.graphics, 9, 5 + sprite.mapX, 238 + sprite.mapY, 0);
		}
	}

	static final void updateScreenPosition(Actor sprite)
	{
		int pointIndex = scaledHeight(sprite.track, sprite.node, sprite.position);
		if(sprite.direction != Game.trackMapDir[sprite.track])
			pointIndex = (Game.trackMapLength[sprite.track] - pointIndex) + 1;
		short px = 0;
		short py = 0;
		// The map point is used only inside the track's points; otherwise the icon sits on its
		// node.
		if(pointIndex >= 0 && pointIndex <= Game.trackMapLength[sprite.track] - 1)
		{
			px = Game.trackMapX[sprite.track][pointIndex];
			py = Game.trackMapY[sprite.track][pointIndex];
		} else
		{
			px = Game.nodeMapX[sprite.node];
			py = Game.nodeMapY[sprite.node];
		}
		sprite.mapX = (32 - Game.mapScrollX) + px;
		sprite.mapY = (32 - Game.mapScrollY) + py;
	}


    // ---- minimap routes and HUD overlays ----
// Minimap drawing, road tracing, route search and HUD overlays.

    static final void setTilePosition(int segment, int progress) {
        if (segment < 0 || segment >= GameCanvas.trackCount) {
            return;
        }

        // Point index along the segment for the given progress
        int index = scaledHeight(segment, GameCanvas.currentNode, progress);

        // Headings 0 and 3 run through the points in reverse order
        if (GameCanvas.trackMapDir[segment] == 3 || GameCanvas.trackMapDir[segment] == 0) {
            // The mirrored index can equal segmentPointCount, one past the last point. The range
            // check below then falls back to the current node's position.
            index = GameCanvas.trackMapLength[segment] - index;
        }

        if (index >= 0 && index <= GameCanvas.trackMapLength[segment] - 1) {
            GameCanvas.pointX = GameCanvas.trackMapX[segment][index];
            GameCanvas.pointY = GameCanvas.trackMapY[segment][index];
        } else {
            // Out of range: use the current node's position
            GameCanvas.pointX = GameCanvas.nodeMapX[GameCanvas.currentNode];
            GameCanvas.pointY = GameCanvas.nodeMapY[GameCanvas.currentNode];
        }
    }

    private static void drawCursor(int segment, int progress, int insideFrame, int edgeFrame) {
        setTilePosition(segment, progress);
        int screenX = 37 - GameCanvas.mapScrollX + GameCanvas.pointX;
        int screenY = 270 - GameCanvas.mapScrollY + GameCanvas.pointY;
        // The minimap is centred on screen point (37, 270), and only points inside this box are
        // drawn in place.
        if (screenX >= 12 && screenY >= 245 && screenX <= 62 && screenY <= 296) {
            Sprite.hudSprite.drawFrame(GameCanvas.graphics, insideFrame, screenX, screenY, 0);
        } else if (edgeFrame > 0) {
            // Outside the minimap: draw on its rim, in the direction of the point
            int angle = (ResourceLoader.angleTo(GameCanvas.pointX - GameCanvas.mapScrollX, GameCanvas.pointY - GameCanvas.mapScrollY) << 3) - 512;
            if (angle > 1024) {
                angle -= 1024;
                angle = -1024 + angle;
            }
            // The cosine is read as sin(512 - angle). The table is scaled by 4096, so >> 12 leaves
            // a rim offset of up to 32 pixels around the minimap centre (37, 270).
            int offsetX = -(32 * ResourceLoader.sinTable[512 - angle & 0x7ff] >> 12);
            int offsetY = 32 * ResourceLoader.sinTable[angle & 0x7ff] >> 12;
            Sprite.hudSprite.drawFrame(GameCanvas.graphics, edgeFrame, 37 + offsetX, 270 + offsetY, 0);
        }
    }

    private static void drawNumberedMarker(int segment, int progress, int number) {
        setTilePosition(segment, progress);
        int screenX = 37 - GameCanvas.mapScrollX + GameCanvas.pointX;
        int screenY = 270 - GameCanvas.mapScrollY + GameCanvas.pointY;
        GameCanvas.graphics.setColor(16727373);
        if (screenX >= 8 && screenY >= 241 && screenX <= 66 && screenY <= 300) {
            if (number == 0) {
                GameCanvas.graphics.fillRect(screenX - 1, screenY - 4, 7, 10);
            } else {
                GameCanvas.graphics.fillRect(screenX - 1, screenY - 4, 9, 10);
            }
            // The last stage marker is labelled "X" and the others 1-based, so marker 0 shows "1".
            // Marker 0 gets a narrower 7-pixel backing box.
            GameCanvas.drawString(number < GameCanvas.checkpointPositions[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]].length - 1 ? number + 1 + "" : "X", 1, screenX, screenY - 3, 0);
        } else {
            int angle = (ResourceLoader.angleTo(GameCanvas.pointX - GameCanvas.mapScrollX, GameCanvas.pointY - GameCanvas.mapScrollY) << 3) - 512;
            if (angle > 1024) {
                angle -= 1024;
                angle = -1024 + angle;
            }
            int offsetX = -(32 * ResourceLoader.sinTable[512 - angle & 0x7ff] >> 12);
            int offsetY = 32 * ResourceLoader.sinTable[angle & 0x7ff] >> 12;
            if (number == 0) {
                GameCanvas.graphics.fillRect(37 + offsetX - 1, 270 + offsetY - 4, 7, 10);
            } else {
                GameCanvas.graphics.fillRect(37 + offsetX - 1, 270 + offsetY - 4, 9, 10);
            }
            GameCanvas.drawString(number < GameCanvas.checkpointPositions[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]].length - 1 ? number + 1 + "" : "X", 1, 37 + offsetX, 270 + offsetY - 3, 0);
        }
    }

    private static void visitNode(int node, int x, int y) {
        // visitNode and tracePath call each other. These visited flags are what end the flood fill
        // over the road graph.
        if (GameCanvas.nodeVisited[node] == 1) {
            return;
        }
        GameCanvas.nodeVisited[node] = 1;
        GameCanvas.nodeMapX[node] = (short) x;
        GameCanvas.nodeMapY[node] = (short) y;
        GameCanvas.visitedNodeCount++;
        for (int side = 0; side < 4; side++) {
            int linked;
            // 255 marks an unused side. Values above 128 encode the same segment from its other
            // end as 254 - id, so 200 means segment 54.
            if ((linked = GameCanvas.nodeLinks[node][side]) == 255) {
                continue;
            }
            if (linked > 128) {
                linked = 254 - linked;
            }
            tracePath(linked, x + 0, y + 0, side);
        }
    }

    private static void tracePath(int segment, int startX, int startY, int heading) {
        // Each segment is traced once. It is reached from both of its end nodes, and this flag
        // stops the second pass from overwriting the first.
        if (GameCanvas.segmentTraced[segment] == 1) {
            return;
        }
        GameCanvas.segmentTraced[segment] = 1;
        GameCanvas.trackMapDir[segment] = (byte) heading;
        int x = startX;
        int y = startY;
        int stepX = 0;
        int stepY = 0;
        int moveX = 0;
        int moveY = 0;
        int direction = heading * 2;
        short pathX[] = new short[60];
        short pathY[] = new short[60];
        for (int step = 0; step < 60; step++) {
            // The search sweeps around the current direction in eighths: 5 directions from
            // direction-2 to direction+2, or only 3 on the first step. Heading h starts at
            // direction 2h, so heading 1 first tries directions 1, 2 and 3.
            int firstDirection = direction - 2;
            int tries = 5;
            if (step == 0) {
                firstDirection = direction - 1;
                tries = 3;
            }
            int dir = firstDirection;
            int found = -2;
            for (int attempt = 0; attempt < tries; attempt++) {
                if (dir < 0) {
                    dir = 8 + dir;
                } else if (dir > 7) {
                    dir -= 8;
                }
                // Eight neighbour directions, clockwise starting west
                switch (dir) {
                case 0:
                    stepX = -1;
                    stepY = 0;
                    break;
                case 1:
                    stepX = -1;
                    stepY = -1;
                    break;
                case 2:
                    stepX = 0;
                    stepY = -1;
                    break;
                case 3:
                    stepX = 1;
                    stepY = -1;
                    break;
                case 4:
                    stepX = 1;
                    stepY = 0;
                    break;
                case 5:
                    stepX = 1;
                    stepY = 1;
                    break;
                case 6:
                    stepX = 0;
                    stepY = 1;
                    break;
                case 7:
                    stepX = -1;
                    stepY = 1;
                    break;
                }
                // Neighbour reads are not bounds-checked, so a traced road must never touch the
                // map border.
                int pixel = (y + stepY) * GameCanvas.maskWidth + (x + stepX);
                // A road pixel has its low 16 bits zero. Later candidates overwrite earlier ones,
                // so the last matching direction in the sweep wins.
                if ((GameCanvas.maskPixels[pixel] & 0xffff) == 0) {
                    // Road pixel: remember it as the next step
                    found = dir;
                    moveX = stepX;
                    moveY = stepY;
                } else if ((GameCanvas.maskPixels[pixel] & 0xff00ff) == 0 || (GameCanvas.maskPixels[pixel] & 0xffff00) == 0) {
                    // Node pixel: the segment ends here
                    found = -1;
                    moveX = stepX;
                    moveY = stepY;
                    break;
                }
                dir++;
            }

            // If no candidate pixel is found, the step is used up without moving, so at most 60
            // steps are tried and a segment holds at most 60 points.
            if (found == -2) {
                continue;
            }
            if (found == -1) {
                byte ends[] = heading != 0 && heading != 3 ? GameCanvas.segmentNodeA : GameCanvas.segmentNodeB;
                GameCanvas.trackMapX[segment] = new short[GameCanvas.trackMapLength[segment]];
                GameCanvas.trackMapY[segment] = new short[GameCanvas.trackMapLength[segment]];
                for (int n = 0; n < GameCanvas.trackMapLength[segment]; n++) {
                    GameCanvas.trackMapX[segment][n] = pathX[n];
                    GameCanvas.trackMapY[segment][n] = pathY[n];
                }

                // Heading 0 or 3 ends the segment at its B node, any other heading at its A node;
                // findRoute picks the end node by the same rule.
                visitNode(ends[segment], x + moveX, y + moveY);
                return;
            }
            direction = found;
            // Each kept step stores the new pixel, so point 0 is one step away from the start
            // node, never the node itself.
            pathX[step] = (short) (x + moveX);
            pathY[step] = (short) (y + moveY);
            GameCanvas.trackMapLength[segment]++;
            x += moveX;
            y += moveY;
        }

    }

    // Depth-first search from a segment's end node towards the target segment, trying the
    // nearest neighbours first; the route taken is written to route.
    static final boolean findRoute(int link, int position, int heading, int target, int targetProgress, int limit, int route[]) {
        int addedPoints = 0;
        int addedDistance = 0;
        int segment = link;
        int offset = position;
        int dir = heading;
        // A link above 128 is segment 254 - link entered from its far end; the heading is the
        // side of the node it is left by, so it stays as it is.
        if (segment > 128) {
            segment = 254 - segment;
        }
        byte ends[] = dir != 0 && dir != 3 ? GameCanvas.segmentNodeA : GameCanvas.segmentNodeB;
        int endNode = ends[segment];
        setTilePosition(target, targetProgress);
        int targetX = GameCanvas.pointX;
        int targetY = GameCanvas.pointY;
        // A limit of -1 marks the outermost call. It resets the route totals and records the start
        // heading and segment. Deeper calls receive a finite cost as their limit.
        if (limit == -1) {
            limit = 0x0fffffff;
            GameCanvas.routeLength = 0;
            GameCanvas.routePoints = 0;
            GameCanvas.routeDistance = 0;
            route[GameCanvas.routeLength++] = heading;
            route[GameCanvas.routeLength++] = segment;
            if (segment == target) {
                route[GameCanvas.routeLength++] = heading;
                return true;
            }
            // The offset is clamped to 0..span before flipping, so a stray position cannot push
            // the point count outside the segment.
            int clamped = offset >= 0 ? offset < GameCanvas.trackLength[segment] ? offset : GameCanvas.trackLength[segment] : 0;
            if (GameCanvas.segmentFlipped[segment]) {
                clamped = GameCanvas.trackLength[segment] - clamped;
            }
            // The points fraction uses 12-bit fixed point. With 40 points, a span of 200 and an
            // offset of 50: 40*4096/200 = 819, then 819*50 >> 12 = 9 points.
            addedPoints = dir == 0 || dir == 3 ? (GameCanvas.trackMapLength[segment] << 12) / GameCanvas.trackLength[segment] * clamped >> 12 : GameCanvas.trackMapLength[segment] - ((GameCanvas.trackMapLength[segment] << 12) / GameCanvas.trackLength[segment] * clamped >> 12);
            GameCanvas.routePoints += addedPoints;
        } else {
            route[GameCanvas.routeLength++] = segment;
            addedPoints = GameCanvas.trackMapLength[segment];
            addedDistance = GameCanvas.trackLength[segment] + 20;
            GameCanvas.routePoints += addedPoints;
            GameCanvas.routeDistance += addedDistance;
        }
        int nextLinks[] = new int[4];
        int nextPoints[] = new int[4];
        int nextCosts[] = new int[4];
        int nextHeadings[] = new int[4];
        for (int i = 0; i < 4; i++) {
            int linked;
            short rawLink = (short) (linked = GameCanvas.nodeLinks[endNode][i]);
            if (linked == 255) {
                continue;
            }
            if (linked > 128) {
                linked = 254 - linked;
            }
            // When the target is a neighbour, the route ends with the target and the side it is
            // entered from. That side decides whether the remaining distance is counted as the
            // target's progress or as span minus progress, and routeEndsReversed records which.
            if (linked == target) {
                route[GameCanvas.routeLength++] = linked;
                route[GameCanvas.routeLength++] = i;
                if (GameCanvas.trackMapDir[linked] == 3 || GameCanvas.trackMapDir[linked] == 0) {
                    GameCanvas.routePoints += GameCanvas.trackMapLength[linked] - ((GameCanvas.trackMapLength[linked] << 12) / GameCanvas.trackLength[linked] * targetProgress >> 12);
                    if (i != 0 && i != 3) {
                        GameCanvas.routeDistance += targetProgress + 9;
                        GameCanvas.routeEndsReversed = false;
                    } else {
                        GameCanvas.routeDistance += GameCanvas.trackLength[target] - targetProgress + 9;
                        GameCanvas.routeEndsReversed = true;
                    }
                } else {
                    GameCanvas.routePoints += (GameCanvas.trackMapLength[linked] << 12) / GameCanvas.trackLength[linked] * targetProgress >> 12;
                    if (i != 0 && i != 3) {
                        GameCanvas.routeDistance += targetProgress + 9;
                        GameCanvas.routeEndsReversed = false;
                    } else {
                        GameCanvas.routeDistance += GameCanvas.trackLength[target] - targetProgress + 9;
                        GameCanvas.routeEndsReversed = true;
                    }
                }
                return true;
            }
            // This skips going straight back into the segment just arrived on.
            if (linked == segment) {
                continue;
            }
            int pointIndex = GameCanvas.trackMapLength[linked] - 1;
            // The segment's point nearest this node is its last point if the side matches its
            // traced heading, otherwise point 0.
            if (i != GameCanvas.trackMapDir[linked]) {
                pointIndex = 0;
            }
            short endX = GameCanvas.trackMapX[linked][pointIndex];
            short endY = GameCanvas.trackMapY[linked][pointIndex];
            int cost;
            // Cost is the approximate straight-line distance to the target plus the segment's
            // length in points. Only neighbours costing less than the caller's limit are kept, and
            // each cost becomes the limit of the next call, which bounds the depth of the search.
            if ((cost = ResourceLoader.approxDistance(Math.abs(endX - targetX), Math.abs(endY - targetY), 15) + GameCanvas.trackMapLength[linked]) < limit) {
                nextLinks[i] = rawLink;
                nextPoints[i] = pointIndex;
                nextCosts[i] = cost;
                nextHeadings[i] = i;
            }
        }

        for (int j = 0; j < 4; j++) {
            for (int l = 0; l < 4; l++) {
                if (j == l || nextCosts[j] >= nextCosts[l]) {
                    continue;
                }
                int swap = nextCosts[j];
                nextCosts[j] = nextCosts[l];
                nextCosts[l] = swap;
                swap = nextLinks[j];
                nextLinks[j] = nextLinks[l];
                nextLinks[l] = swap;
                swap = nextPoints[j];
                nextPoints[j] = nextPoints[l];
                nextPoints[l] = swap;
                swap = nextHeadings[j];
                nextHeadings[j] = nextHeadings[l];
                nextHeadings[l] = swap;
            }

        }

        // Slots left empty by the loop above still hold cost 0, and cost <= 0 skips them.
        for (int k = 0; k < 4; k++) {
            if (nextCosts[k] <= 0 || !findRoute(nextLinks[k], nextPoints[k], nextHeadings[k], target, targetProgress, nextCosts[k], route)) {
                continue;
            }
            return true;
        }

        // On failure this undoes exactly what this call added to the route and its totals, so a
        // caller can try its next neighbour from a consistent state.
        GameCanvas.routeLength--;
        GameCanvas.routePoints -= addedPoints;
        GameCanvas.routeDistance -= addedDistance;
        return false;
    }

    private static int drawBadge(int segment, int progress, int frame) {
        setTilePosition(segment, progress);
        Sprite.hudSprite.drawFrame(GameCanvas.graphics, frame, 81, 280, 0);
        return 81;
    }

    private static void drawOverlays() {
        // The bonus text appears only in mode 5, and only while the current event's counter is
        // positive.
        if (GameCanvas.player.bonusCount > 0 && GameCanvas.gameMode == 5 && GameCanvas.eventCounters[GameCanvas.currentTask] > 0) {
            GameCanvas.drawText(92, 0, 120, 198, 3);
        }
        if (!GameCanvas.tutorialDone && GameCanvas.tutorialStep == 0 && GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave] == 2 && GameCanvas.state == 86) {
            GameCanvas.drawText(236, 0, 120, 160, 3);
            Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 6, GameCanvas.animFrame % 7, 120, 210, 0);
        }
        if ((GameCanvas.gameMode == 0 || GameCanvas.gameMode == 6 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 5 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 7) && GameCanvas.state == 86 && !GameCanvas.mapHidden) {
            drawBadge(GameCanvas.targetTrack, GameCanvas.targetSeg, 27);
            if (GameCanvas.targetTrack != -1 && GameCanvas.gameMode != 4 && GameCanvas.gameMode != 1 && GameCanvas.gameMode != 7) {
                drawScoreHud(96, 275);
            }
        }
        if (GameCanvas.gameMode == 5 && GameCanvas.state == 86 && GameCanvas.eventCounters[GameCanvas.currentTask] > 0) {
            byte suffix[] = null;
            try {
                // A position of 4 or more uses the same suffix as every position beyond 3. If the
                // load fails, the suffix stays null.
                if (GameCanvas.racePosition == 1) {
                    suffix = ResourceLoader.getText(250);
                } else if (GameCanvas.racePosition == 2) {
                    suffix = ResourceLoader.getText(251);
                } else if (GameCanvas.racePosition == 3) {
                    suffix = ResourceLoader.getText(252);
                } else {
                    suffix = ResourceLoader.getText(253);
                }
            } catch (Exception exception) {
            }
            GameCanvas.drawText(GameCanvas.concatText(("" + GameCanvas.racePosition).getBytes(), suffix), 0, 236, 72, 24);
        }
    }

    private static void drawScoreHud(int x, int y) {
        if (GameCanvas.targetTrack == -1 || GameCanvas.state != 86) {
            return;
        }
        int distance = distanceTo(GameCanvas.player);
        if (GameCanvas.targetTrack == GameCanvas.player.track || GameCanvas.gameMode == 5 && GameCanvas.messageTimer > 0) {
            if (GameCanvas.gameMode == 5 && GameCanvas.messageTimer > 0) {
                GameCanvas.messageTimer -= GameCanvas.frameDelta;
                int remaining;
                if ((remaining = GameCanvas.checkpointPositions[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]].length - GameCanvas.player.checkpointsPassed) > 0) {
                    if (remaining > 1) {
                        try {
                            GameCanvas.drawText(GameCanvas.concatText((remaining + " ").getBytes(), ResourceLoader.getText(39)), 0, 120, 190, 3);
                        } catch (Exception exception) {
                        }
                    } else {
                        GameCanvas.drawText(40, 0, 120, 175, 3);
                    }
                }
            }
        }
        if (GameCanvas.targetTrack == GameCanvas.player.track && (GameCanvas.gameMode != 5 || GameCanvas.player.checkpointsPassed < GameCanvas.checkpointPositions[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]].length) && (!GameCanvas.player.mirrored && GameCanvas.targetSeg < GameCanvas.player.position || GameCanvas.player.mirrored && GameCanvas.targetSeg > GameCanvas.trackLength[GameCanvas.player.track] - 1 - GameCanvas.player.position) || GameCanvas.headingBack) {
            if (GameCanvas.animFrame % 10 < 5 && GameCanvas.gameMode != 7) {
                GameCanvas.drawText(236, 0, 120, 160, 3);
                Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 6, GameCanvas.animFrame % 7, 120, 210, 0);
            }
        }
        // Show the distance and call it out as the target comes closer
        if (GameCanvas.metricUnits) {
            try {
                if (distance >= 500) {
                    // At 500 and above the value shows as thousands with one decimal, so 1250
                    // shows "1.2".
                    GameCanvas.drawText(GameCanvas.concatText((distance / 1000 + "." + distance % 1000 / 100 + " ").getBytes(), ResourceLoader.getText(246)), 1, x, y, 20);
                } else {
                    GameCanvas.drawText(GameCanvas.concatText((distance + " ").getBytes(), ResourceLoader.getText(245)), 1, x, y, 20);
                }
            } catch (Exception exception) {
            }
            // Each callout fires once as the distance falls, stepping the state 4 → 3 → 2 → -1.
            // Skipping a band, for example jumping from 600 to 150, also skips every later
            // callout.
            if (distance <= 500 && distance > 200 && GameCanvas.distanceCallout == 4) {
                GameCanvas.playVoice(31, false);
                GameCanvas.distanceCallout = 3;
            } else if (distance <= 200 && distance > 100 && GameCanvas.distanceCallout == 3) {
                GameCanvas.playVoice(32, false);
                GameCanvas.distanceCallout = 2;
            } else if (distance <= 100 && distance > 15 && GameCanvas.distanceCallout == 2) {
                GameCanvas.playVoice(33, false);
                GameCanvas.distanceCallout = -1;
            }
        } else {
            // The conversion assumes metres, so 100 gives 328 feet. At 1000 feet and above the
            // value shows as miles with one decimal using 1600 per mile, so 2400 shows "1.5".
            int feet = distance * 3937 / 1200;
            try {
                if (feet >= 1000) {
                    GameCanvas.drawText(GameCanvas.concatText((distance / 1600 + "." + distance % 1600 / 160 + " ").getBytes(), ResourceLoader.getText(248)), 1, x, y, 20);
                } else {
                    GameCanvas.drawText(GameCanvas.concatText((feet + " ").getBytes(), ResourceLoader.getText(247)), 1, x, y, 20);
                }
            } catch (Exception exception) {
            }
            if (feet <= 500 && feet > 200 && GameCanvas.distanceCallout == 4) {
                GameCanvas.playVoice(34, false);
                GameCanvas.distanceCallout = 3;
            } else if (feet <= 200 && feet > 100 && GameCanvas.distanceCallout == 3) {
                GameCanvas.playVoice(35, false);
                GameCanvas.distanceCallout = 2;
            } else if (feet <= 100 && feet > 49 && GameCanvas.distanceCallout == 2) {
                GameCanvas.playVoice(36, false);
                GameCanvas.distanceCallout = -1;
            }
        }
    }

    // Distance from the entity to the target along the planned route
    static int distanceTo(Actor entity) {
        int along = 0;
        int total = 0;
        // Distances are kept in 1/1024 fixed point: whole offsets are multiplied by 1024 and the
        // fractions added.
        if (GameCanvas.targetTrack != entity.track) {
            total = GameCanvas.routeBaseDistance;
            if (entity.routeState == 1 && entity.track != GameCanvas.player.track) {
                boolean onRoute = false;
                // Only the inner route entries are searched, skipping the first and last. An
                // entity that is off the route gets 0x0fffffff, so it counts as farther than any
                // real distance.
                for (int n = 1; n < GameCanvas.routeSegmentCount - 1; n++) {
                    if (GameCanvas.pathNodes[n] != entity.track) {
                        continue;
                    }
                    onRoute = true;
                    break;
                }
                if (!onRoute) {
                    return 0x0fffffff;
                }
                // This subtracts the length of each route segment up to and including the entity's
                // own segment. The +20 matches what findRoute adds per segment.
                for (int n = 1; n < GameCanvas.routeSegmentCount - 1; n++) {
                    total -= GameCanvas.trackLength[GameCanvas.pathNodes[n]] + 20;
                    if (GameCanvas.pathNodes[n] == entity.track) {
                        break;
                    }
                }

            }
            if (!entity.mirrored) {
                along += entity.fraction;
            } else {
                along += 1024 - entity.fraction;
            }
            along += GameCanvas.routeEndsReversed ? 1024 - GameCanvas.targetFraction : GameCanvas.targetFraction;
            if (GameCanvas.headingBack) {
                total += entity.position;
                total += GameCanvas.targetOffset;
            } else {
                total += GameCanvas.trackLength[entity.track] - entity.position + GameCanvas.targetOffset;
            }
            total = total * 1024 + along;
        } else {
            total = entity.forward() - GameCanvas.targetSeg * 1024 - GameCanvas.targetFraction;
        }
        // The final scaling turns 1/1024 units into display units: a total of 2048 becomes 10. The
        // absolute value makes the result independent of which side of the target the entity is
        // on.
        return Math.abs(total = total * 5 / 1024);
    }

    private static void drawTimer() {
        // Blink the clock while time is running low
        if (GameCanvas.timerVisible && (GameCanvas.timeLeft < 30000L && GameCanvas.lastBlinkTime - GameCanvas.timeLeft >= 1000L || GameCanvas.timeLeft < 10000L && GameCanvas.lastBlinkTime - GameCanvas.timeLeft >= 500L)) {
            GameCanvas.lastBlinkTime = GameCanvas.timeLeft;
            GameCanvas.setClip(176, 272, 64, 18);
            Sprite.hudSprite.drawFrame(GameCanvas.graphics, 26, 117, 240, 0);
            GameCanvas.timerVisible = false;
            return;
        }
        if (!GameCanvas.timerVisible) {
            GameCanvas.timerVisible = true;
        }
        if (!GameCanvas.timerRunning) {
            GameCanvas.savedTime = GameCanvas.timeLeft;
        }
        GameCanvas.setClip(176, 272, 64, 18);
        GameCanvas.updateClock();
        // When timeLeft equals 0xffff, or the event has no time limit, the clock face and digits
        // are not drawn.
        if (GameCanvas.timeLeft != 0xffffL && GameCanvas.timeLimits[GameCanvas.currentTask] != 0) {
            Sprite.hudSprite.drawFrame(GameCanvas.graphics, 62, 117, 240, 0);
        }
        if (GameCanvas.timeLeft != 0xffffL && GameCanvas.timeLimits[GameCanvas.currentTask] != 0) {
            // timeLeft is in milliseconds, so 65000 shows as "1:05".
            int seconds = (int) (GameCanvas.timeLeft % 60000L / 1000L);
            int minutes = (int) (GameCanvas.timeLeft / 60000L);
            GameCanvas.drawString("" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds, 0, 222, 276, 24);
        }
    }

    // ---- HUD panel, camera, effects ----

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
            GameCanvas.fillRect(0, 0, 240, 32);

            // just for clipping
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, 240, GameCanvas.bannerHeight);
            GameCanvas.graphics.fillRect(0, 320 - GameCanvas.bannerHeight, 240, GameCanvas.bannerHeight);

            if (GameCanvas.hudVisible && GameCanvas.hudEnabled) {
                GameRenderer.redrawHud();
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
                GameCanvas.fillRect(0, 0, 240, 32);

                // Marks every region this bit mask covers for redraw after the full background
                // repaint.
                GameCanvas.dirtyAreas |= 0x1f0f8;

                GameCanvas.drawBackground();
            }

            if ((GameCanvas.dirtyAreas & 0x1000) != 0) {
                // The bar blinks. The percent shows during the upper half of each 512-tick cycle
                // (tick & 0x1FF > 255) and is 0 otherwise. Once subTimer runs out it stays shown,
                // and the bit is cleared so it draws one last time.
                drawProgressBar(117, 240, 5, (GameCanvas.frameCount & 0x1FFL) > 255L || GameCanvas.subTimer <= 0 ? GameCanvas.subPercent : 0);
                if (GameCanvas.subTimer <= 0) GameCanvas.dirtyAreas &= ~0x1000;
            }

            // show look
            if ((GameCanvas.dirtyAreas & 0x4000) != 0) {
                int[] bounds = new int[4];
                Sprite.hudSprite.getFrameBounds(bounds, 37, 117, 240, 0);

                // getBounds fills bounds as left, top, right, bottom. Width and height are taken
                // from the differences.
                GameCanvas.setClip(bounds[0], bounds[1], bounds[2]-bounds[0], bounds[3]-bounds[1]);
                GameCanvas.drawBackground();

                // Only levels 1..5 have a frame, at 33..37. Any other level just leaves the
                // background showing.
                if (GameCanvas.shownGear > 0 && GameCanvas.shownGear <= 5) {
                    Sprite.hudSprite.drawFrame(GameCanvas.graphics, 33+GameCanvas.shownGear-1, 117, 240, 0);
                }
                GameCanvas.dirtyAreas &= ~0x4000;
            }

            // show cur-view
            if (Sprite.lookTimer > 0) {
                // Cycles 6 frames, changing every 100 ticks.
                Sprite.drawLooping(Sprite.hudSprite, GameCanvas.shownGear+1, 117, 240, ((int)GameCanvas.frameCount/100) % 6, 6);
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
                    GameCanvas.trooperAnim.drawFrame(GameCanvas.graphics, 0, 0, 232, 0);
                }

                // arrow
                GameCanvas.trooperAnim.drawFrame(GameCanvas.graphics, ((GameCanvas.metricUnits) ? 5 : 4), 0, 232, 0);

                GameRenderer.redrawHud();
            }

            // paint progress warnings
            if (GameCanvas.gameMode == 1 && GameCanvas.taskItems[0] != null) {
                // Warnings are shown at or above 20% of the target and above 80%. Below 20%, or
                // once the low warning is latched, the else branch runs. warningTimer builds up
                // over 3000 ms before a warning shows, then counts down while it is shown.
                if (GameCanvas.progress[GameCanvas.currentTask] >= 2*GameCanvas.progressTarget[GameCanvas.currentTask]/10 && !GameCanvas.lowWarning) {
                    if (GameCanvas.progress[GameCanvas.currentTask] > 8*GameCanvas.progressTarget[GameCanvas.currentTask]/10 || GameCanvas.highWarning) {
                        if (GameCanvas.warningTimer > 3000 || GameCanvas.highWarning) {
                            GameCanvas.warningTimer -= GameCanvas.frameDelta;
                            GameCanvas.highWarning = true;

                            GameCanvas.setClip(0, 0, 240, 320);
                            Sprite.hudSprite.drawFrame(GameCanvas.graphics, 31, 15, 198, 0);
                            GameCanvas.drawText(30, 0, 120, 198, 3);
                            Sprite.hudSprite.drawFrame(GameCanvas.graphics, 31, 225, 198, 0);
                        } else {
                            GameCanvas.warningTimer += GameCanvas.frameDelta;
                        }
                    }
                } else {
                    if (GameCanvas.warningTimer > 3000 || GameCanvas.lowWarning) {
                        GameCanvas.warningTimer -= GameCanvas.frameDelta;
                        GameCanvas.lowWarning = true;

                        GameCanvas.setClip(0, 0, 240, 320);
                        Sprite.hudSprite.drawFrame(GameCanvas.graphics, 31, 10, 198, 0);
                        GameCanvas.drawText(29, 0, 120, 198, 3);
                        Sprite.hudSprite.drawFrame(GameCanvas.graphics, 31, 230, 198, 0);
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
                if ((GameCanvas.wave == GameCanvas.stageWaveCounts[GameCanvas.stage]-1 && GameCanvas.state == 86) || GameCanvas.state == 71) {
                    GameCanvas.drawAlarm();
                } else {
                    GameRenderer.drawHealthBar();
                }
            }
            GameCanvas.setClip(0, 0, 240, 320); // drawHealthBar leaves its own clip

            // team routine
            if (GameCanvas.dirtyAreas != 0) {
                // Team state is drawn only while running (state 86) with the task not paused, not
                // a point task, not already at the route task's location, with a valid level and
                // the 0x800 dirty bit set.
                if ((GameCanvas.state == 86) && (!(GameCanvas.gameMode == 1 && GameCanvas.pathHidden) && !(GameCanvas.gameMode == 2 && GameCanvas.pathHidden)) && (GameCanvas.gameMode != 7)
                     && (GameCanvas.gameMode != 4 || GameCanvas.trackGroup[GameCanvas.player.track] != GameCanvas.groupTargets[GameCanvas.currentTask])
                     && (GameCanvas.targetTrack != 255) && (GameCanvas.targetTrack >= 0)
                     && (GameCanvas.dirtyAreas & 0x800) != 0) {
                    // show team state
                    if ((GameCanvas.turnArrowFlags & 1) != 0) {
                        if (GameCanvas.otherTurnPicked) {
                            if (GameCanvas.effectsEnabled) {
                                GameCanvas.playEffect(48,
                                                16384,
                                                16267312,
                                                2,
                                                null,
                                                false);
                            }
                            Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 0, GameCanvas.animFrame%7, 120, 210, 0);
                        } else {
                            if (GameCanvas.effectsEnabled) {
                                GameCanvas.playEffect(46,
                                                16384,
                                                16560708,
                                                3,
                                                null,
                                                false);
                            }
                            Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 3, GameCanvas.animFrame%7, 120, 210, 0);
                        }
                    }
                    if ((GameCanvas.turnArrowFlags & 4) != 0) {
                        if (GameCanvas.otherTurnPicked) {
                            if (GameCanvas.effectsEnabled) {
                                GameCanvas.playEffect(49,
                                                16384,
                                                16267312,
                                                2,
                                                null,
                                                false);
                            }
                            Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 2, GameCanvas.blinkFrame%7, 120, 210, 0);
                        } else {
                            if (GameCanvas.effectsEnabled) {
                                GameCanvas.playEffect(47,
                                                16384,
                                                16560708,
                                                3,
                                                null,
                                                false);
                            }
                            Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 5, GameCanvas.blinkFrame%7, 120, 210, 0);
                        }
                    }
                    if ((GameCanvas.turnArrowFlags & 2) != 0) {
                        Sprite.turnPromptSprite.drawFrame(GameCanvas.graphics, 1, GameCanvas.animFrame%7, 120, 185, 0);
                    }
                }
                // draw the distance, highlighted while the look blinks
                {
                    // Saved and restored so the temporary highlight stays limited to this number.
                    int savedColorIndex = GameCanvas.sprites[0].colorIndex;
                    // The highlight shows during the lower half of each 1024-unit period of
                    // lookTimer.
                    if (Sprite.lookTimer > 0 && (Sprite.lookTimer & 0x3ff) <= 511) GameCanvas.sprites[0].colorIndex = 1;
                    if (GameCanvas.hudVisible && GameCanvas.hudEnabled) { GameRenderer.drawNumber(Math.abs(GameCanvas.toDisplayDistance(GameCanvas.player.position)), -1, 0, 0, 55, 207, 24); }
                    GameCanvas.sprites[0].colorIndex = savedColorIndex;
                }
                GameCanvas.dirtyAreas &= ~0x10000;
            }

            { int nX, nY, nW;
                // The timer is hidden when there is no limit, or when timeLeft is the sentinel
                // 65535. The cleared strip is then widened to cover the timer area too.
                boolean bShowTimer = ((GameCanvas.timerForced || 11 != GameCanvas.gameMode) && GameCanvas.state == 86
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
            if (((GameCanvas.chapter == 0 && (GameCanvas.stage > 1 || (GameCanvas.stage == 1 && GameCanvas.wave >= 3))
                || GameCanvas.chapter > 0)) && !GameCanvas.survivalMode
                || (GameCanvas.player.energy > 0 && GameCanvas.gameMode == 5)) {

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
                    GameCanvas.sprites[0].colorIndex = 1;
                }
                // The highlight always ends reset, whatever branch ran.
                GameCanvas.sprites[0].colorIndex = 0;
            }

            {
                drawHud(true);
            }

            if (GameCanvas.targetTrack != -1) {
                // show talk every 15s
                if (GameCanvas.currentTime - GameCanvas.lastTalkTime >= 15000L && GameCanvas.talkIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] != 0) {
                    GameCanvas.showTalk(GameCanvas.talkIds[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]], true);
                    GameCanvas.lastTalkTime = GameCanvas.currentTime;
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
                if (GameCanvas.gameMode == 4) GameRenderer.drawExpBar();
                else if (GameCanvas.gameMode == 1) GameCanvas.drawTailGauge(); // in charge of stickTips
                else if (GameCanvas.gameMode == 7) GameRenderer.drawTimerBar(); // point task
                else if (GameCanvas.gameMode == 3) {
                    if (GameCanvas.taskTargets[GameCanvas.currentTask] == 0) {
                        GameRenderer.drawBottomMenu();
                    } else { // show the found count
                        if (!GameCanvas.taskItems[0].done && GameCanvas.taskItems[0].foundCount >= 0) {
                            try {
                                byte[] msg;
                                // Singular text when exactly one item is found, plural otherwise.
                                if (1 == GameCanvas.taskItems[0].foundCount) {
                                    msg = GameCanvas.concatText(Resources.getText(238),
                                            ((" " + GameCanvas.taskItems[0].foundCount).getBytes()));
                                } else {
                                    msg = GameCanvas.concatText(Resources.getText(237),
                                            ((" " + GameCanvas.taskItems[0].foundCount).getBytes()));
                                }
                                // Clip width follows the text, plus 20 px of margin.
                                GameCanvas.setClip(86, 35, GameCanvas.getTextWidth(msg, 1, 0) + 20, 15);
                                GameCanvas.drawText(msg, 1, 86, 35, 20);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (GameCanvas.gameMode == 6) {
                    // A zero target shows 0 and avoids dividing by zero. Any nonzero progress
                    // shows at least 1%.
                    GameRenderer.drawProgressBar(GameCanvas.progressTarget[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] == 0 ?  0 :
                        Math.max(GameCanvas.progress[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]] == 0 ? 0 : 1, GameCanvas.progress[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]*100/GameCanvas.progressTarget[GameCanvas.stageMissions[GameCanvas.stage][GameCanvas.wave]]));
                }
                GameCanvas.refreshWheel = false;
            }

            // restore clip
            GameCanvas.setClip(0, 0, 240, 320);

            {   // draw dashboard
                // Needle end on a 13-pixel radius around (16,215). sineTable is read as 12-bit
                // fixed point, hence *13>>12. The index wraps with & 0x7FF, so the table needs
                // 2048 entries. 512-angle gives the cosine.
                int nX = 16 + (Resources.sinTable[((GameCanvas.dialAngle) & 0x7FF)]*13>>12);
                int nY = 215 + (Resources.sinTable[((512-GameCanvas.dialAngle) & 0x7FF)]*13>>12);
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
                // Score is scaled by 5 or 16 and shown as whole/1024. The decimal digit is the
                // remainder's tenths (remainder*10/1024), so 2048*16 = 32768 shows "32.0".
                GameCanvas.drawText(GameCanvas.concatText(GameCanvas.concatText(" ".getBytes(),
                        Resources.getText(28)),
                        GameCanvas.concatText(((":"
                            + "  "+GameCanvas.score*((GameCanvas.metricUnits)?5:16)/1024+"."+(GameCanvas.score*((GameCanvas.metricUnits)?5:16)%1024*10/1024)+"  ").getBytes()),
                            Resources.getText((GameCanvas.metricUnits)?245:247))),
                    1, 160, 286, 17);
            } else if (GameCanvas.failShown) {
                GameCanvas.sprites[0].colorIndex = 0;
                GameCanvas.drawText(27, 0, 160, 276, 17);

                GameCanvas.drawText(GameCanvas.concatText(GameCanvas.concatText(" ".getBytes(),
                        Resources.getText(28)),
                        GameCanvas.concatText(((":"
                            + "  "+GameCanvas.score*((GameCanvas.metricUnits)?5:16)/1024+"."+(GameCanvas.score*((GameCanvas.metricUnits)?5:16)%1024*10/1024)+"  ").getBytes()),
                        Resources.getText((GameCanvas.metricUnits)?245:247))),1, 160, 289, 17);
            }

            GameCanvas.sprites[0].colorIndex = 0;
        } else {
            // Resets so the fail text waits for failShown to be set again after the next failure.
            GameCanvas.failShown = false;
        }
    }

    // draws frame nIdx filled to nPercent of its width over the bar background
    private static void drawProgressBar(int nX, int nY, int nIdx, int nPercent) {
        int[] bounds = new int[4];

        Sprite.hudSprite.getFrameBounds(bounds, nIdx, nX, nY, 0);
        // Fill width as a share of the frame width. 50% of 80 px is 40. Any positive percent shows
        // at least 1 px.
        int nW1 = (bounds[2]-bounds[0])*nPercent/100;
        if (nPercent > 0 && nW1 == 0) nW1 = 1;
        GameCanvas.graphics.setClip(bounds[0], bounds[1], bounds[2]-bounds[0], bounds[3]-bounds[1]);
        // Bar background frames are drawn under the full clip first, then the clip is narrowed to
        // the filled width.
        Sprite.hudSprite.drawFrame(GameCanvas.graphics, 1, 117, 240, 0);
        Sprite.hudSprite.drawFrame(GameCanvas.graphics, 4, 117, 240, 0);
        GameCanvas.graphics.setClip(bounds[0], bounds[1], nW1, bounds[3]-bounds[1]);
        Sprite.hudSprite.drawFrame(GameCanvas.graphics, nIdx, nX, nY, 0);
    }

    static void updateCamera(int nFrameElapsed) {
        int nAdd = 0;


        // The base angle is 1024. The path offset of 0..1024, or 1280 at the end stage, is added
        // on top.
        GameCanvas.dialAngle = (0 + 1*1024);

        // Index at least 1, so checkpoints[nAdd-1] and checkpoints[nAdd] are both valid. The
        // checkpoint array must hold index checkpoint.
        nAdd = (1 > Sprite.checkpoint) ? 1 : Sprite.checkpoint;

        short[] checkpoints = GameCanvas.player.checkpoints;
        short nPrev = checkpoints[nAdd-1];
        short nNext = checkpoints[nAdd];
        int     nSincePrev = GameCanvas.player.position - nPrev;
        if (GameCanvas.player.stage >= 3) {
            // camera at end
            nAdd = 1280;
        } else {
            // calc val
            nAdd = nSincePrev*1024/(nNext - nPrev);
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
        GameCanvas.sprites[0].colorIndex = 1;
            GameCanvas.drawString(("$"+ GameCanvas.formatInt(GameCanvas.bonusAmount)), 0, GameCanvas.popupX, GameCanvas.popupY, 20);
        GameCanvas.sprites[0].colorIndex = 0;
        GameCanvas.bonusTimer += GameCanvas.frameDelta;
    }
}
