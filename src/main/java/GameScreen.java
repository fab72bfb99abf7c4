import javax.microedition.lcdui.Image;

final class GameScreen {

    /**
     * Each segment joins vertex seg to vertex seg + 1, so the vert arrays need cnt + 1 entries.
     * The span arrays also need cnt + 1, because the slot after the last segment is written once
     * the loop ends.
     */
    private static void drawHorizon() {
        /* draws the scaled image spans between consecutive projected vertices, one scanline at a time */
        int column = GameCanvas.columnBase;
        // Seven segments normally. When phase is non-negative two more are added and every visible
        // segment goes to drawColumn instead of the image scanline path.
        int cnt = 7;
        // clipBottom starts at the screen height and only moves up. Each segment lowers it to the
        // highest row it drew, so later segments can't overwrite rows already filled.
        GameCanvas.clipBottom = 240;
        GameCanvas.spanX = 240;
        // Horizontal window for the first segment. Each segment copies the current
        // spanX/spanY/spanHeight into its own slot before drawing, so the window a segment sees is
        // whatever earlier segments left.
        GameCanvas.spanY = 0 - GameCanvas.scrollOffset;
        GameCanvas.spanHeight = 240;
        int start = 0;
        GameCanvas.prepareFrame();
        GameCanvas.graphics.setColor(0xff0000);
        // Must run before the loop so the extra two segments are counted. The phase test inside
        // the loop uses the same flag.
        if (GameCanvas.phase >= 0) cnt += 2;
        for (int seg = 0; seg < cnt; seg++) {
            if (GameCanvas.phase < 0) {
                // A group id of 0, or one equal to the current layer's size, marks the segment
                // whose sprite depth fixes the camera bias. If several match, the last one wins.
                if (GameCanvas.groupIds[seg] == GameCanvas.levelSizes[GameCanvas.level.layer]
                        || GameCanvas.groupIds[seg] == 0) {
                    GameCanvas.cameraBias = -GameCanvas.spriteY[seg];
                }
            }
            // A zero depth at either end means that vertex wasn't projected. The segment is
            // skipped, but column still advances so it stays in step with seg.
            if (GameCanvas.vertDepth[seg] != 0 && GameCanvas.vertDepth[seg + 1] != 0) {
                GameCanvas.spanXs[seg] = GameCanvas.spanX;
                GameCanvas.spanYs[seg] = GameCanvas.spanY;
                GameCanvas.spanHeights[seg] = GameCanvas.spanHeight;
                GameCanvas.startX = GameCanvas.vertX[seg];
                GameCanvas.startY = GameCanvas.vertY[seg];
                GameCanvas.startDepth = GameCanvas.vertDepth[seg];
                GameCanvas.endX = GameCanvas.vertX[seg + 1];
                GameCanvas.endY = GameCanvas.vertY[seg + 1];
                GameCanvas.endDepth = GameCanvas.vertDepth[seg + 1];
                boolean inRange = true;
                // Image spans are drawn only for columns inside the current layer and only when
                // phase is negative. Anything else falls through to drawColumn.
                if (!(column >= 0 && column < GameCanvas.levelSizes[GameCanvas.level.layer]
                        && GameCanvas.phase < 0)) {
                    inRange = false;
                }
                if (GameCanvas.phase >= 0) {
                    drawColumn(seg);
                } else if (GameCanvas.startY < GameCanvas.endY) {
                    GameCanvas.spanX = Math.min(GameCanvas.startY, GameCanvas.spanX);
                    GameCanvas.spanXs[seg] = GameCanvas.spanX;
                } else if (GameCanvas.startY >= GameCanvas.endY) {
                    GameCanvas.scanX = GameCanvas.startY;
                    // The clamp to clipBottom keeps this segment from drawing over rows that a
                    // nearer segment already covered. The clamp to 239 keeps it on screen.
                    if (GameCanvas.scanX >= GameCanvas.clipBottom) {
                        GameCanvas.scanX = GameCanvas.clipBottom - 1;
                    } else if (GameCanvas.scanX >= 240) {
                        GameCanvas.scanX = 239;
                    }
                    // Rows above 32 are never filled by this path, whatever the vertex says.
                    GameCanvas.endY = Math.max(GameCanvas.endY, 32);
                    // Needs at least one row between the clamped start and end, and a non-empty
                    // window for this segment.
                    if (GameCanvas.scanX >= GameCanvas.endY && GameCanvas.spanHeights[seg] > 0) {
                        if (inRange) {
                            // 16.16 fixed-point step per scanline. The divisor is one more row
                            // than the signed height, to step per row walking up. For example,
                            // endX - startX = 40 and endY - startY = -9 give (40 << 16) / -10 =
                            // -262144, which is -4.0. fracA then grows by 4 pixels per row as
                            // scanX counts down. A divisor of zero would need endY - startY = 1,
                            // which the rising-segment branch above already excludes.
                            GameCanvas.stepA = ((GameCanvas.endX - GameCanvas.startX) << 16)
                                    / ((GameCanvas.endY - GameCanvas.startY) - 1);
                            GameCanvas.stepB = ((GameCanvas.endDepth - GameCanvas.startDepth) << 16)
                                    / ((GameCanvas.endY - GameCanvas.startY) - 1);
                            // Starts the interpolation at scanX rather than startY, since scanX
                            // may already have been pulled up by the clip. The step is multiplied
                            // by the rows skipped.
                            GameCanvas.fracA = (GameCanvas.startX << 16)
                                    + ((GameCanvas.scanX - GameCanvas.startY) * GameCanvas.stepA);
                            GameCanvas.fracB = (GameCanvas.startDepth << 16)
                                    + ((GameCanvas.scanX - GameCanvas.startY) * GameCanvas.stepB);
                            // Skip drawing when the trims leave no visible width. clipBottom still
                            // moves to endY so the rows count as covered.
                            if (GameCanvas.trimStart + GameCanvas.trimEnd < GameCanvas.maxWidth) {
                                // Only the first image set is used for these spans.
                                Image[] images = GameCanvas.sceneImages[0];
                                while (GameCanvas.scanX >= GameCanvas.endY) {
                                    // Depth picks the image: (depth - 22) >> 2. For example, depth
                                    // 30 gives index 2. Only the upper end is clamped, to the last
                                    // image, so depths below 22 give a negative index.
                                    GameCanvas.imageIndex = GameCanvas.fracB >> 16;
                                    int rowDepth = GameCanvas.imageIndex;
                                    GameCanvas.imageIndex -= 22;
                                    GameCanvas.imageIndex >>= 2;
                                    if (GameCanvas.imageIndex >= images.length - 1) {
                                        GameCanvas.imageIndex = images.length - 1;
                                    }
                                    int imageWidth = images[GameCanvas.imageIndex].getWidth();
                                    int doubleWidth = imageWidth * 2;
                                    // The span is twice the image width, narrowed by the row's
                                    // depth. A 40-pixel image at depth 30 gives 80 - 30 = 50
                                    // pixels, centred on fracA.
                                    int spanWidth = doubleWidth - rowDepth;
                                    int spanLeft = (GameCanvas.fracA >> 16) - (spanWidth >> 1);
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
                                    GameCanvas.delta = destX - GameCanvas.spanYs[seg];
                                    if (GameCanvas.delta < 0) {
                                        srcWidth += GameCanvas.delta;
                                        srcX -= GameCanvas.delta;
                                        destX = GameCanvas.spanYs[seg];
                                    }
                                    // Right clip. Only the width shrinks, because the left edge is
                                    // already fixed.
                                    GameCanvas.delta = (GameCanvas.spanYs[seg]
                                            + GameCanvas.spanHeights[seg]) - (destX + srcWidth);
                                    if (GameCanvas.delta < 0) {
                                        srcWidth += GameCanvas.delta;
                                    }
                                    if (srcWidth > 0) {
                                        int frameWidth = images[GameCanvas.imageIndex].getWidth();
                                        // The span is twice the image width, so any source range
                                        // past frameWidth is taken from the mirrored copy. That
                                        // part is drawn first at its own x, and then srcWidth is
                                        // cut back to the unmirrored remainder.
                                        if (srcX + srcWidth > frameWidth) {
                                            // the part past the image's right edge is drawn mirrored
                                            int wrapX = (destX + frameWidth) - srcX;
                                            // Mirrored source x: an offset of k past the right
                                            // edge maps to frameWidth - k, minus the width drawn.
                                            int wrapSrcX = (frameWidth * 2) - (srcX + srcWidth);
                                            GameCanvas.drawImageSpan(GameCanvas.graphics,
                                                    images[GameCanvas.imageIndex], wrapSrcX, 0,
                                                    frameWidth - wrapSrcX, 1, 2, wrapX, GameCanvas.scanX, 20);
                                            srcWidth = frameWidth - srcX;
                                        }
                                        GameCanvas.drawImageSpan(GameCanvas.graphics,
                                                images[GameCanvas.imageIndex], srcX, 0, srcWidth, 1, 0,
                                                destX, GameCanvas.scanX, 20);
                                    }
                                    // The walk goes upward one row at a time, and both fixed-point
                                    // accumulators step back in the same direction.
                                    GameCanvas.scanX--;
                                    GameCanvas.fracA -= GameCanvas.stepA;
                                    GameCanvas.fracB -= GameCanvas.stepB;
                                }
                                // After a full walk scanX sits one above the last row drawn, so
                                // this marks the new lowest free row for the next segment.
                                GameCanvas.clipBottom = GameCanvas.scanX + 1;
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
        GameCanvas.spanYs[start + cnt] = GameCanvas.spanY;
        GameCanvas.spanHeights[start + cnt] = GameCanvas.spanHeight;
    }

    /**
     * Works through up to commandCount pending requests. Each pass consumes one request bit from
     * pendingFlags, in the order bit 1, bit 2, bits 4/8, bit 16. A pass finding none skips with
     * continue.
     */
    private static void processCommands() throws Exception {
        /* resolves each pending command and draws its polygons or its scaled sprite */
        for (int k = 0; k < GameCanvas.commandCount; k++) {
            // The checks are an else-if chain, so when several bits are set only the first in this
            // order is handled per pass.
            if ((GameCanvas.pendingFlags & 1) != 0) {
                GameCanvas.command = GameCanvas.comboTable[GameCanvas.level.layer][GameCanvas.tick];
                // and-ing with -2 (all bits but the lowest) clears bit 1. In the same way -3, -5
                // and -9 clear bits 2, 4 and 8.
                GameCanvas.pendingFlags &= -2;
            } else if ((GameCanvas.pendingFlags & 2) != 0) {
                // 12288 is 0x3000, the type nibble for polygon sprites. The low bits come from one
                // of two frame ids, and the choice depends on scene type 5 and whether the level
                // index is before the last frame of the current scene's table.
                GameCanvas.command = 12288
                        | ((GameCanvas.sceneType == 5
                                && GameCanvas.level.index < GameCanvas.frameTables[GameCanvas.sceneMap[GameCanvas.sceneRow][GameCanvas.sceneCol]].length - 1)
                                        ? GameCanvas.frameFlagA : GameCanvas.frameFlagB);
                GameCanvas.pendingFlags &= -3;
            } else if ((GameCanvas.pendingFlags & 4) != 0 || (GameCanvas.pendingFlags & 8) != 0) {
                // Also a polygon-sprite command. The id comes from table A, B or C by flag bits 16
                // and 32. Table C has two entries, chosen by tick parity, which mirroring inverts.
                GameCanvas.command = 12288
                        | (((GameCanvas.flagsMask & 16) != 0)
                                ? GameCanvas.frameDataA[GameCanvas.frameOffset]
                                : (((GameCanvas.flagsMask & 32) != 0)
                                        ? GameCanvas.frameDataB[GameCanvas.frameOffset]
                                        : GameCanvas.frameDataC[GameCanvas.frameOffset][(GameCanvas.level.mirrored
                                                ? (GameCanvas.tick + 1) : GameCanvas.tick) & 1]));
                // Bit 4 differs from bit 8 only by setting 2048, the flip-x bit. Both clear their
                // own bit.
                if ((GameCanvas.pendingFlags & 4) != 0) {
                    GameCanvas.command |= 2048;
                    GameCanvas.pendingFlags &= -5;
                } else if ((GameCanvas.pendingFlags & 8) != 0) {
                    GameCanvas.pendingFlags &= -9;
                }
            } else if ((GameCanvas.pendingFlags & 16) != 0) {
                GameCanvas.command = GameCanvas.comboTable[GameCanvas.level.layer][GameCanvas.tick];
                GameCanvas.pendingFlags &= -2;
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
                    GameCanvas.spriteId = GameCanvas.command & 2047;
                    GameCanvas.baseDepth = 0;
                    // The frame blob holds 11-short records read one by one into frameBuf. Field 0
                    // is the record kind, field 1 holds flags, and fields 2 to 10 hold three
                    // vertices of (x, blend, z).
                    for (GameCanvas.frameIndex = 0; GameCanvas.frameIndex < GameCanvas.frameCounts[GameCanvas.spriteId]; GameCanvas.frameIndex++) {
                        GameCanvas.copyBytes(GameCanvas.frameBlobs[GameCanvas.spriteId], GameCanvas.frameBuf, GameCanvas.frameIndex * 11, 0, 11);
                        if (GameCanvas.frameBuf[0] == 0) {
                            // A kind-0 record sets the depth for the records after it by packing
                            // three fields: buf4 + (buf3 << 8) + (buf2 << 16). For example, 3, 2,
                            // 1 gives 0x010203 = 66051. It stays 0 until such a record appears.
                            GameCanvas.baseDepth = 0
                                    + GameCanvas.frameBuf[4] + (GameCanvas.frameBuf[3] << 8)
                                    + (GameCanvas.frameBuf[2] << 16);
                        } else if (GameCanvas.frameBuf[0] == 1) {
                            // A kind-1 record is a quad: vertex A plus deltas. The deltas and the
                            // original vertex are saved first, because the buffer is rewritten
                            // twice, once for each triangle.
                            short dx0 = GameCanvas.frameBuf[5];
                            short dy0 = GameCanvas.frameBuf[6];
                            short dz0 = GameCanvas.frameBuf[7];
                            GameCanvas.tmpA = GameCanvas.frameBuf[2];
                            GameCanvas.tmpB = GameCanvas.frameBuf[3];
                            GameCanvas.tmpC = GameCanvas.frameBuf[4];
                            // First triangle: A, A + (0, dy, dz), A + (dx, dy, dz).
                            GameCanvas.frameBuf[5] = GameCanvas.frameBuf[2];
                            GameCanvas.frameBuf[6] = (short) (GameCanvas.frameBuf[3] + dy0);
                            GameCanvas.frameBuf[7] = (short) (GameCanvas.frameBuf[4] + dz0);
                            GameCanvas.frameBuf[8] = (short) (GameCanvas.frameBuf[2] + dx0);
                            GameCanvas.frameBuf[9] = (short) (GameCanvas.frameBuf[3] + dy0);
                            GameCanvas.frameBuf[10] = (short) (GameCanvas.frameBuf[4] + dz0);
                            // Blend weights are in 1/1024 units. Mirroring uses the complement,
                            // 1024 - w. The clip test gets the already-mirrored weights plus
                            // offsetZ.
                            int dpy0 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[3]) : GameCanvas.frameBuf[3];
                            int dpy1 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[6]) : GameCanvas.frameBuf[6];
                            int dpy2 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[9]) : GameCanvas.frameBuf[9];
                            // When flag 1024 is clear the triangle is always drawn. When it is
                            // set, the triangle is drawn only if isClipped returns false.
                            if ((GameCanvas.frameBuf[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.frameBuf[2] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[4] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[5] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[7] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[8] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy2 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[10] + GameCanvas.spriteY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.level.mirrored) {
                                    // Mirroring is written into the buffer here, after the clip
                                    // test, because the blends below read the buffer.
                                    GameCanvas.frameBuf[3] = (short) (1024 - GameCanvas.frameBuf[3]);
                                    GameCanvas.frameBuf[6] = (short) (1024 - GameCanvas.frameBuf[6]);
                                    GameCanvas.frameBuf[9] = (short) (1024 - GameCanvas.frameBuf[9]);
                                }
                                if (GameCanvas.flipX) {
                                    // Each coordinate is the record value plus a linear blend
                                    // between slots spriteSlot and spriteSlot + 1, weighted by
                                    // w/1024. For example, w = 256 with slot values 100 and 500
                                    // gives 500 * 256 / 1024 + 100 * 768 / 1024 = 125 + 75 = 200.
                                    // Flip negates only the record's own x, not the blended part.
                                    GameCanvas.vx = (-GameCanvas.frameBuf[2]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.frameBuf[5]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.frameBuf[8]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.frameBuf[2] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.frameBuf[5] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.frameBuf[8] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                }
                                // The middle coordinate has no record offset: it comes purely from
                                // the spriteZ blend.
                                GameCanvas.sx = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.frameBuf[4] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.frameBuf[7] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.frameBuf[10] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.drawTriangle(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.baseDepth, 0, true);
                                // The saved vertex is restored because the first triangle
                                // overwrote fields 3 to 10 and possibly mirrored field 3.
                                GameCanvas.frameBuf[2] = (short) GameCanvas.tmpA;
                                GameCanvas.frameBuf[3] = (short) GameCanvas.tmpB;
                                GameCanvas.frameBuf[4] = (short) GameCanvas.tmpC;
                                // Second triangle: A, A + (dx, 0, 0), A + (dx, dy, dz). Together
                                // with the first triangle it covers the quad along the shared
                                // diagonal.
                                GameCanvas.frameBuf[5] = (short) (GameCanvas.frameBuf[2] + dx0);
                                GameCanvas.frameBuf[6] = GameCanvas.frameBuf[3];
                                GameCanvas.frameBuf[7] = GameCanvas.frameBuf[4];
                                GameCanvas.frameBuf[8] = (short) (GameCanvas.frameBuf[2] + dx0);
                                GameCanvas.frameBuf[9] = (short) (GameCanvas.frameBuf[3] + dy0);
                                GameCanvas.frameBuf[10] = (short) (GameCanvas.frameBuf[4] + dz0);
                                // The mirroring is applied again because the restore brought back
                                // unmirrored weights. The clip test isn't repeated, so the second
                                // half draws whenever the first passed.
                                if (GameCanvas.level.mirrored) {
                                    GameCanvas.frameBuf[3] = (short) (1024 - GameCanvas.frameBuf[3]);
                                    GameCanvas.frameBuf[6] = (short) (1024 - GameCanvas.frameBuf[6]);
                                    GameCanvas.frameBuf[9] = (short) (1024 - GameCanvas.frameBuf[9]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.frameBuf[2]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.frameBuf[5]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.frameBuf[8]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.frameBuf[2] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.frameBuf[5] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.frameBuf[8] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.frameBuf[4] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.frameBuf[7] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.frameBuf[10] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.drawTriangle(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.baseDepth, 0, true);
                            }
                        } else if (GameCanvas.frameBuf[0] == 2) {
                            // A kind-2 record is a single triangle taken directly from the
                            // record's three vertices.
                            int dpy0 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[3]) : GameCanvas.frameBuf[3];
                            int dpy1 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[6]) : GameCanvas.frameBuf[6];
                            int dpy2 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[9]) : GameCanvas.frameBuf[9];
                            if ((GameCanvas.frameBuf[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.frameBuf[2] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[4] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[5] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[7] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[8] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy2 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[10] + GameCanvas.spriteY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.level.mirrored) {
                                    GameCanvas.frameBuf[3] = (short) (1024 - GameCanvas.frameBuf[3]);
                                    GameCanvas.frameBuf[6] = (short) (1024 - GameCanvas.frameBuf[6]);
                                    GameCanvas.frameBuf[9] = (short) (1024 - GameCanvas.frameBuf[9]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.frameBuf[2]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.frameBuf[5]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = (-GameCanvas.frameBuf[8]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.frameBuf[2] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.frameBuf[5] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                    GameCanvas.vz = GameCanvas.frameBuf[8] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[9]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.sz = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.frameBuf[4] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.frameBuf[7] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.tz = GameCanvas.frameBuf[10] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[9]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[9]))
                                                / 1024);
                                GameCanvas.drawTriangle(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vz,
                                        GameCanvas.sz, GameCanvas.tz, GameCanvas.baseDepth, 0, true);
                            }
                        } else if (GameCanvas.frameBuf[0] == 3) {
                            // A kind-3 record has only two vertices. The second is passed twice to
                            // isClipped and drawTriangle, and drawTriangle gets mode 4 instead of
                            // 0.
                            int dpy0 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[3]) : GameCanvas.frameBuf[3];
                            int dpy1 = GameCanvas.level.mirrored ? (1024 - GameCanvas.frameBuf[6]) : GameCanvas.frameBuf[6];
                            if ((GameCanvas.frameBuf[1] & 1024) == 0 || !GameCanvas.isClipped(
                                    GameCanvas.frameBuf[2] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy0 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[4] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[5] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[7] + GameCanvas.spriteY[GameCanvas.spriteSlot],
                                    GameCanvas.frameBuf[5] + GameCanvas.spriteX[GameCanvas.spriteSlot],
                                    dpy1 + GameCanvas.offsetZ,
                                    GameCanvas.frameBuf[7] + GameCanvas.spriteY[GameCanvas.spriteSlot])) {
                                if (GameCanvas.level.mirrored) {
                                    GameCanvas.frameBuf[3] = (short) (1024 - GameCanvas.frameBuf[3]);
                                    GameCanvas.frameBuf[6] = (short) (1024 - GameCanvas.frameBuf[6]);
                                }
                                if (GameCanvas.flipX) {
                                    GameCanvas.vx = (-GameCanvas.frameBuf[2]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = (-GameCanvas.frameBuf[5]) + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                } else {
                                    GameCanvas.vx = GameCanvas.frameBuf[2] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[3]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                    / 1024);
                                    GameCanvas.vy = GameCanvas.frameBuf[5] + ((GameCanvas.spriteX[GameCanvas.spriteSlot + 1]
                                            * GameCanvas.frameBuf[6]) / 1024)
                                            + ((GameCanvas.spriteX[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                    / 1024);
                                }
                                GameCanvas.sx = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.sy = ((GameCanvas.spriteZ[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteZ[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.tx = GameCanvas.frameBuf[4] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[3]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[3]))
                                                / 1024);
                                GameCanvas.ty = GameCanvas.frameBuf[7] + ((GameCanvas.spriteY[GameCanvas.spriteSlot + 1]
                                        * GameCanvas.frameBuf[6]) / 1024)
                                        + ((GameCanvas.spriteY[GameCanvas.spriteSlot] * (1024 - GameCanvas.frameBuf[6]))
                                                / 1024);
                                GameCanvas.drawTriangle(GameCanvas.vx, GameCanvas.sx, GameCanvas.tx,
                                        GameCanvas.vy, GameCanvas.sy, GameCanvas.ty, GameCanvas.vy,
                                        GameCanvas.sy, GameCanvas.ty, GameCanvas.baseDepth, 4, true);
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
                    GameCanvas.vx += GameCanvas.offsetX;
                    GameCanvas.tx = GameCanvas.spriteDist[GameCanvas.tmpA] + GameCanvas.offsetY;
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
                    if (GameCanvas.viewMode == 3
                            && GameCanvas.tick <= GameCanvas.level.speed + GameCanvas.jumpTable[GameCanvas.level.bank][3]) {
                        GameCanvas.focusX = GameCanvas.vx;
                        GameCanvas.focusY = GameCanvas.sx;
                    }
                    GameRenderer.drawSprite(22 + GameCanvas.tmpA, GameCanvas.frameScale,
                            GameCanvas.vx, GameCanvas.sx, 0);
                }
            }
        }
    }
}
