import javax.microedition.lcdui.Graphics;

    final class GameScreen {
        
        private static void updateSprites() throws Exception
        {
		    if(Game.spriteSetIndex <= 12)
		    {
			    SpriteBank abSprite[];
			    short nNumSprites;
			    int iQ;
			    for(abSprite = Game.spriteSets[Game.spriteSetIndex], nNumSprites = Game.spriteCounts[Game.spriteSetIndex], iQ = 0; iQ < nNumSprites; iQ++)
				    abSprite[iQ].update();
		    }
            Game.updateView();
            
		    if(Game.player.effectTimer > 0)
		    {
			    Game.updateEffect();
		    }
        }
        
	    private static void drawTrack()
        {
	    	int iCurTile = Game.currentTile;
		    int nClibStart = 240;
		    int nStartTile1 = 0;
		    int nPrevLeftPerc = 0;
		    int nPrevRightPerc = 0;
            int nLeftPerc = 0;
            int nRightPerc = 0;
		    int tile = 0;
		    int NewYB1 = 0;
		    int NewY3 = 0;
		    int bLeftOpen = 0;
		    int bRightOpen = 0;
		    Game.clipBottom = 240;
		    int nClipStart = 0 - Game.scrollX;
		    int NumToDraw;
		    int Face;
		    int nTrackElement;
		    int Side;
		    int Dark;
            Game.updateView();
            NumToDraw = 7;
		    // Camera modes of 0 and above look further ahead, so two more columns are drawn.
		    if(Game.cameraMode >= 0)
			    NumToDraw += 2;
		    for(int l2 = 0; l2 < NumToDraw; l2++)
		    {
			    if(iCurTile >= 0 && iCurTile < Game.trackLengths[Game.player.trackIndex])
			    {
				    nTrackElement = Game.trackTiles[Game.player.trackIndex][iCurTile];
				    Side = 0;
			    }
			    else
			    {
				    // Outside the track: take the tile from the edge set
				    Side = 1;
				    // Past the end of the track the index counts from 0; before the start it
				    // counts back from edgeTileCount, and it is capped at the last edge tile.
				    tile = iCurTile >= 0 ? iCurTile - Game.trackLengths[Game.player.trackIndex] : Game.edgeTileCount + iCurTile;
				    if(tile > Game.edgeTileCount - 1)
					    tile = Game.edgeTileCount - 1;
				    nTrackElement = Game.edgeTiles[Game.edgeSet][tile];
			    }
                if(Game.columnWidths[l2] != 0 && Game.columnWidths[l2 + 1] != 0)
			    {
				    Game.columnClip[l2] = nClibStart;
				    Game.columnOffset[l2] = nClipStart;
				    Game.columnHeight[l2] = 240;
				    int x1 = Game.columnX[l2];
				    int b1 = Game.columnY[l2];
				    int w1 = Game.columnWidths[l2];
				    int x3 = Game.columnX[l2 + 1];
				    int b3 = Game.columnY[l2 + 1];
				    int w3 = Game.columnWidths[l2 + 1];
				    if(Side == 0)
				    {
					    // Bits 2-3 and 4-5 of the tile flags give how many lanes are cut off at
					    // the left and at the right, each from 0 to 3.
					    nLeftPerc = Game.tileFlags[Game.trackFlagOffsets[Game.player.trackIndex] + iCurTile] >> 2 & 3;
					    nRightPerc = Game.tileFlags[Game.trackFlagOffsets[Game.player.trackIndex] + iCurTile] >> 4 & 3;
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
						    int iTileOffsetDivisor = w1 / Game.laneCount;
						    int n = w3 / Game.laneCount;
						    // Each side's inset is whole lane widths, for example a 120-wide
						    // column with 4 lanes and a left value of 1 moves x1 right by 30 and
						    // takes 30 off its width.
						    int NewX1 = iTileOffsetDivisor * nLeftPerc;
						    int NewY1 = n * nLeftPerc;
						    x1 += NewX1;
						    w1 -= NewX1 + iTileOffsetDivisor * nRightPerc;
						    x3 += NewY1;
						    w3 -= NewY1 + n * nRightPerc;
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
					    int nBankAmt = Game.columnDepth[l2];
					    if(nBankAmt > Game.fogStart)
						    shade = ((nBankAmt - Game.fogStart) << 8) / (Game.fogEnd - Game.fogStart);
					    int nClipEnd = nClipStart + 240;
					    if(b1 < b3)
					    {
						    nClibStart = Math.min(b1, nClibStart);
						    Game.columnClip[l2] = nClibStart;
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
						    if(nBottom >= MinY && Game.columnHeight[l2] > 0)
						    {
							    // The wall is drawn only when the top two bits of the element are
							    // 01 or 11; with 11 the darkness row is always 0, otherwise it
							    // comes from the low four bits.
							    if((nTrackElement & 0xc0) == 64 || (nTrackElement & 0xc0) == 192)
							    {
								    Dark = (nTrackElement & 0xc0) == 192 ? 0 : nTrackElement & 0xf;
								    // Wall shading alternates between odd and even tiles, and
								    // mirroring swaps which tile gets which.
								    Face = iCurTile & 1 ^ 1;
								    if(Game.player.mirrored)
									    Face ^= 1;
								    int nColor1 = Game.blendColor(Game.fogColor, Game.leftWallColors[Dark][Face], shade);
								    int nColor2 = Game.blendColor(Game.fogColor, Game.leftEdgeColors[Dark][Face], shade);
								    int nColor3 = Game.blendColor(Game.fogColor, Game.rightWallColors[Dark][Face], shade);
								    int nColor4 = Game.blendColor(Game.fogColor, Game.rightEdgeColors[Dark][Face], shade);
                                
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
						
								     int nBackOffSet = Game.wallOffsets[Dark];
								     int nHeight2 = Game.columnScale[l2 + 1];
								     if(Side == 0 && Game.cameraMode < 0)
								     {
									     // Start the wall outlines from this tile's edges
									     if(nStartTile1 == 0)
									     {
										     // The wall offset is scaled by the column scale in
										     // 12-bit fixed point, so a scale of 4096 applies the
										     // full offset.
										     int nAdjustOffSet = (nBackOffSet * Game.columnScale[l2]) >> 12;
										     NewYB1 = x1 - nAdjustOffSet;
										     bLeftOpen = 1;
										     NewY3 = x1 + w1 + nAdjustOffSet;
										     bRightOpen = 1;
										     nStartTile1 = 1;
									     }
	                                     int nAdjustOffSet = (nBackOffSet * nHeight2) >> 12;
									     int tempY = 0;
									     // Each wall strip runs from the previous tile's outline
									     // point to this one, so NewYB1 and NewY3 carry over
									     // between tiles until nStartTile1 is reset.
									     if(bLeftOpen != 0)
									     {
										     int nTempNewYb1 = NewYB1;
										     NewYB1 = x3 - nAdjustOffSet;
										     drawLeftWall(nTempNewYb1, NewYB1, x1 + 2, x3 + 2, b1, MinY, nClipStart, nColor2, nColor1);
										     tempY = Math.max(x1, x3);
									     }
									     if(bRightOpen != 0)
									     {
								     		 int nTempNewY3 = NewY3;
								     		 NewY3 = x3 + w3 + nAdjustOffSet;
								     		 drawRightWall(nTempNewY3, NewY3, x1 + w1 - 2, x3 + w3 - 2, b1, MinY, tempY, nClipEnd, nColor4, nColor3);
									     }
								     }
								     else
								     if(Game.flatWalls)
								     {
	                                     int nHalfWidth = (Game.columnX[l2] + (Game.columnWidths[l2] >> 1));
	                                 
	                                     Game.graphics.setColor(nColor1);
	                         			 Game.graphics.fillRect(nClipStart, MinY, nHalfWidth, b1 - MinY);
	                         			 Game.graphics.setColor(nColor3);
	                         			 Game.graphics.fillRect(nClipStart + nHalfWidth, MinY, nClipEnd - (nClipStart + nHalfWidth), b1 - MinY);

	                                 } else
									 {
										 Graphics r = Game.graphics;
									     r.setColor(tile < Game.edgeTileSplit ? nColor1 : nColor3);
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
		    if(Game.player.tilePosition >= 0 && Game.player.tilePosition < Game.trackLengths[Game.player.trackIndex] && Game.cameraMode < 0)
		    {
		    	// The clip is narrowed to the area above the lowest wall drawn so far, but only
		    	// while the player is on the track in the normal camera.
		    	Game.graphics.clipRect(0, 32, 240, Game.clipBottom - 32);
		    }
		    Game.clipBottom = Game.columnY[iCurColumn];
		    Game.columnClip[iCurColumn] = 240;
		    int Side = Game.edgeSetLengths[Game.edgeSet];
		    tile = Game.columnTiles[iCurColumn];
		    if(Game.columnTiles[iCurColumn] >= 0 && Game.columnTiles[iCurColumn] < Game.trackLengths[Game.player.trackIndex])
		    {
			    right = true;
		    } else
		    {
		    	// Mirror the edge tile index during camera twists
		    	if(((Game.cameraTwist > 256 && Game.cameraTwist < 1280) || (Game.cameraTwist < -768 && Game.cameraTwist > -1792)) && Game.cameraMode < 0 || Game.twisting && Game.cameraMode >= 0 && !Game.twistLocked)
		    	{
		    		if(Game.columnTiles[iCurColumn] >= Game.trackLengths[Game.player.trackIndex])
		    		{
		    			tile = Game.trackLengths[Game.player.trackIndex] + (Side - (tile - Game.trackLengths[Game.player.trackIndex]));
		    		} else
		    		if(Game.columnTiles[iCurColumn] < 0)
		    		{
		    			tile = -Side - tile - 1;
		    		}
		    	}
		    	right = Game.flatWalls;
		    }
			Game.drawTile(tile, true, right, false);
        }
    }
