// Minimap drawing, road tracing, route search and HUD overlays.
final class GameScreen {

    static final void setTilePosition(int segment, int progress) {
        if (segment < 0 || segment >= GameCanvas.segmentCount) {
            return;
        }

        // Point index along the segment for the given progress
        int index = scaledHeight(segment, GameCanvas.currentNode, progress);

        // Headings 0 and 3 run through the points in reverse order
        if (GameCanvas.segmentHeading[segment] == 3 || GameCanvas.segmentHeading[segment] == 0) {
            // The mirrored index can equal segmentPointCount, one past the last point. The range
            // check below then falls back to the current node's position.
            index = GameCanvas.segmentPointCount[segment] - index;
        }

        if (index >= 0 && index <= GameCanvas.segmentPointCount[segment] - 1) {
            GameCanvas.pointX = GameCanvas.segmentPointsX[segment][index];
            GameCanvas.pointY = GameCanvas.segmentPointsY[segment][index];
        } else {
            // Out of range: use the current node's position
            GameCanvas.pointX = GameCanvas.nodeX[GameCanvas.currentNode];
            GameCanvas.pointY = GameCanvas.nodeY[GameCanvas.currentNode];
        }
    }

    private static void drawCursor(int segment, int progress, int insideFrame, int edgeFrame) {
        setTilePosition(segment, progress);
        int screenX = 37 - GameCanvas.viewX + GameCanvas.pointX;
        int screenY = 270 - GameCanvas.viewY + GameCanvas.pointY;
        // The minimap is centred on screen point (37, 270), and only points inside this box are
        // drawn in place.
        if (screenX >= 12 && screenY >= 245 && screenX <= 62 && screenY <= 296) {
            SpriteBank.hudSprites.drawFrame(GameCanvas.graphics, insideFrame, screenX, screenY, 0);
        } else if (edgeFrame > 0) {
            // Outside the minimap: draw on its rim, in the direction of the point
            int angle = (ResourceLoader.angleTo(GameCanvas.pointX - GameCanvas.viewX, GameCanvas.pointY - GameCanvas.viewY) << 3) - 512;
            if (angle > 1024) {
                angle -= 1024;
                angle = -1024 + angle;
            }
            // The cosine is read as sin(512 - angle). The table is scaled by 4096, so >> 12 leaves
            // a rim offset of up to 32 pixels around the minimap centre (37, 270).
            int offsetX = -(32 * ResourceLoader.sinTable[512 - angle & 0x7ff] >> 12);
            int offsetY = 32 * ResourceLoader.sinTable[angle & 0x7ff] >> 12;
            SpriteBank.hudSprites.drawFrame(GameCanvas.graphics, edgeFrame, 37 + offsetX, 270 + offsetY, 0);
        }
    }

    private static void drawNumberedMarker(int segment, int progress, int number) {
        setTilePosition(segment, progress);
        int screenX = 37 - GameCanvas.viewX + GameCanvas.pointX;
        int screenY = 270 - GameCanvas.viewY + GameCanvas.pointY;
        GameCanvas.graphics.setColor(16727373);
        if (screenX >= 8 && screenY >= 241 && screenX <= 66 && screenY <= 300) {
            if (number == 0) {
                GameCanvas.graphics.fillRect(screenX - 1, screenY - 4, 7, 10);
            } else {
                GameCanvas.graphics.fillRect(screenX - 1, screenY - 4, 9, 10);
            }
            // The last stage marker is labelled "X" and the others 1-based, so marker 0 shows "1".
            // Marker 0 gets a narrower 7-pixel backing box.
            GameCanvas.drawString(number < GameCanvas.stageMarkers[GameCanvas.stageTable[GameCanvas.stageRow][GameCanvas.stageColumn]].length - 1 ? number + 1 + "" : "X", 1, screenX, screenY - 3, 0);
        } else {
            int angle = (ResourceLoader.angleTo(GameCanvas.pointX - GameCanvas.viewX, GameCanvas.pointY - GameCanvas.viewY) << 3) - 512;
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
            GameCanvas.drawString(number < GameCanvas.stageMarkers[GameCanvas.stageTable[GameCanvas.stageRow][GameCanvas.stageColumn]].length - 1 ? number + 1 + "" : "X", 1, 37 + offsetX, 270 + offsetY - 3, 0);
        }
    }

