/*
 * Runs a path puzzle on a square grid. onEnter sizes the board by attempts, buildPath random-walks
 * a route between opposite edges and stores its keys in moves, and placeObstacles hides obstacles
 * on cells off the route. isCharAllowed steers the cursor, marks the trail, scores fresh cells and
 * submits an answer on reaching the end or an obstacle. Cell codes are 0 start, 1 end, 2 obstacle,
 * 3 trail, 4 cursor, 5 open, 6 struck obstacle and 7 unfilled during generation. drawCounters
 * shows different codes per screen state.
 */
import javax.microedition.lcdui.Graphics;

public final class PathPuzzle extends GameScreen{
    private int size=4;
    private int[][] cells=new int[6][6];
    private int cursorRow=0, cursorCol=0;
    private String moves="";
    /**
     * Attempts per step of board growth; half of it is the step for obstacle count and points.
     */
    public final int unitSize=2*multiplier;
    public PathPuzzle(GameScreen2 parent){
        super(parent);
    }
    public final void loadAssets(){
        GameScreen2.progressMax=(imageIds=new int[]{
            65611}).length;
        canRetry=true;
        bonusMode=true;
		bonusLimit=Balance.bonusLimits[4];
		timed=false;
		clipped=false;
        canRefresh=true;
        refreshDuration=1500;
        size=4;
    }
    public final boolean isCharAllowed(String key){
        int oldRow=cursorRow;
        int oldCol=cursorCol;
        boolean moved=true;
        // Keys 2 and 8 move along the second index and 4 and 6 along the first; a key that would
        // leave the board is no move.
        if(key.equals("2")&&cursorCol>0){
			// Sets this key's counter to the slot's drop interval, capped at 400.
			digitCounts[2]=Math.min(400,Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            cursorCol--;
        }else if(key.equals("4")&&cursorRow>0){
            digitCounts[4]=Math.min(400,Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            cursorRow--;
        }else if(key.equals("8")&&cursorCol<size-1){
            digitCounts[8]=Math.min(400,Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            cursorCol++;
        }else if(key.equals("6")&&cursorRow<size-1){
            digitCounts[6]=Math.min(400,Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            cursorRow++;
        }else{
            moved=false;
        }
        if(moved){
            frameTime=0;
			// The cell left behind becomes trail if it held the cursor or the start.
			if(cells[oldRow][oldCol]==4||cells[oldRow][oldCol]==0)
				cells[oldRow][oldCol]=3;
            // Reaching the end makes the target equal to the key just pressed.
            if(cells[cursorRow][cursorCol]==1){
                targetText=key;
                return true;
            }
            // Striking an obstacle marks it 6 and sets a target of "1", which no movement key
            // equals.
            if(cells[cursorRow][cursorCol]==2){
                cells[cursorRow][cursorCol]=6;
                targetText="1";
                return true;
            }
            // Stepping back onto the start neither scores nor marks it.
            if(cells[cursorRow][cursorCol]==0){
                    return false;
                }
                // Only open cells score; revisiting trail sets frameTime to 1 outside auto-play.
                if(cells[cursorRow][cursorCol]==5){
                    score++;
                }else if(!autoPlay){
                    frameTime=1;
                }
                    cells[cursorRow][cursorCol]=4;
                    return false;
                }
        return false;
    }
    public final void onTick(int increment){
        
    }
    public final void setSourceText(String s){
		for(int i=0;i<digitCounts.length;i++){
			digitCounts[i]=0;
		}
        // Ignores the argument and publishes the generated key sequence after clearing the key
        // counters.
        this.sourceText=moves;
    }
    public final void onEnter(){
        // Grows from 4 to at most 6; unitSize 4 and attempts 9 gives 4+2=6.
        size=Math.min(6,4+attempts/unitSize);
        // regenerate until the path is short enough for the board
        int totalCells=buildPath();
        // The walk is redrawn until its count, starting at 2 plus one per first-touched cell, is
        // at most twice the side, e.g. 8 on a 4-wide board.
        while(totalCells>size*2){
            totalCells=buildPath();
        }
		placeObstacles();
        bonusLimit=Balance.bonusLimits[4];
		bonusLimit+=1000;
		retryDuration=2000;
        targetText="1";
        // unitSize 4 and attempts 10 gives 3+min(15,5)=8 points.
        pointsPerHit=3+Math.min(15,attempts/(unitSize/2));
    }
    // random walk from one edge to the opposite one, recording the keys of each step
    private int buildPath(){
        int totalMoves=0;
        // Filling with 7 lets the walk count first visits.
        cells=new int[size][size];
        for(int y=0;y<size;y++){
            for(int x=0;x<size;x++){
                cells[y][x]=7;
            }
        }
        int startRow=0;
        int startCol=0;
        int endRow=0;
        int endCol=0;
        int i=0;
        int i2=0;
        // Chooses which pair of opposite edges hold start and end, offsetting the far point by
        // half the side with wrap; side 4 and start 3 give end 1.
        int checkEnd=random.nextInt(4);
        totalMoves=2;
        if(checkEnd==0){
            startRow=0;
            startCol=random.nextInt(size);
            endRow=size-1;
            endCol=(startCol+size/2)%size;
        }else if(checkEnd==1){
            endRow=0;
            endCol=random.nextInt(size);
            startRow=size-1;
            startCol=(endCol+size/2)%size;
        }else if(checkEnd==2){
            endRow=random.nextInt(size);
            endCol=0;
            startRow=(endRow+size/2)%size;
            startCol=size-1;
        }else if(checkEnd==3){
            startCol=0;
            startRow=random.nextInt(size);
            endCol=size-1;
            endRow=(startRow+size/2)%size;
        }
        int currRow=startRow;
        int currCol=startCol;
        moves="";
        while(currRow!=endRow||currCol!=endCol){
            // Each pass picks a direction; a draw below 80 steps only toward the end, above 90
            // steps anywhere in bounds, and 80 to 90 stays put, so the route wanders but drifts to
            // the end.
            int unit=random.nextInt(4);
            if(unit==0){
                int rand=random.nextInt(100);
                if(rand<80){
                    if(currCol>endCol){
                        currCol--;
                        moves+="2";
                    }
                }
                if(rand>90){
                    if(currCol>0){
                        currCol--;
                        moves+="2";
                    }
                }
            }else if(unit==1){
                int rand=random.nextInt(100);
                if(rand<80){
                    if(currCol<endCol){
                        currCol++;
                        moves+="8";
                    }
                }
                if(rand>90){
                    if(currCol<size-1){
                        currCol++;
                        moves+="8";
                    }
                }
            }else if(unit==2){
                int rand=random.nextInt(100);
                if(rand<80){
                    if(currRow>endRow){
                        currRow--;
                        moves+="4";
                    }
                }
                if(rand>90){
                    if(currRow>0){
                        currRow--;
                        moves+="4";
                    }
                }
            }else if(unit==3){
                int rand=random.nextInt(100);
                if(rand<80){
                    if(currRow<endRow){
                        currRow++;
                        moves+="6";
                    }
                }
                if(rand>90){
                    if(currRow<size-1){
                        currRow++;
                        moves+="6";
                    }
                }
            }
            // A pass without a step still re-marks the current cell, which is how the start itself
            // gets counted.
            if(cells[currRow][currCol]==7)totalMoves++;
            cells[currRow][currCol]=5;
        }
        // Start and end overwrite route marks, and the cursor is placed on the start.
        cells[startRow][startCol]=0;
        cells[endRow][endCol]=1;
        cursorRow=startRow;
        cursorCol=startCol;
        return totalMoves;
    }
	private void placeObstacles(){
		  // unitSize 4 and attempts 6 gives 2+3=5 obstacles, at most 10; draws repeat until that
		  // many unfilled cells are taken.
		  int n=Math.min(10,2+attempts/(unitSize/2));
        int i=0;
		while(i<n){
            int y=random.nextInt(size);
            int x=random.nextInt(size);
            if(cells[y][x]==7){
                cells[y][x]=2;
                i++;
            }
        }
        // Remaining unfilled cells become open, so off-route cells can be walked and scored too.
        for(int y=0;y<size;y++){
            for(int x=0;x<size;x++){
                if(cells[y][x]==7){
                    cells[y][x]=5;
                }
            }
		}
	}
	private void drawCounters(Graphics g){
		// Tiles are half the sheet width; cells sit one pixel apart over a black fill that forms
		// grid lines.
		int tileSize=(pageImages[0].getWidth()/2);
		int startX=boardX+(boardWidth-(size*(tileSize+1))+1)/2;
		int startY=boardY+(boardHeight-size*(tileSize+1)+1)/2;
		int counterSize=0;
		g.setColor(0);
        g.fillRect(startX-1,startY-1,
			(size)*(tileSize+1)-1+2,(size)*(tileSize+1)-1+2);
		for(int x=0;x<size;x++){
			for(int y=0;y<size;y++){
				// Each cell defaults to a plain fill and shows its code only where the current
				// state reveals it.
				int tile=5;
				int[] colorList=new int[]{0x1361c5,0x30ff29,0xff0000,0x3899d9,0x1361c5,0x6ac9ff,0x730000};
					if(state==SCREEN_STATE_REPORT_BONUS){
						if(cells[x][y]==2){
							tile=cells[x][y];
                            g.setColor(colorList[cells[x][y]]);
							// Obstacles blink while bonusRemaining is at least 1000, stay lit from
							// 500 to 999 and vanish below 500.
							if(frameTime%800>500||bonusRemaining<500){
								if(bonusRemaining<500||bonusRemaining>=1000)tile=5;
							}
						}
	
						if(bonusRemaining<1000){

							// A black square on every cell grows and shrinks over the last 1000
							// ms, peaking at half a tile at 500; tile 20 with 750 left gives
							// half-width 5.
							counterSize=tileSize*(500-Math.abs(500-bonusRemaining))/1000;
							counterSize=Math.min(tileSize/2, counterSize);
						}
					}else if(state==SCREEN_STATE_REPORT_FAILURE){
						// After 500 ms trail, ends and obstacles show; struck obstacles show only
						// after a wrong answer.
						if(retryTimer>=500){
                                if(lastCorrect){
                                    if(cells[x][y]==3||cells[x][y]==0||cells[x][y]==1){
                                        tile=cells[x][y];
                                    }else if(cells[x][y]==2)tile=cells[x][y];
                                }else{
                                    if(cells[x][y]==3||cells[x][y]==0||cells[x][y]==1||cells[x][y]==6||cells[x][y]==2)tile=cells[x][y];
                            }
							
							
						}
					}else if(state==SCREEN_STATE_LEVEL_ORDER){
						// During play obstacles stay hidden.
						if(cells[x][y]==3||cells[x][y]==0||cells[x][y]==1||cells[x][y]==4)
							tile=cells[x][y];
					}else if(state==SCREEN_STATE_REPORT_TIMEOUT){
					    if(cells[x][y]==2||cells[x][y]==0||cells[x][y]==1)tile=cells[x][y];
					}
                    // blink the cursor over visible cells
                    if(cursorRow==x&&cursorCol==y&&state!=SCREEN_STATE_REPORT_BONUS){
						if(frameTime%700>400&&tile!=5)
						tile=3;
					}
					// Maps codes to sheet tiles; after a correct answer the trail uses the start
					// tile.
					int unit=-1;
                    if(tile==2||tile==6){
                        unit=2;
                    }else if(tile==3){
                        if(state==SCREEN_STATE_REPORT_FAILURE&&lastCorrect){
                            unit=0;
                        }else
                        unit=1;
                    }else if(tile==4||tile==0){
                        unit=0;
                    }else if(tile==1){
                        unit=3;
                    }else{
                        unit=-1;
                        g.setColor(colorList[5]);
                        g.fillRect(startX+x*(tileSize+1),startY+y*(tileSize+1),tileSize,tileSize);
                    }
					if(unit!=-1){
							drawTiles(g,unit,pageImages[0],startX+x*(tileSize+1),startY+y*(tileSize+1),2,2,false);

					}
					// A black curtain drops and lifts in the first second of a failure report,
					// full at 500 ms; 250 ms covers half the board.
					if(retryTimer<1000&&state==SCREEN_STATE_REPORT_FAILURE){
						int screenHeight=(size)*(tileSize+1)-1+2;
						screenHeight*=(500-Math.abs(500-retryTimer));
						g.setColor(0);
							g.fillRect(startX-1,startY-1,(size)*(tileSize+1)-1+2,screenHeight/500);

					}else if(counterSize!=0){
						g.setColor(0);
						g.fillRect(startX+x*(tileSize+1)+(tileSize/2)-counterSize,startY+y*(tileSize+1)+(tileSize/2)-counterSize,counterSize*2,counterSize*2);
					}

	
			}
		}
		drawRoundedFrame(g,startX-1,startY-1,size*(tileSize+1)-1+2,size*(tileSize+1)-1+2,true,false,0xffffffff);

	}
    public final void onAnswered(boolean correct){
        
    }

    public final void drawFrame(Graphics g){
		drawCounters(g);
	}
    public final void drawOverlay(Graphics g){
        // The overlay pass draws the board again.
        drawFrame(g);
    }
}
