/*
 * Runs a one-back picture memory round. Each turn previews the next picture in a large box while
 * four option pictures sit in a cross, and the player presses 2, 4, 6 or 8 for the slot holding
 * the picture previewed on the previous turn. rollOptions fills row 1 of picked, options and
 * labels. onEnter shifts row 1 into row 0, which is what is drawn and checked, then rolls again.
 * Only the first attempt gets a 2000 ms preview, during which input is refused and options are
 * hidden.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends GameScreen{
    /**
     * Milliseconds of preview elapsed; from 2000 up the preview is over, and onTick parks it at
     * 2001.
     */
    private int previewTime=0;
    /**
     * Index 0 is the round being answered and index 1 the round already rolled for the next turn;
     * labels holds the key string of the correct slot.
     */
    public int[] picked={0,0};
    public int[][] options={{0,0,0,0},{0,0,0,0}};
    public String[] labels={"0","0"};
    /**
     * Slot 0 to 3 chosen by the last key, or -1 for none; onTick clears it every tick while
     * waiting for an answer.
     */
    public int selection=-1;
    public ChoiceMenu(GameScreen2 parent){
        super(parent);
    }
    
    public final void loadAssets(){
        previewTime=0;
        GameScreen2.progressMax=(imageIds=new int[]{-1,65619,65620,65633,65621}).length;
        canRetry=true;
        bonusMode=false;
		timed=false;
		clipped=false;
        canRefresh=false;
        // -1 marks not yet rolled, so the first rollOptions check against picked[0] can never
        // match a drawn picture.
        picked=new int[]{-1,-1};
        options=new int[][]{{-1,-1,-1,-1},{-1,-1,-1,-1}};
        
        
    }
    public final boolean isCharAllowed(String key){
        // Keys are ignored until the preview has finished.
        if(previewTime<2000)
            return false;
        if(key.equals("2")||key.equals("4")||key.equals("6")||key.equals("8")){

            // Key 2 gives slot 0, 4 gives 1, 6 gives 2 and 8 gives 3, matching the top, left,
            // right and bottom boxes of the cross.
            selection=parseNumber(key)/2-1;
            return true;
        }
        return false;
    }
    public final void onTick(int increment){
        if(state==SCREEN_STATE_LEVEL_ORDER){
            if(attempts==0&&previewTime<=2000){
                previewTime+=increment;
                // Keeps the answer timer full so the preview uses no answering time.
                progress=maxProgress;
                if(previewTime>2000){
                    // previewTime is now above 2000, so onEnter shifts the previewed picture into
                    // row 0 and rolls a new row 1.
                    onEnter();
                    setSourceText(targetText);
                }
            }else{
                previewTime=2001;
            }
            selection=-1;
        }
    }
    public final void onEnter(){
        retryDuration=900;
        // First entry rolls once so there is something to shift; row 0 then equals row 1, the
        // picture being previewed.
        if(attempts==0&&previewTime<2000){
            rollOptions();
        }
        // show the previously rolled options and roll the next ones
        for(int option=0;option<4;option++)
            options[0][option]=options[1][option];
        picked[0]=picked[1];
        labels[0]=labels[1];
        targetText=labels[0];
        // Skipped during the preview so row 1 keeps matching the picture on display.
        if(attempts!=0||previewTime>=2000){
            rollOptions();
        }
        pointsPerHit=10;
    }
    private void rollOptions(){
        int currentOption=0;
        // Range grows with attempts from 5 up to 8, so at least five values exist for the answer
        // plus four distinct others.
        picked[1]=random.nextInt(Math.min(5+attempts/multiplier,8));
        // Avoids the same answer twice in a row, but only for the first ten attempts.
        while(attempts<10&&picked[1]==picked[0]){
            
            picked[1]=random.nextInt(Math.min(5+attempts/multiplier,8));
        }
        // four distinct options, none equal to the picked one
        for(int index=0;index<4;index++){
            boolean chosen=true;
            currentOption=random.nextInt(Math.min(5+attempts/multiplier,8));
            if(currentOption==picked[1]){
                chosen=false;
            }
            for(int i=0;i<index;i++){
                if(currentOption==options[1][i])
                    chosen=false;
            }
            // A rejected draw repeats the same slot.
            if(!chosen){index--;}
            else{options[1][index]=currentOption;}
        }
        // Puts the answer in a random slot and records that slot's key; slot 2 gives label "6".
        currentOption=random.nextInt(4);
        options[1][currentOption]=picked[1];
        labels[1]=new StringBuffer().append(2*(currentOption+1)).append("").toString();
    }
    public final void onAnswered(boolean correct){
    }

    public final void drawFrame(Graphics g){
        if(pageImages[1]!=null){
            drawBoard(g);
        }else
            drawCounters(g);
    }
    private void drawCounters(Graphics g){
        int[] sizes=new int[]{0,8,16,24,32,40};
        int size=sizes[4];
        int bottom=boardY;
        int top=boardY+(boardHeight-bottom);
        int spacing=(top-9*size/2);
        // Splits leftover height into seven gaps, never below 4 pixels.
        spacing=Math.max(spacing/7,4);
        // Boxes 0 to 3 form a cross in keypad order and box 4, 1.5 times as large, is the preview;
        // screen width 240 gives x[0]=104 and x[4]=96.
        int[] x={GameScreen2.screenWidth /2-size/2,GameScreen2.screenWidth /2-(3*size)/2-spacing,GameScreen2.screenWidth /2+(1*size)/2+spacing,GameScreen2.screenWidth /2-size/2,GameScreen2.screenWidth /2-3*size/4};
        int[] y={bottom+(4*spacing)+(3*size)/2,bottom+(5*spacing)+(5*size)/2,bottom+(5*spacing)+(5*size)/2,bottom+(6*spacing)+(7*size)/2,bottom+spacing};

        if(state==SCREEN_STATE_LEVEL_ORDER){
            drawBackground(g,x[4],y[4],3*size/2,3*size/2,picked[1]);
            drawRoundedFrame(g,x[4],y[4],3*size/2,3*size/2,false,true,0);
        }if(previewTime<2000&&attempts==0)return;
        int iconCorrectAnswer=-1;
        for(int index=0;index<4;index++){
            if(state==SCREEN_STATE_REPORT_FAILURE)
                iconCorrectAnswer=parseNumber(targetText)/2 -1;
            boolean selected=selection==index;
            if(iconCorrectAnswer==index&&!selected){
                g.setColor(0x30e40f);
                g.fillRect(x[index]-4,y[index]-4,size+8,size+8);
            }else
                drawRoundedFrame(g,x[index],y[index],size,size,selected,true,0xffffffff);
            
            drawBackground(g,x[index],y[index],size,size,options[0][index]);
        }
        
    }
    private void drawBoard(Graphics g){
        
        int buttonWidth=pageImages[1].getWidth()/4;
        int buttonHeight=pageImages[1].getHeight()/2;
        int totalWidth=buttonWidth+8;
        int totalHeight=buttonHeight+8;
        int bottom=boardY;
        int top=boardY+(boardHeight-bottom);
        // Same cross as drawCounters, but every box, preview included, is one tile plus 4 pixels
        // of padding on each side.
        int spacing=(top-(4*totalHeight));
        spacing=Math.max(spacing/7,4);int[] x={GameScreen2.screenWidth /2-totalWidth/2,GameScreen2.screenWidth /2-(3*totalWidth)/2-spacing,GameScreen2.screenWidth /2+(1*totalWidth)/2+spacing,GameScreen2.screenWidth /2-totalWidth/2,GameScreen2.screenWidth /2-totalWidth/2};
        int[] y={bottom+(4*spacing)+totalHeight,bottom+(5*spacing)+2*totalHeight,bottom+(5*spacing)+2*totalHeight,bottom+(6*spacing)+3*totalHeight,bottom+spacing};
        int xOff=(totalWidth-buttonWidth)/2;
        int yOff=(totalHeight-buttonHeight)/2;
        g.setColor(0xffffff);
        g.fillRect(x[4],y[4],totalWidth,totalHeight);
        drawRoundedFrame(g,x[4],y[4],totalWidth,totalHeight,false,true,0);

        if(state==SCREEN_STATE_LEVEL_ORDER){
            drawTiles(g,picked[1],pageImages[1],x[4]+xOff,y[4]+yOff,4,2,false);
        }if(previewTime<2000&&attempts==0)return;
        for(int index=0;index<4;index++){
            int selectedAnswerIndex=-1;
            if(state==SCREEN_STATE_REPORT_FAILURE)
                selectedAnswerIndex=parseNumber(targetText)/2 -1;
            boolean selected=selection==index;
            if(selectedAnswerIndex==index&&!selected){
                g.setColor(0x30e40f);
                g.fillRect(x[index]-4,y[index]-4,totalWidth+8,totalHeight+8);
            }else
                drawRoundedFrame(g,x[index],y[index],totalWidth,totalHeight,selected,true,0xffffffff);
            g.setColor(0xffffff);
            g.fillRect(x[index],y[index],totalWidth,totalHeight);
            drawTiles(g,options[0][index],pageImages[1],x[index]+xOff,y[index]+yOff,4,2,false);
        }
        
    }
    public final void drawOverlay(Graphics g){
        
    }
}