    private static void visitNode(int node, int x, int y) {
        // visitNode and tracePath call each other. These visited flags are what end the flood fill
        // over the road graph.
        if (GameCanvas.nodeVisited[node] == 1) {
            return;
        }
        GameCanvas.nodeVisited[node] = 1;
        GameCanvas.nodeX[node] = (short) x;
        GameCanvas.nodeY[node] = (short) y;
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
        GameCanvas.segmentHeading[segment] = (byte) heading;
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
                int pixel = (y + stepY) * GameCanvas.mapWidth + (x + stepX);
                // A road pixel has its low 16 bits zero. Later candidates overwrite earlier ones,
                // so the last matching direction in the sweep wins.
                if ((GameCanvas.mapPixels[pixel] & 0xffff) == 0) {
                    // Road pixel: remember it as the next step
                    found = dir;
                    moveX = stepX;
                    moveY = stepY;
                } else if ((GameCanvas.mapPixels[pixel] & 0xff00ff) == 0 || (GameCanvas.mapPixels[pixel] & 0xffff00) == 0) {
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
                GameCanvas.segmentPointsX[segment] = new short[GameCanvas.segmentPointCount[segment]];
                GameCanvas.segmentPointsY[segment] = new short[GameCanvas.segmentPointCount[segment]];
                for (int n = 0; n < GameCanvas.segmentPointCount[segment]; n++) {
                    GameCanvas.segmentPointsX[segment][n] = pathX[n];
                    GameCanvas.segmentPointsY[segment][n] = pathY[n];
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
            GameCanvas.segmentPointCount[segment]++;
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
        // A link above 128 is segment 254 - link entered from its far end, so the heading turns
        // half around: heading 1 becomes 3.
        if (segment > 128) {
            segment = 254 - segment;
            dir = (dir + 2) % 4;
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
            int clamped = offset >= 0 ? offset < GameCanvas.segmentSpan[segment] ? offset : GameCanvas.segmentSpan[segment] : 0;
            if (GameCanvas.segmentFlipped[segment]) {
                clamped = GameCanvas.segmentSpan[segment] - clamped;
            }
            // The points fraction uses 12-bit fixed point. With 40 points, a span of 200 and an
            // offset of 50: 40*4096/200 = 819, then 819*50 >> 12 = 9 points.
            addedPoints = dir == 0 || dir == 3 ? (GameCanvas.segmentPointCount[segment] << 12) / GameCanvas.segmentSpan[segment] * clamped >> 12 : GameCanvas.segmentPointCount[segment] - ((GameCanvas.segmentPointCount[segment] << 12) / GameCanvas.segmentSpan[segment] * clamped >> 12);
            GameCanvas.routePoints += addedPoints;
        } else {
            route[GameCanvas.routeLength++] = segment;
            addedPoints = GameCanvas.segmentPointCount[segment];
            addedDistance = GameCanvas.segmentSpan[segment] + 20;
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
                if (GameCanvas.segmentHeading[linked] == 3 || GameCanvas.segmentHeading[linked] == 0) {
                    GameCanvas.routePoints += GameCanvas.segmentPointCount[linked] - ((GameCanvas.segmentPointCount[linked] << 12) / GameCanvas.segmentSpan[linked] * targetProgress >> 12);
                    if (i != 0 && i != 3) {
                        GameCanvas.routeDistance += targetProgress + 9;
                        GameCanvas.routeEndsReversed = false;
                    } else {
                        GameCanvas.routeDistance += GameCanvas.segmentSpan[target] - targetProgress + 9;
                        GameCanvas.routeEndsReversed = true;
                    }
                } else {
                    GameCanvas.routePoints += (GameCanvas.segmentPointCount[linked] << 12) / GameCanvas.segmentSpan[linked] * targetProgress >> 12;
                    if (i != 0 && i != 3) {
                        GameCanvas.routeDistance += targetProgress + 9;
                        GameCanvas.routeEndsReversed = false;
                    } else {
                        GameCanvas.routeDistance += GameCanvas.segmentSpan[target] - targetProgress + 9;
                        GameCanvas.routeEndsReversed = true;
                    }
                }
                return true;
            }
            // This skips going straight back into the segment just arrived on.
            if (linked == segment) {
                continue;
            }
            int pointIndex = GameCanvas.segmentPointCount[linked] - 1;
            // The segment's point nearest this node is its last point if the side matches its
            // traced heading, otherwise point 0.
            if (i != GameCanvas.segmentHeading[linked]) {
                pointIndex = 0;
            }
            short endX = GameCanvas.segmentPointsX[linked][pointIndex];
            short endY = GameCanvas.segmentPointsY[linked][pointIndex];
            int cost;
            // Cost is the approximate straight-line distance to the target plus the segment's
            // length in points. Only neighbours costing less than the caller's limit are kept, and
            // each cost becomes the limit of the next call, which bounds the depth of the search.
            if ((cost = ResourceLoader.approxDistance(Math.abs(endX - targetX), Math.abs(endY - targetY), 15) + GameCanvas.segmentPointCount[linked]) < limit) {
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
        SpriteBank.hudSprites.drawFrame(GameCanvas.graphics, frame, 81, 280, 0);
        return 81;
    }

    private static void drawOverlays() {
        // The bonus text appears only in mode 5, and only while the current event's counter is
        // positive.
        if (GameCanvas.player.bonusCount > 0 && GameCanvas.gameMode == 5 && GameCanvas.eventCounters[GameCanvas.currentEvent] > 0) {
            GameCanvas.drawText(92, 0, 120, 198, 3);
        }
        if (!GameCanvas.tutorialDone && GameCanvas.tutorialStep == 0 && GameCanvas.stageTable[GameCanvas.stageRow][GameCanvas.stageColumn] == 2 && GameCanvas.screenState == 86) {
            GameCanvas.drawText(236, 0, 120, 160, 3);
            SpriteBank.promptSprites.drawAnimFrame(GameCanvas.graphics, 6, GameCanvas.frameCount % 7, 120, 210, 0);
        }
        if ((GameCanvas.gameMode == 0 || GameCanvas.gameMode == 6 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 5 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 7) && GameCanvas.screenState == 86 && !GameCanvas.mapHidden) {
            drawBadge(GameCanvas.targetSegment, GameCanvas.targetPosition, 27);
            if (GameCanvas.targetSegment != -1 && GameCanvas.gameMode != 4 && GameCanvas.gameMode != 1 && GameCanvas.gameMode != 7) {
                drawScoreHud(96, 275);
            }
        }
        if (GameCanvas.gameMode == 5 && GameCanvas.screenState == 86 && GameCanvas.eventCounters[GameCanvas.currentEvent] > 0) {
            byte suffix[] = null;
            try {
                // A position of 4 or more uses the same suffix as every position beyond 3. If the
                // load fails, the suffix stays null.
                if (GameCanvas.racePosition == 1) {
                    suffix = ResourceLoader.loadText(250);
                } else if (GameCanvas.racePosition == 2) {
                    suffix = ResourceLoader.loadText(251);
                } else if (GameCanvas.racePosition == 3) {
                    suffix = ResourceLoader.loadText(252);
                } else {
                    suffix = ResourceLoader.loadText(253);
                }
            } catch (Exception exception) {
            }
            GameCanvas.drawString(GameCanvas.composeText(("" + GameCanvas.racePosition).getBytes(), suffix), 0, 236, 72, 24);
        }
    }

    private static void drawScoreHud(int x, int y) {
        if (GameCanvas.targetSegment == -1 || GameCanvas.screenState != 86) {
            return;
        }
        int distance = distanceTo(GameCanvas.player);
        if (GameCanvas.targetSegment == GameCanvas.player.segment || GameCanvas.gameMode == 5 && GameCanvas.messageTimer > 0) {
            if (GameCanvas.gameMode == 5 && GameCanvas.messageTimer > 0) {
                GameCanvas.messageTimer -= GameCanvas.frameTime;
                int remaining;
                if ((remaining = GameCanvas.stageCheckpoints[GameCanvas.stageTable[GameCanvas.stageRow][GameCanvas.stageColumn]].length - GameCanvas.player.checkpointsPassed) > 0) {
                    if (remaining > 1) {
                        try {
                            GameCanvas.drawString(GameCanvas.composeText((remaining + " ").getBytes(), ResourceLoader.loadText(39)), 0, 120, 190, 3);
                        } catch (Exception exception) {
                        }
                    } else {
                        GameCanvas.drawText(40, 0, 120, 175, 3);
                    }
                }
            }
        }
        if (GameCanvas.targetSegment == GameCanvas.player.segment && (GameCanvas.gameMode != 5 || GameCanvas.player.checkpointsPassed < GameCanvas.stageCheckpoints[GameCanvas.stageTable[GameCanvas.stageRow][GameCanvas.stageColumn]].length) && (GameCanvas.player.forward && GameCanvas.targetPosition > GameCanvas.player.position || !GameCanvas.player.forward && GameCanvas.targetPosition < GameCanvas.player.position) || GameCanvas.headingBack) {
            if (GameCanvas.frameCount % 10 < 5 && GameCanvas.gameMode != 7) {
                GameCanvas.drawText(236, 0, 120, 160, 3);
                SpriteBank.promptSprites.drawAnimFrame(GameCanvas.graphics, 6, GameCanvas.frameCount % 7, 120, 210, 0);
            }
        }
        // Show the distance and call it out as the target comes closer
        if (GameCanvas.metricUnits) {
            try {
                if (distance >= 500) {
                    // At 500 and above the value shows as thousands with one decimal, so 1250
                    // shows "1.2".
                    GameCanvas.drawString(GameCanvas.composeText((distance / 1000 + "." + distance % 1000 / 100 + " ").getBytes(), ResourceLoader.loadText(246)), 1, x, y, 20);
                } else {
                    GameCanvas.drawString(GameCanvas.composeText((distance + " ").getBytes(), ResourceLoader.loadText(245)), 1, x, y, 20);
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
                    GameCanvas.drawString(GameCanvas.composeText((distance / 1600 + "." + distance % 1600 / 160 + " ").getBytes(), ResourceLoader.loadText(248)), 1, x, y, 20);
                } else {
                    GameCanvas.drawString(GameCanvas.composeText((feet + " ").getBytes(), ResourceLoader.loadText(247)), 1, x, y, 20);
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
    static int distanceTo(SpriteBank entity) {
        int along = 0;
        int total = 0;
        // Distances are kept in 1/1024 fixed point: whole offsets are multiplied by 1024 and the
        // fractions added.
        if (GameCanvas.targetSegment != entity.segment) {
            total = GameCanvas.routeBaseDistance;
            if (entity.routeState == 1 && entity.segment != GameCanvas.player.segment) {
                boolean onRoute = false;
                // Only the inner route entries are searched, skipping the first and last. An
                // entity that is off the route gets 0x0fffffff, so it counts as farther than any
                // real distance.
                for (int n = 1; n < GameCanvas.routeSegmentCount - 1; n++) {
                    if (GameCanvas.routeSegments[n] != entity.segment) {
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
                    total -= GameCanvas.segmentSpan[GameCanvas.routeSegments[n]] + 20;
                    if (GameCanvas.routeSegments[n] == entity.segment) {
                        break;
                    }
                }

            }
            if (entity.forward) {
                along += entity.fraction;
            } else {
                along += 1024 - entity.fraction;
            }
            along += GameCanvas.routeEndsReversed ? 1024 - GameCanvas.targetFraction : GameCanvas.targetFraction;
            if (GameCanvas.headingBack) {
                total += entity.offset;
                total += GameCanvas.targetOffset;
            } else {
                total += GameCanvas.segmentSpan[entity.segment] - entity.offset + GameCanvas.targetOffset;
            }
            total = total * 1024 + along;
        } else {
            total = (entity.position - GameCanvas.targetPosition) * 1024 + entity.fraction - GameCanvas.targetFraction;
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
            GameCanvas.clearArea(176, 272, 64, 18);
            SpriteBank.hudSprites.drawFrame(GameCanvas.graphics, 26, 117, 240, 0);
            GameCanvas.timerVisible = false;
            return;
        }
        if (!GameCanvas.timerVisible) {
            GameCanvas.timerVisible = true;
        }
        if (!GameCanvas.timerRunning) {
            GameCanvas.savedTime = GameCanvas.timeLeft;
        }
        GameCanvas.clearArea(176, 272, 64, 18);
        GameCanvas.updateClock();
        // When timeLeft equals 0xffff, or the event has no time limit, the clock face and digits
        // are not drawn.
        if (GameCanvas.timeLeft != 0xffffL && GameCanvas.eventTimeLimits[GameCanvas.currentEvent] != 0) {
            SpriteBank.hudSprites.drawFrame(GameCanvas.graphics, 62, 117, 240, 0);
        }
        if (GameCanvas.timeLeft != 0xffffL && GameCanvas.eventTimeLimits[GameCanvas.currentEvent] != 0) {
            // timeLeft is in milliseconds, so 65000 shows as "1:05".
            int seconds = (int) (GameCanvas.timeLeft % 60000L / 1000L);
            int minutes = (int) (GameCanvas.timeLeft / 60000L);
            GameCanvas.drawString("" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds, 0, 222, 276, 24);
        }
    }
}
