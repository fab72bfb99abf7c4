import javax.microedition.lcdui.Image;

final class GameScreen {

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
			Game.slotIndex = slot - step;
			if (Game.slotIndex < Game.slotStart) {
				break;
			}
			Game.trackSeg = Game.slotSegment[Game.slotIndex];
			if (Game.trackSeg >= 0 && Game.trackSeg < Game.trackLength[Game.player.track]) {
				Game.curveX += Game.segCurveX[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.curveY += Game.segCurveY[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
			}
			slot = Game.slotIndex;
			step = 1;
		}
		// On a reversed player the mirror is undone if the next or the previous track links back
		// to this one.
		Game.mirrored = Game.player.reversed;
		if (Game.mirrored) {
			if (Actor.isLinked(Game.nextTrack[Game.player.track], Game.player.track)) {
				Game.mirrored = !Game.mirrored;
			} else if (Actor.isLinked(Game.prevTrack[Game.player.track], Game.player.track)) {
				Game.mirrored = !Game.mirrored;
			}
		}
		Game.showSelection = Game.mode == 6 || Game.mode == 0 || Game.mode == 5 || Game.mode == 3 || Game.mode == 8;
		prepareView();
		prepareSlots();
		Game.slotDrawn = false;
		Game.slotIndex = Game.slotEnd;
		// draw from the farthest slot to the nearest
		while (--Game.slotIndex >= Game.slotStart) {
			Game.resetClip();
			if (Game.viewOverride < 0) {
				Game.graphics.clipRect(Game.slotClipX[Game.slotIndex], 32, Game.slotClipWidth[Game.slotIndex],
						Game.slotClipBottom[Game.slotIndex] - 32);
			}
			Game.trackSeg = Game.slotSegment[Game.slotIndex];
			Game.segX = Game.slotX[Game.slotIndex];
			Game.segDepth = Game.slotDepth[Game.slotIndex];
			Game.segY = Game.slotY[Game.slotIndex];
			Game.segScale = Game.slotScale[Game.slotIndex];
			if (Game.trackSeg >= 0 && Game.trackSeg < Game.trackLength[Game.player.track] && Game.viewOverride < 0) {
				Game.curveX -= Game.segCurveX[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.curveY -= Game.segCurveY[Game.trackFirstSeg[Game.player.track] + Game.trackSeg];
				Game.segFlags = Game.segmentFlags[Game.player.track][Game.trackSeg];
				// Top two flag bits both set (0xc0) marks a walled segment; six triangles draw the
				// left face, the top and the right face, using slot and slot + 1, so slotIndex + 1
				// must stay inside the slot arrays.
				if (Game.segFlags != 0 && (Game.segFlags & 0xc0) == 192) {
					Game.nearLeft = Game.slotX[Game.slotIndex] - Game.wallHalfWidth;
					Game.nearRight = Game.slotX[Game.slotIndex] + Game.wallHalfWidth;
					Game.farLeft = Game.slotX[Game.slotIndex + 1] - Game.wallHalfWidth;
					Game.farRight = Game.slotX[Game.slotIndex + 1] + Game.wallHalfWidth;
					Game.nearTop = Game.slotY[Game.slotIndex] + Game.wallHeight;
					Game.nearBase = Game.slotY[Game.slotIndex];
					Game.farTop = Game.slotY[Game.slotIndex + 1] + Game.wallHeight;
					Game.farBase = Game.slotY[Game.slotIndex + 1];
					Game.nearDepth = Game.slotDepth[Game.slotIndex];
					Game.farDepth = Game.slotDepth[Game.slotIndex + 1];
					// alternate the wall colours from one segment to the next
					if (Game.player.reversed ? (Game.trackSeg + 1 & 1) == 0 : (Game.trackSeg & 1) == 0) {
						Game.fillColor = Game.wallColorEven;
						Game.sideColor = Game.wallSideColorEven;
					} else {
						Game.fillColor = Game.wallColorOdd;
						Game.sideColor = Game.wallSideColorOdd;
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
					if ((Game.segFlags & 0xff) == 208 && !Game.player.reversed || Game.player.reversed && (Game.segFlags & 0x20) != 0) {
						// banner across the walls; the far-side fields are reused here
						Game.farLeft = (Game.nearRight - Game.nearLeft) * Game.bannerWidth >> 10;
						Game.farTop = Game.slotY[Game.slotIndex];
						Game.nearBase = Game.nearTop - (Game.farTop - Game.nearTop) * Game.bannerRise / Game.wallHeight;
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
				Game.overlayFlags = (Game.segmentInfo[Game.player.track][Game.trackSeg] & 0xf000) == 4096 ? 16 : 1;
				if (Game.state != 77 && Game.state != 78 && Game.showSelection && Game.segFlags != 12288
						&& Game.targetTrack == Game.player.track
						&& Game.trackSeg == (Game.player.reversed ? Game.trackLength[Game.player.track] - 1 - Game.targetSeg : Game.targetSeg)) {
					Game.overlayFlags |= 2;
					Game.overlayCount++;
				}
				Game.gateIndex = 0;
				Game.gateFlags = Game.segFlags;
				if ((Game.segFlags & 0xc0) == 64) {
					Game.gateIndex = Game.segFlags & 0xf;
					if (Game.gateSides[Game.gateIndex] != -1) {
						// Which gate side bit counts as left depends on direction, so bits 1 and 2
						// swap when reversed.
						if ((Game.gateSides[Game.gateIndex] & (Game.player.reversed ? 2 : 1)) != 0) {
							Game.overlayFlags |= 4;
							Game.overlayCount++;
						}
						if ((Game.gateSides[Game.gateIndex] & (Game.player.reversed ? 1 : 2)) != 0) {
							Game.overlayFlags |= 8;
							Game.overlayCount++;
						}
					}
				}
				Game.segDistance = 0;
				// Distance in 1024-unit steps to the track end plus margin, with a negative sign
				// going forward.
				Game.segDistance = (Game.player.reversed
						? Game.trackLength[Game.player.track] + Game.trackMargin - (Game.trackSeg + 2)
						: -(Game.trackLength[Game.player.track] + Game.trackMargin) + (Game.trackSeg + 1)) << 10;
				drawTrackSegment();
			} else {
				Game.drawSeg = 0;
				Game.nodeSpan = Game.nodeLength[Game.currentNode];
				if (Game.mode != 4 || Game.trackGroup[Game.player.track] != Game.groupTargets[Game.targetGroup]) {
					// Reaching seven segments past the end sets flag 0x800; going back to segment
					// -6 clears it and refreshes an active HUD.
					if (Game.slotSegment[Game.slotIndex] == Game.trackLength[Game.player.track] + 7) {
						Game.flags |= 0x800;
					} else if (Game.slotSegment[Game.slotIndex] == -6) {
						Game.flags &= ~0x800;
						if (Hud.isActive()) {
							Game.refreshHud();
						}
					}
				}
				Game.drawSeg = Game.slotSegment[Game.slotIndex];
				boolean showEnds;
				if (Game.slotSegment[Game.slotIndex] >= 0 && Game.slotSegment[Game.slotIndex] < Game.trackLength[Game.player.track]) {
					showEnds = true;
				} else {
					if ((Game.turnAngle > 256 && Game.turnAngle < 1280 || Game.turnAngle < -768 && Game.turnAngle > -1792) && Game.viewOverride < 0
							|| Game.mirrored && Game.viewOverride >= 0 && !Game.mirrorLocked) {
						// mirror the slot into the junction beyond the track end
						if (Game.slotSegment[Game.slotIndex] >= Game.trackLength[Game.player.track]) {
							// Past the far end the slot is folded back into the node. Example:
							// length 20, span 5, segment 22 gives 20 + (5 - 2) = 23.
							Game.drawSeg = Game.trackLength[Game.player.track]
									+ (Game.nodeSpan - (Game.drawSeg - Game.trackLength[Game.player.track]));
						} else if (Game.slotSegment[Game.slotIndex] < 0) {
							// Before the start, segment -2 with span 5 gives -5 + 2 - 1 = -4.
							Game.drawSeg = -Game.nodeSpan - Game.drawSeg - 1;
						}
					}
					showEnds = Game.drawJunctionEnds;
				}
				Game.drawJunction(Game.drawSeg, false, showEnds, false);
			}
			finishSlot();
		}
	}

	static boolean projectPoint(int[] out, int slot, int x, int along, int height, boolean flat) {
		int k;
		int j;
		// Points more than two units off to the side are projected with a deeper slot's depth.
		// Example: x = 3500 at slot 2 gives k = 2 + 3 - 2 = 3 and j = 3500 - 3*1024 = 428. k is
		// capped at 6, so the value read at k must exist there.
		if (!flat && Math.abs(x) > 2048) {
			k = slot + Math.abs(x) / 1024 - 2;
			if (k > 6) {
				k = 6;
			}
			j = Math.abs(x) - (k - slot + 2) * 1024;
		} else {
			k = slot;
			j = 0;
		}

		// Depth of the projected point, taken from slot k rather than slot; a point at or behind
		// the camera (depth 0 or less) is rejected so the divisions below never see zero or a
		// negative.
		int i = Game.slotDepth[k] + (Game.slotDepthSlope[k] * along >> 12) + (Game.slotDepthSlope[k] * j >> 12);


		if (i <= 0) {
			return false;
		}
		// Inside the track, for flat points, or under a view override, the straight per-slot
		// interpolation is enough; the rotated path below is used only past the track end.
		if (flat || Game.player.position < Game.trackLength[Game.player.track] || Game.viewOverride >= 0) {
			int n = x + (Game.slotX[slot] + (Game.slotXSlope[slot] * along >> 12));
			int m = Game.slotY[slot] + (Game.slotYSlope[slot] * along >> 12);

			out[0] = (120 + n * Game.focalLength / i);
			out[1] = (Game.horizonY - m * Game.focalLength / i);
			if (height != 0) {
				out[1] = (Game.horizonY - (m + height) * Game.focalLength / i);
			}
			// Out[2] is a scale that shrinks with depth; it comes from the slot depth i even on
			// the rotated path, where screen x and y use i14 instead.
			out[2] = (2949120 / i);
			// Out[3] is the base of the point at ground level, whatever the height; out[1] alone
			// carries the height.
			out[3] = Game.horizonY - m * Game.focalLength / i;
			return true;
		}

		// beyond the track end the point is turned by the camera angle
		int viewSlot = Game.viewOverride >= 0 ? 1 : 0;
		// Offset along the junction, counted from the track end and based on the segment of the
		// first slot (slot 1 under a view override).
		int i5 = slot + Game.slotSegment[viewSlot] - Game.trackLength[Game.player.track];
		int offset = -Game.scrollOffset + i5 * 1024;
		int i6 = 0;
		int i7 = 0;
		int angle = Game.cameraAngle;


		switch (Game.cameraQuadrant()) {
			case 0:
				i6 = Resources.sinTable[(512 - (angle - 512) & 0x7FF)];
				i7 = Resources.sinTable[(angle - 512 & 0x7FF)];
				break;
			case 2:
				i6 = Resources.sinTable[(512 - (angle + 512) & 0x7FF)];
				i7 = Resources.sinTable[(angle + 512 & 0x7FF)];
				break;
			case 3:
				i6 = Resources.sinTable[(512 - (angle + 1024) & 0x7FF)];
				i7 = Resources.sinTable[(angle + 1024 & 0x7FF)];
				break;
			case 1:
				i6 = Game.cameraCos;
				i7 = Game.cameraSin;
		}


		int i8 = x;
		int i9 = along + offset;
		int i10 = height;

		int i12 = (i9 * i6 + i8 * i7 >> 12) - Game.cameraX;

		int i14 = (i9 * i7 - i8 * i6 >> 12) - Game.cameraY;

		int i2 = i10 - Game.cameraZ;

		// Rotated depth can be exactly zero; it is forced to 1 to avoid a division by zero, but a
		// negative depth still projects, mirrored.
		if (i14 == 0) {
			i14 = 1;
		}

		out[0] = (120 + i12 * Game.focalLength / i14);
		out[1] = (Game.horizonY - i2 * Game.focalLength / i14);
		out[2] = (2949120 / i);
		out[3] = Game.horizonY - i2 * Game.focalLength / i14;
		return true;
	}

	static final void loadSceneImages() {

		try {
			Resources.open("/3");
			Image image = Resources.loadImage(Game.sceneImages[Game.scene][2]);
			Game.mapImage = Resources.loadImage(Game.sceneImages[Game.scene][1]);
			Game.fogImage = Resources.loadImage(4);
			Resources.close();

			Game.maskWidth = image.getWidth();
			Game.maskHeight = image.getHeight();
			Game.maskPixels = new int[Game.maskWidth * Game.maskHeight];
			image.getRGB(Game.maskPixels, 0, Game.maskWidth, 0, 0, Game.maskWidth, Game.maskHeight);
			Game.nodeMapX = new short[Game.nodeCount];
			Game.nodeMapY = new short[Game.nodeCount];
			Game.trackMapX = new short[Game.trackCount][];
			Game.trackMapY = new short[Game.trackCount][];
			Game.trackMapLength = new byte[Game.trackCount];
			Game.traceScratch = new byte[Game.trackCount];
			Game.traceMarks = new byte[Game.trackCount];
			Game.trackMapDir = new byte[Game.trackCount];
			Game.traceCount = 0;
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
			Game.traceScratch = null;
			Game.traceMarks = null;
			return;
		} catch (Exception e) {}
		return;
	}

	private static void drawRotatedMarker(int x, int y, int radius, int angle, int size, int color)
	{
		int i1 = radius * Resources.sinTable[(512 - -angle & 0x7FF)] >> 12;
		int n = radius * Resources.sinTable[(-angle & 0x7FF)] >> 12;
		int k1 = -size * Resources.sinTable[(512 - -angle & 0x7FF)] +
				-(size - 3) * Resources.sinTable[(-angle & 0x7FF)] >> 12;
		int m = (-size * Resources.sinTable[
				(-angle & 0x7FF)
				]
						- -(size - 3) * Resources.sinTable[(512 - -angle & 0x7FF)]) >> 12;

		int i = (-size * Resources.sinTable[(512 - -angle & 0x7FF)] + (size - 3) * Resources.sinTable[(-angle & 0x7FF)]) >> 12;

		int j = (-size * Resources.sinTable[(-angle & 0x7FF)] - (size - 3) * Resources.sinTable[(512 - -angle & 0x7FF)]) >> 12;

		Game.graphics.setColor(color);
		Game.fillTriangle(x + i1, y + n, x + i1 + k1, y + n + m, x + i1 + i, y + n + j);
	}

	static final int scaledHeight(int i, int j, int k)
	{
		int i1;
		i1 = (k + (Game.nodeLength[j] >> 1)) - 1;
		if(i1 < 0)
		{
			i1 = 0;
		} else
		{
			// Maps a track position onto a map point index with 12-bit fixed point, measured from
			// half a node length back. The result is clamped to 0..trackMapLength. Example: map
			// length 9, track 30, node 10 gives 10/40 = 1024; position 21 gives 1024*25 >> 12 = 6.
			i1 = ((Game.trackMapLength[i] + 1) << 12) / (Game.trackLength[i] + Game.nodeLength[j]);
			i1 = i1 * (k + (Game.nodeLength[j] >> 1) - 1) >> 12;
			if(i1 > Game.trackMapLength[i])
				i1 = Game.trackMapLength[i];
		}
		return i1;
	}

	static final void drawPathDots(int path[], int count, int originX, int originY)
	{
		if (Game.mode == 4 && path == Game.pathNodes && Game.trackGroup[Game.player.track] == Game.groupTargets[Game.targetGroup]) {
			return;
		}
		if(count <= 0) {
			return;
		}

		int l;
		if(path == Game.pathNodes) {
			Game.graphics.setColor(0xff285e);
		} else {
			Game.graphics.setColor(0x0d9400);
		}
		l = 0;
		int endCut = 0;
		if(path == Game.pathNodes)
		{
			l = scaledHeight(Game.player.track, Game.currentNode, Game.player.position);
			// The first and last tracks are cut to the player's position and to the target,
			// flipped when the travel direction differs from the map direction.
			if(Game.player.direction != Game.trackMapDir[path[1]])
				l = Game.trackMapLength[path[1]] - l;
			if(l < 0)
				l = 0;
			endCut = scaledHeight(Game.targetTrack, Game.currentNode, Game.targetSeg);
			endCut = Game.trackMapLength[path[count - 2]] - endCut;
			if(Game.trackMapDir[Game.targetTrack] == 3 || Game.trackMapDir[Game.targetTrack] == 0)
				endCut = Game.trackMapLength[Game.targetTrack] - endCut;
		}
		for(int i1 = 1; i1 < count - 1; i1++)
		{
			int j1 = 0;
			int x = Game.trackMapLength[path[i1]];
			if(path == Game.pathNodes)
			{
				if(i1 == 1)
				{
					j1 += l;
					if(path[0] != Game.trackMapDir[path[1]] && count - 2 != 1)
						x = 0;
				}
				if(i1 == count - 2)
				{
					x -= endCut;
					if(path[count - 1] != Game.trackMapDir[path[count - 2]] && count - 2 != 1)
						j1 = Game.trackMapLength[path[i1]];
				}
			}
			// The bounds are swapped so the dot loop always runs upward; every second map point
			// gets a dot.
			if(j1 > x)
			{
				int l1 = j1;
				j1 = x;
				x = l1;
			}

			for(int k1 = 0 + j1; k1 < x; k1 += 2)
				if(k1 >= Game.trackMapLength[path[i1]])
				{
					if(Game.nodeCount > path[i1])
						Game.graphics.fillRect(originX + Game.nodeMapX[path[i1]] - 1, originY + Game.nodeMapY[path[i1]] - 1, 3, 3);
				} else
				{
					Game.graphics.fillRect(originX + Game.trackMapX[path[i1]][k1] - 1, originY + Game.trackMapY[path[i1]][k1] - 1, 3, 3);
				}
		}

	}

	static final void drawHud(boolean refresh)
	{
		Game.graphics.setClip(5, 238, 64, 65);
		int i1 = 0;
		if(Actor.blinkEnabled && Game.alertCount > 0)
		{
			// Each time the timer runs out, the blink frame advances and the map is redrawn; the
			// timer resets to 819 at the end.
			Game.blinkTimer -= Game.frameTime;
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
		i1 = scaledHeight(Game.player.track, Game.currentNode, Game.player.position);
		if(Game.player.direction != Game.trackMapDir[Game.player.track])
			i1 = (Game.trackMapLength[Game.player.track] - i1) + 1;
		if(i1 >= 0)
		{
			if(i1 >= Game.trackMapLength[Game.player.track])
			{
				Game.mapScrollX = Game.nodeMapX[Game.currentNode];
				Game.mapScrollY = Game.nodeMapY[Game.currentNode];
			} else
			{
				Game.mapScrollX = Game.trackMapX[Game.player.track][i1];
				Game.mapScrollY = Game.trackMapY[Game.player.track][i1];
			}
			if(Game.mapScrollX != Game.lastScrollX || Game.mapScrollY != Game.lastScrollY)
			{
				Game.lastScrollX = Game.mapScrollX;
				Game.lastScrollY = Game.mapScrollY;
				Game.mapDirty = true & refresh;
			}
		}
		if(Game.mapDirty && refresh && (Game.state != 73
				|| (Game.scene != 0 || Game.stage <= 1 && (Game.stage != 1 || Game.stageStep < 3)) && Game.scene <= 0
				|| Game.mapRevealed))
		{
			Game.graphics.drawImage(Game.mapImage, 37 - Game.mapScrollX, 270 - Game.mapScrollY, 0);
			if(!Game.mapRevealed)
			{
				// uncover the fog cells around the view and draw the remaining ones
				for(int j1 = 0; j1 < 6; j1++)
				{
					for(int k1 = 0; k1 < 6; k1++)
					{
						// The map is a 6x6 grid of 30-pixel fog cells per scene. A cell is
						// uncovered once the view centre lies within its 50-pixel square and stays
						// uncovered.
						if(Game.fogCells[Game.scene * 36 + k1 * 6 + j1] == 0 && 32 + Game.mapScrollX >= j1 * 30 && 32 + Game.mapScrollX < j1 * 30 + 50 && 32 + Game.mapScrollY >= k1 * 30 && 32 + Game.mapScrollY < k1 * 30 + 50)
							Game.fogCells[Game.scene * 36 + k1 * 6 + j1] = 1;
						if(Game.fogCells[Game.scene * 36 + k1 * 6 + j1] == 0)
							Game.graphics.drawImage(Game.fogImage, (37 - Game.mapScrollX + j1 * 30) - 25, (270 - Game.mapScrollY + k1 * 30) - 25, 0);
					}

				}

			}
			if(Game.state == 86)
			{
				if(Game.mode == 4)
					drawPathDots(Game.routeNodes, Game.routeLength, 37 - Game.mapScrollX, 270 - Game.mapScrollY);

				if(Game.mode != 7 && ((Game.mode != 1 && Game.mode != 2) || !Game.pathHidden) && Game.targetTrack != 255 && Game.targetTrack >= 0 && Game.state != 74 && Game.state != 73)
					drawPathDots(Game.pathNodes, Game.pathLength, 37 - Game.mapScrollX, 270 - Game.mapScrollY);

				if(Game.rivalShown)
					drawObjectIcon(Game.rival);
				if(Game.mode != 4)
					for(int i2 = 0; i2 < Game.actorCount[Game.levelIndex[Game.stage][Game.stageStep]]; i2++) {
						drawObjectIcon(Game.actors[i2]);
					}

				Game.graphics.setClip(0, 240, 72, 72);
				if(Game.blinkIcons[Game.blinkFrame] != -1) {
					Actor.hudSprites.drawFrame(Game.graphics, Game.blinkIcons[Game.blinkFrame], 0, 240, 0);
				}
				if(Game.targetTrack != -1 && Game.targetTrack < 100 && Game.targetTrack >= 0 && Game.state == 86)
					if(Game.mode == 5)
						drawNumberedMarker(Game.targetTrack, Game.targetSeg, Game.player.number);
					else
					if(Game.mode != 1 && (Game.mode != 4 || Game.trackGroup[Game.player.track] != Game.groupTargets[Game.targetGroup]))
						drawCursor(Game.targetTrack, Game.targetSeg, 8, 8);

				Actor.hudSprites.drawFrame(Game.graphics, Hud.markerFrame(), 36, 276, 0);
			}
		}
		if(Game.blinkTimer < 0)
			Game.blinkTimer = 819;
	}

	private static void drawObjectIcon(Actor sprite) {
		if(sprite.kind == 3) {
			// The direction is turned into a quarter-turn angle in 512 steps, wrapped into
			// -1024..1024. Example: direction 2 gives 1536, then -512.
			int i = (sprite.direction + 3) % 4 * 512;
			if(i > 1024)
				i = -1024 + (i - 1024);
			// The colour cycles white, red, blue over blink frames.
			int j = Game.blinkFrame % 3 != 1 ? Game.blinkFrame % 3 != 2 ? 0xffffff : 0x4070f8 : 0xf84850;
			drawRotatedMarker(5 + sprite.mapX, 238 + sprite.mapY, -1, i, Actor.markerSize, j);
			Actor.hudSprites.drawFrame(Game.graphics, 7, 5 + sprite.mapX, 238 + sprite.mapY, 0);
		} else
		if(sprite.kind == 2)
		{
			Game.graphics.setColor(0xffff0);
			Game.graphics.fillRect((5 + sprite.mapX) - 1, (238 + sprite.mapY) - 1, 2, 2);
		} else
		if(sprite.kind == 1 && sprite != null && sprite.active && Game.state == 86)
		{
			if(Game.mode == 1)
				Actor.hudSprites.drawFrame(Game.graphics, 8, 5 + sprite.mapX, 238 + sprite.mapY, 0);
			else
				Actor.hudSprites.drawFrame(Game.graphics, 9, 5 + sprite.mapX, 238 + sprite.mapY, 0);
		}
	}

	static final void updateScreenPosition(Actor sprite)
	{
		int i = scaledHeight(sprite.track, sprite.node, sprite.position);
		if(sprite.direction != Game.trackMapDir[sprite.track])
			i = (Game.trackMapLength[sprite.track] - i) + 1;
		short px = 0;
		short py = 0;
		// The map point is used only inside the track's points; otherwise the icon sits on its
		// node.
		if(i >= 0 && i <= Game.trackMapLength[sprite.track] - 1)
		{
			px = Game.trackMapX[sprite.track][i];
			py = Game.trackMapY[sprite.track][i];
		} else
		{
			px = Game.nodeMapX[sprite.node];
			py = Game.nodeMapY[sprite.node];
		}
		sprite.mapX = (32 - Game.mapScrollX) + px;
		sprite.mapY = (32 - Game.mapScrollY) + py;
	}

}
