/*
 * A Processing sketch for editing 256 tiles of 16x16 palette-indexed pixels, a 32-entry palette
 * with 4-bit channels, and level maps built from those tiles. Every frame, draw() paints the whole
 * interface and polls the mouse in the same pass. One-shot buttons compare mousePressed with
 * mousePressedHistory, which is updated at the end of draw(), while picking, painting and colour
 * editing act on every frame the button is held. Shared sketch fields link the panels: arrBlocks
 * holds tile pixels, c64ColorRGB the palette, arrPlayfield the current level's tile indices, and
 * selectedBlock, paintColor and toolSelected carry choices between them. Load and save methods
 * move blocks, colours, the playfield size and each level between JSON files, and the save methods
 * also write assembler source as dc.b/dc.w data. setup() must create the block and palette objects
 * before loadBlocks and loadColors fill them in place.
 */
import g4p_controls.GTextField;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class sketch_AmigaBlockEditor extends PApplet {

/**
 * Shown in the title text drawn by draw().
 */
float version = 0.82F;

/**
 * When true, loadPlayfield lowers tile numbers 14..49 by one as they are read.
 */
boolean importC64DataActive = false;

/**
 * Only blocks 0..168 are written to blocksall.s; blocks.json always holds all 256.
 */
int blocksASMAmount = 169;

/**
 * Column count of the block picker grid; with 12 columns the 256 blocks take 22 rows, the last one
 * partly filled.
 */
int sizeSelectBlock = 12;

/**
 * Planes written per pixel by getColorNumbersAsm: bit i of a colour index goes to plane i, so with
 * 4 planes only indices 0..15 are written unchanged.
 */
int bitplanes = 4;

int amountColors = 32;

/**
 * The channel editor in draw() offers 2^bitsPerColor steps per channel, 0..15 here.
 */
int bitsPerColor = 4;

int arrToolType[] = {1,1, 0,0,0, 0,0,0,0,0,0,0,0,0};
/**
 * Tool codes and the button labels on the next line are parallel arrays matched by index; an "nl"
 * label draws no button and starts a new row.
 */
String arrTools[]  = {"d","f","nl" ,"c","r","cp","pa"     ,"nl","flx","fly","ml","mu"};
String arrToolsName[] = {"draw","fill"  ,"nl","clear","rnd","copy","paste","nl","<>","^v","|<","^_"};
/**
 * Code of the active pixel tool: "d" paints while the mouse is held, "f" flood-fills once per
 * press.
 */
String toolSelected = "d";


/**
 * Order of the level buttons: 42 (save), 43 (clear), 44 (copy) and 45 (paste) are actions, and
 * every other value selects that level's files.
 */
int arrLevels[] = {43,44,45,               0, 
  1,2,3,4,5,6,7,8,9,10,11,12,13, 
  14,15,16,17,18,19,20,21, 
  22,23,24,25,26,27,28,29,
  30,31,32,33,34,35,36,37,
  38,39,40,42};

/**
 * The playfield is 20*screenFactorX tiles wide and 16*screenFactorY tall; these start values give
 * 20x16 = 320 tiles, and updatePlayfield recomputes all of these fields together.
 */
int screenFactorX = 1;
int screenFactorY = 1;
int screenFactorHigher = 1;
int screenFactorXWidth = 20*screenFactorX;
int screenFactorYHeight = 16*screenFactorY;
int screenPlayfieldSize = screenFactorXWidth*screenFactorYHeight;
/**
 * Row-major tile indices into arrBlocks: tile (x,y) sits at y*screenFactorXWidth+x. The copy
 * buffer on the next line is always allocated with the same length.
 */
int   arrPlayfield[] = new int[screenPlayfieldSize];
int   arrCopyPastePlayfield[] = new int[screenPlayfieldSize];
/**
 * Column, row and block number of the playfield tile under the mouse, shown next to the scroll
 * button.
 */
int mousePointerX16=0;
int mousePointerY16=0;
int mousePointerValue = 0;
GTextField txf;
int textLine = 0;

/**
 * All 256 entries are created in setup; playfield values and selectedBlock index this array, so
 * they must stay within 0..255.
 */
Block arrBlocks[] = new Block[256];
 

int selectedBlock = 1;
/**
 * Clipboard for the block copy/paste tools; pasting copies its pixel values, not its pixel
 * objects.
 */
Block copypasteBlock = new Block();
int selectedSegment = 0;
int paintColor = 1;
int backgroundColor = 0;
int borderColor = 0;
/**
 * Background and border colours saved by copyPlayfield and restored by pastePlayfield.
 */
int ibackgroundColor = 0;
int iborderColor = 0;
int arrColorfield[][] = {{0,11,12,15,1},
                         {-1,-1,6,14,3},
                         {-1,-1,5,13,7},
                         {-1,-1,4,10,8},
                         {-1,-1,-1,2,9},
                         {-1,-1,-1,4,-1}};

int editorMode = 1;
/**
 * Top-left tile of the zoomed playfield view, set by clicks in the main playfield and by the arrow
 * and WASD keys.
 */
int startXFocus = 3;
int startYFocus = 2;
/**
 * Vertical shift applied to both playfield views and to the colour text.
 */
int offsetRightY = 25;
/**
 * Status text drawn at the top right; the load and save methods write a time-stamped message here.
 */
String msg = "Started up";

Color arrCol[] = new Color[0]; 

int c64Colors[] = {0,1,2,3,   4,5,6,7,   8,9,10,11,  12,13,14,15,
16,17,18,19,   20,21,22,23,   24,25,26,27,   28,29,30,31};
/**
 * Palette objects are created in setup and later changed in place by loadColors and the channel
 * editor, so any reference taken from this array sees those updates.
 */
Color c64ColorRGB[] = new Color[amountColors];
public void settings() { 
  // Fixed window size; every panel uses absolute pixel coordinates laid out for it.
  size(1344, 904);   
}

public void setup() {
   
   // The arrays must exist before loadSize, which may reallocate them with the factors from
   // size.json and then read the current level.
   updatePlayfield(1,1);
   loadSize();
   
   
   // Every block gets one segment of 256 pixel objects set to backgroundColor; loadBlocks later
   // writes into these objects, so they must exist first.
   for(int z=0;z<256;z++) { 
     Block blockO = new Block();
     arrBlocks[z] = blockO;
     
     initBlock(blockO);
 
   } 
   
   initBlock(copypasteBlock); 
   
   // Zeroes the first 320 tiles, which is the whole playfield at factor 1; the level is read again
   // at the end of setup.
   for(int o=0;o < 320;o++) {
     arrPlayfield[o] = 0; 
   }
   
   // Default palette in 4-bit channel steps; Color multiplies each step by 16 for drawing, so a
   // step of 12 becomes 192.
   c64ColorRGB[0] = new Color(0,0,0); 
   c64ColorRGB[1] = new Color(4,4,4); 
   c64ColorRGB[2] = new Color(8,8,8); 
   c64ColorRGB[3] = new Color(12,12,12); 
   c64ColorRGB[4] = new Color(16,16,16); 

   c64ColorRGB[5] = new Color(4,0,0); 
   c64ColorRGB[6] = new Color(8,0,0); 
   c64ColorRGB[7] = new Color(12,0,0);
   c64ColorRGB[8] = new Color(16,0,0); 
   
   
   c64ColorRGB[9] = new Color(0,4,0); 
   c64ColorRGB[10] = new Color(0,8,0); 
   c64ColorRGB[11] = new Color(0,12,0);  
   
   c64ColorRGB[12] = new Color(0,0,4); 
   c64ColorRGB[13] = new Color(0,0,8); 
   c64ColorRGB[14] = new Color(0,0,12);  
   
   c64ColorRGB[15] = new Color(12,0,12);    
   
   //more from 16 on.. gray..
   
   c64ColorRGB[16] = new Color(90,90,90);  
   // Entries 16..31 hold 90 per channel, which is above the 0..15 range; saveColors writes such
   // channels as 0.
   c64ColorRGB[17] = new Color(90,90,90);  
   c64ColorRGB[18] = new Color(90,90,90);  
   c64ColorRGB[19] = new Color(90,90,90);  
   c64ColorRGB[20] = new Color(90,90,90);  
   c64ColorRGB[21] = new Color(90,90,90);  
   c64ColorRGB[22] = new Color(90,90,90);  
   c64ColorRGB[23] = new Color(90,90,90);  
   c64ColorRGB[24] = new Color(90,90,90);  
   c64ColorRGB[25] = new Color(90,90,90);  
   c64ColorRGB[26] = new Color(90,90,90);  
   c64ColorRGB[27] = new Color(90,90,90);  
   c64ColorRGB[28] = new Color(90,90,90);  
   c64ColorRGB[29] = new Color(90,90,90);  
   c64ColorRGB[30] = new Color(90,90,90);  
   c64ColorRGB[31] = new Color(90,90,90);  
   
   // loadBlocks ends by calling loadColors, so saved palette values replace the defaults above.
   loadBlocks();
   loadPlayfield();
   
   // Text field that showTextEdit fills with a playfield row number when that row's T marker is
   // clicked.
   txf = new GTextField(this, 690, 640, 700, 20);
}

public void updatePlayfield(int fw,int fh) {
   
   // Allocates new zero-filled tile and clipboard arrays, so callers must reload the level
   // afterwards. screenFactorHigher is the larger factor and sets the tile size. Example: fw=3,
   // fh=2 gives 60x32 = 1920 tiles and screenFactorHigher 3.
   screenFactorX = fw;
   screenFactorY = fh;
   screenFactorHigher = screenFactorX;
   if(screenFactorY>screenFactorHigher) { screenFactorHigher = screenFactorY; }
   screenFactorXWidth = 20*screenFactorX;
   screenFactorYHeight = 16*screenFactorY;
   screenPlayfieldSize = screenFactorXWidth*screenFactorYHeight;
   arrPlayfield = new int[screenPlayfieldSize];
    arrCopyPastePlayfield = new int[screenPlayfieldSize];
 
}


public void initBlock(Block blockInstance) {
  
   // Each block has exactly one segment, and every other method reads arrSegments[0] only.
   // Replacing it here discards the block's previous pixel objects.
   blockInstance.arrSegments[0] = new Segment();
   blockInstance.arrSegments[0].initColors(); 
   
   
}

public Color getColor(int index) {
  
  // 42 is the marker value used by the flood fill in drawSegment and is shown with entry 3. Any
  // other index must lie within 0..31, the size of c64ColorRGB.
  if(index==42) index = 3;
  return c64ColorRGB[index];
  
  
}

public String digitUp(int z) {
  // Pads single digits for the clock in status messages: 7 gives "07", and 12 stays "12".
  String res = z+"";
   if(z<10) { res = "0"+res; }
  
  return res;
  
}

public void draw() { 

    // The frame is cleared with the palette colour of backgroundColor, so the window behind all
    // panels follows the level's background.
    Color dcox = getColor(backgroundColor);
  background(dcox.r,dcox.g,dcox.b);
  
  
  //topLine
  fill(0,0,0);
  rect(0,0,500,50);
  
  fill(255);
  textSize(40);  
  text("CBA CAMIGA_BLOCK_EDITOR "+version,0,40);
  
  fill(0);
  rect(10,65,700,20);
  
  fill(255);
  textSize(16);
  
  
  text( "BLOCK_EDITOR                                                           BLOCKS                                                                                                      PLAYFIELD",10,80); 
   
  int bsx = 450;
  int bsy = 62;
  String arrToolsBlocks[] = {"load","save"};
  // Load and save buttons for the blocks. A click counts only on the frame the button goes down,
  // so holding the mouse does not repeat it.
  for(int z=0;z<arrToolsBlocks.length;z++) {
     String namexyz = arrToolsBlocks[z];
     
     fill(80,80,80);
     rect(bsx,bsy,50,20);
     
      fill(255);
      text(namexyz,bsx,bsy+20); 
      if(!mousePressedHistory && mousePressed && 
        mouseX>bsx && mouseX<(bsx+40) && mouseY>bsy && mouseY<(bsy+20)) { 
          
          if(namexyz.equals("load")) { 
            loadBlocks();
         }
          
          if(namexyz.equals("save")) { 
             saveBlocks(); 
         }
          
          
      }
      
     bsx  = bsx + 60; 
  }
  
  int levx = 688; int levy = 90; int btnSize = 25;
  fill(80,80,80);
   rect(levx,levy,btnSize-4,20);
   
     fill(240,240,240);
      text("^",levx+4,(levy+10));
      
      
      text("["+mousePointerX16+","+mousePointerY16+"  "+mousePointerValue+"]",levx+4+40,(levy+10));
      
     // scroll the playfield up by one row, wrapping the top row to the bottom
     if(!mousePressedHistory && mousePressed && 
         mouseX>levx && mouseX<(levx+btnSize) && mouseY>levy && mouseY<(levy+20)) { 
           
           // Rows are screenFactorXWidth tiles wide; the top row saved in af wraps to the last row.
           int af[] = new int[screenFactorXWidth];
           for(int ii=0;ii<screenFactorXWidth;ii++) { af[ii] = arrPlayfield[ii]; }
           // Each later row moves up one place; with 20 columns, tile 25 (row 1, column 5) moves
           // to index 5.
           for(int i=1;i<screenFactorYHeight;i++) { 
             for(int ii=0;ii<screenFactorXWidth;ii++) {
               int fi = arrPlayfield[i*screenFactorXWidth+ii];
               arrPlayfield[(i-1)*screenFactorXWidth+ii] = fi; 
             }
           }
          
           for(int ii=0;ii<screenFactorXWidth;ii++) { 
               arrPlayfield[(screenFactorYHeight-1)*screenFactorXWidth+ii] = af[ii];   
           } 
         }

  
  // Level buttons run left to right, and reaching level 21 starts a second row at x=870.
  levx = 760;  levy = 60;

  for(int z=0;z<arrLevels.length;z++) {
     int level = arrLevels[z];
     
     if(level==21) { levy  = levy  + 30; levx=870; }
     
     // Level numbers below 42 get 20-px buttons and the actions 45-px buttons; the same width is
     // used for the hit test and for the advance.
     btnSize = 45; if(level<42) { btnSize = 20; }
     
     fill(80,80,80);
     rect(levx,levy,btnSize-4,20);
     
      String tx = level+"";
      if(level==42) { tx = "save"; }
      if(level==43) { tx = "clear"; }
      if(level==44) { tx = "copy"; }
      if(level==45) { tx = "paste"; } 
      
      fill(255);
      // The level currently loaded is drawn in red.
      if(actualLevel==level) {  fill(255,0,0); }
      textSize(14);
      if(level<42 && level>9) {  textSize(10); }
      text(tx,levx+4,(levy+20));
      
     
      if( !mousePressedHistory && mousePressed && 
        mouseX>levx && mouseX<(levx+btnSize) && mouseY>levy && mouseY<(levy+20)) {
        // The tiles are cleared first because loadPlayfield only overwrites as many tiles as the
        // file holds.
        if(level<42) {
          actualLevel=level;
          clearPlayfield();
          loadPlayfield();
          
        } else {
                  
         // Saving writes level<actualLevel>.json and .s, while clear, copy and paste act only on
         // the tiles in memory.
         if(level==42) {
            storePlayfield(); 
         }
           
         if(level==43) {
             clearPlayfield(); 
         }  
           
         if(level==44) {
             copyPlayfield(); 
         }  
           
         if(level==45) {
             pastePlayfield(); 
         }
           
         
        }
         
      }
     
     levx += btnSize;
  }
  
   text("BACKGROUND "+backgroundColor+"\nBORDERCOLOR "+borderColor,620,( 550+offsetRightY));
   
  textSize(16);
  text("PLAYFIELDSIZE X:\n"+
       "                                 Y:",680,30);
  // Two rows of size buttons 1..3, the first for the X factor and the second for Y, with the
  // current factor in red. btnSize still holds 45 here, the width of the last level button,
  // because arrLevels ends with 42.
  for(int zz=0;zz<2;zz++) {
     levx = 810;   levy = 10;  
     if(zz==1) {   levy = 32; } 
  for(int z=1;z<4;z++) {
   
     fill(255,255,255,100);
     rect(levx,levy,btnSize-4,20); 
      String tx = z+"";
       
      textSize(14);
      fill(255,255,255,255);
      
       if(zz==0) {
         if(screenFactorX==z) {  fill(255,0,0,255); }     
       }
       if(zz==1) {
         if(screenFactorY==z) {  fill(255,0,0,255); }     
       }
            text(tx,levx+4,(levy+20));
       
      
       
      if( !mousePressedHistory && mousePressed && 
        mouseX>levx && mouseX<(levx+btnSize) && mouseY>levy && mouseY<(levy+20)) {
          // saveSize replaces the tile array and reloads the current level file into it in file
          // order.
          if(zz==0) { saveSize(z,screenFactorY); }
          if(zz==1) { saveSize(screenFactorX,z); }
      } 
    levx += btnSize;
  }
  }
  
  
     
  textSize(10);
    int  blockX = posX+298-10;
    int  blockY = posY+50;
    int blockSize = 32;
    fill(255,255,255,100);
    rect(blockX-1,blockY-1,blockSize*8+2,500);
    for(int x=0;x<256;x++) { 
     
      fill(255);
      int sizeBlockX = sizeSelectBlock;
      // Blocks are 32 px with 2-px pixels, in rows of sizeSelectBlock. Example: block 25 lands in
      // column 1, row 2, at blockX+32 and blockY+64.
      int t = blockX+(x%sizeBlockX)*blockSize;
      int tt =  blockY+PApplet.parseInt(x/sizeBlockX)*blockSize;
      Block pickerBlock = arrBlocks[x];
      drawBlock(0,pickerBlock,t,tt,blockSize/16,blockSize/16);
      
      if( x==selectedBlock) {
         fill(255,0,0);
         rect(t,tt,5,5);
         rect(t+blockSize-5,tt,5,5);
      }
      
      // Selection follows the mouse on every frame the button is held, not only on the press
      // frame.
      if(mousePressed && mouseX>t && mouseX<(t+blockSize) && mouseY>tt && mouseY<(tt+blockSize)) {
        selectedBlock = x; 
      }
      
    } 
 
 
    //BLOCK_SELECT
    int selectedBlockX = 10;
    int selectedBlockY = posY+50;
    fill(255);
    stroke(255);
    int sizeX = 256;
    int sizeY = 256;
    // Only segment 0 exists, so this is reset every frame.
    selectedSegment = 0;
    int segmentX = selectedBlockX;
    int segmentY = selectedBlockY;
    // The edited block is drawn at 16 px per pixel (256/16); drawBlock mode 5 turns on pixel
    // editing and the centre guide lines.
    int esegmentSizeX = sizeX/16;

    int esegmentSizeZ = sizeY/16;
    
    Block blockXY = arrBlocks[selectedBlock];
 
    color(150,150,150,100);
    rect(segmentX-2,segmentY-2,sizeX+4,sizeY+4);
    drawBlock(5,blockXY,segmentX,segmentY,esegmentSizeX,esegmentSizeZ);
    
     
    if(mouseX<400&&mouseY<400&&toolSelected=="f") { 
        text("fill",(mouseX+20),(mouseY+10));
    }
    
    int ux = selectedBlockX;
    int uy = segmentY+sizeY+2+2;
    for( int z=0;z<arrToolsName.length;z++) {
      String toolx = arrToolsName[z];
      String toolxcode = arrTools[z];
      int toolsizeX = 50;
      int toolsizeY = 20;
      // An "nl" label moves to a new button row at x=10 and draws nothing.
      if(toolx=="nl") { 
        ux = 10; uy+=toolsizeY+2; 
      } else {
        // Tool buttons act only on the press frame. The draw and fill buttons just set
        // toolSelected, while the others change the selected block at once.
        if(!mousePressedHistory && mousePressed && 
          mouseX>ux && mouseX<(ux+toolsizeX) && mouseY>uy && mouseY<(uy+toolsizeY)) { 
            print(toolx);
            if( toolxcode=="d") {
                toolSelected = toolxcode;  
            }
            if( toolxcode=="f") {
                toolSelected = toolxcode;  
            }
            
            if( toolxcode=="c") {
              print("clear"); 
              Block blockXYT = arrBlocks[selectedBlock];
              blockXYT.clear();
              changeDone();
            }
            
            if( toolxcode=="r") {
              print("random"); 
              Block blockXYT = arrBlocks[selectedBlock];
              blockXYT.randIt();
              changeDone();
            }
              
             if( toolxcode=="flx") {
              print("flipx"); 
              Block blockXYT = arrBlocks[selectedBlock];
              // Pixels go through a temporary block first, because mirroring in place would
              // overwrite pixels before they are read. Column x goes to 15-x, so columns 0 and 15
              // swap.
              Block tempXY = new Block(); initBlock(tempXY);
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                   tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                }
              }
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  blockXYT.setBlockPixel(   15-x   ,y, tempXY.getBlockPixel(x,y));     
                }
              }
               changeDone();
               delay(50);
            }
             if( toolxcode=="fly") {
              print("flipy"); 
              Block blockXYT = arrBlocks[selectedBlock];
              // The same two-pass copy as the horizontal flip, with row y moving to 15-y.
              Block tempXY = new Block(); initBlock(tempXY);
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                }
              }
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  blockXYT.setBlockPixel( x  ,15-y, tempXY.getBlockPixel(x,y)); 
                }
              }
               changeDone();
               delay(50);
            }
            
            if( toolxcode=="ml") { 
              print("moveleft"); 
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block(); initBlock(tempXY);
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                }
              }
              // Columns shift left by one and column 0 wraps to column 15; pixel (3,y) takes the
              // old value of (4,y).
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  if( x==15) { blockXYT.setBlockPixel( 15,y, tempXY.getBlockPixel(0,y)); } 
                  else  {
                    blockXYT.setBlockPixel( x  ,y, tempXY.getBlockPixel(x+1,y)); 
                  }
                } 
              }

                delay(30);
              changeDone(); 
            }
            

            if( toolxcode=="mu") { 
              print("moveup");
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block(); initBlock(tempXY);
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                }
              }
              // Rows shift up by one and row 0 wraps to row 15.
              for(int x=0;x<16;x++) {
                for(int y=0;y<16;y++) { 
                  if( y==15) { blockXYT.setBlockPixel( x, 15, tempXY.getBlockPixel(x,0)); } 
                  else  {
                    blockXYT.setBlockPixel( x  ,y, tempXY.getBlockPixel(x,y+1)); 
                  }
                } 
              }
              
                delay(30);
              changeDone(); 
            }
            
            
            if( toolxcode=="cp") { 
              Block blockXYT = arrBlocks[selectedBlock];
              // Values are copied into the clipboard's own pixel objects, so later edits to the
              // block leave the copy unchanged.
              copypasteBlock.updateFrom(blockXYT);
              changeDone();
             
            } 
            if( toolxcode=="pa") { 
              print("paste");
              Block blockXYT = arrBlocks[selectedBlock];
              blockXYT.updateFrom(copypasteBlock);
              changeDone();
            } 
             
            if( toolxcode=="ro") { 
              print("rotate");
              Block blockXYT = arrBlocks[selectedBlock];
              Block tempXY = new Block(); initBlock(tempXY);
              for(int x=0;x<8;x++) {
                for(int y=0;y<16;y++) { 
                  tempXY.setBlockPixel(x,y,blockXYT.getBlockPixel(x,y));
                }
              }
              for(int x=0;x<8;x++) {
                for(int y=0;y<16;y++) { 
                  float t = x*2-7;
                  float tt = y-7;
                   
                  float alpha = atan2(tt,t);
                  alpha += (PI/2);
                  float r = sqrt((t*t+tt*tt));
                  float fx = (r*cos(alpha) );
                  float fy =  (r*sin(alpha) );
                  fx = fx + (16/2);
                  fy = fy + (16/2);
                   
                  if(fx < 0) { fx=0; } if(fy < 0) { fy=0; } if(fx > 16) { fx=15; } if(fy > 16) { fy=15; }
                  
                  int o = tempXY.getBlockPixel(x,y);
                   
                  blockXYT.setBlockPixel((PApplet.parseInt(fx/2)),PApplet.parseInt(fy),o); 
                   
                }
              }
               changeDone();
               
            } 
          
        }
          
        // The button is drawn after the hit test, with its label in red when it is the active
        // tool.
        fill(50);
        rect(ux,uy,toolsizeX,20);
          
        fill(255);
        
        if( toolSelected==toolxcode) {
            fill(255,0,0); 
        }
        
        textSize(16);
        text(toolx,ux,uy+16);
        
        ux = ux + toolsizeX+4;
          
          
      }
    }
    
    //COLOR_CHOOSE
    int colorLine = 8;
    // Swatches sit in rows of 8, spaced 32 px apart; colour 10 is in column 2, row 1. Holding the
    // mouse over a swatch makes it paintColor.
    for(int h=0;h<amountColors;h++) {
      Color co = getColor(h);
      int colSizeX = 30;
      int colSizeY = 30;
      int colX = segmentX+((h%colorLine)*(colSizeX+2));
      int colY = segmentY+esegmentSizeZ+340+PApplet.parseInt(h/colorLine)*(colSizeY+2);
      
       
      if(mousePressed && mouseX>colX && mouseX<(colX+colSizeX) && mouseY>colY && mouseY<(colY+colSizeY)) {
        paintColor = h;  
      }
      
      fill(co.r,co.g,co.b);
     
      if(h==paintColor) {
         fill(255,0,0);
         rect(colX-3,colY-3,colSizeX+6,colSizeY+6);
      }
      
      fill(co.r,co.g,co.b);
      rect(colX,colY,colSizeX,colSizeY);
    }
    
     // Channel editor for the current paint colour: rows for R, G and B with one 15-px cell per
     // step. Cells up to the current step are lit, so systemR 5 lights cells 0..5 of the red row.
     int colordefsx = 10;
     int colordefsy = 600;
     // coz refers to the palette entry itself, so clicks here recolour every pixel that uses this
     // index.
     Color coz = c64ColorRGB[paintColor];
     for(int channel=0;channel<3;channel++) {
             
       int colSizeY = 20;
       int colY = colordefsy+channel*colSizeY;
       for(int z=0;z<pow(2,bitsPerColor);z++) {
         
           int r = 128;
           int g = 0;
           int b = 0;
           
           if(channel==1) {
             r = 0;
             b = 0;
             g = 128;
           }
           if(channel==2) {
             r = 0;
             b = 128;
             g = 0;
           }
           
           fill(r,g,b);   
           
           
           int max = coz.systemR;   if(channel==1) { max = coz.systemG; }
           if(channel==2) { max = coz.systemB; } 
           if(z>max) {
               fill(20,20,20);  
           }
          
         
         int colSizeX = 15;
         int colX = colordefsx+z*colSizeX;
         
             if(mousePressed && mouseX>colX && mouseX<(colX+colSizeX) && mouseY>colY && mouseY<(colY+colSizeY)) {
                 
                 if(channel==0) { coz.systemR = z;  }
                 if(channel==1) { coz.systemG = z;  }
                 if(channel==2) { coz.systemB = z;  }
                 
                 // Recomputes the 0..255 drawing values from the new step.
                 coz.updateGlobalColors();
                   
              }
         
         
           rect(colX,colY,colSizeX-1,colSizeY-1);
       
       }
       fill(255,255,255);
       int val = coz.systemR;
       if(channel==1) { val=coz.systemG; }
       if(channel==2) { val=coz.systemB; }
       text(val ,colordefsx+240+10,colY+12);
    }
       
    fill(0);
    rect(0,700,300,200);
    
    fill(255);
    String str = "INFO: "+selectedBlock+"\n\n"+
                 "EXPORTED BLOCKS: "+blocksASMAmount;
    textSize(12);
    text(str,10,720);
    
    int playfieldX = selectedBlockX+600+64+16;
    int playfieldY = posY+50;
    // At factor 1 a tile is 32 px, drawn with 2-px block pixels. At factor 2 it is 16
    // px with 1-px pixels.
    int playfieldSizeXSegment = 32/screenFactorHigher;
    int playfieldSizeYSegment = 32/screenFactorHigher;
    
     
    // The row length turns a tile's array position o into column o%fieldSize and row o/fieldSize.
    int fieldSize = screenFactorXWidth;
    Color sdcox = getColor(borderColor);
    fill(sdcox.r,sdcox.g,sdcox.b);
    // The border frame is sized for 20 x 13 tiles at the current tile size, whatever the factors
    // are.
    rect(playfieldX-10,playfieldY-10+offsetRightY, playfieldSizeXSegment*20+2+20, playfieldSizeYSegment*13+2+20);
    
    fill(255,255,255,100);
    rect(playfieldX-1,playfieldY-1+offsetRightY, playfieldSizeXSegment*20+2, playfieldSizeYSegment*13+2);
    for(int o=0;o<screenPlayfieldSize;o++) { 
      int fieldT = arrPlayfield[o];
      
      int x = playfieldX+(o%fieldSize  )*playfieldSizeXSegment;
      int y = playfieldY+(PApplet.parseInt(o/fieldSize)  )*playfieldSizeYSegment + offsetRightY;
      
      // The first tile of each row draws a T marker to the right of the grid; clicking it passes
      // that row number to showTextEdit.
      if( o%fieldSize==0) {
         fill(255,255,255,255);
         text("T", playfieldX+644,y+10+4); 
         
         if(mousePressed && mouseX>=(playfieldX+644) && mouseX<(playfieldX+644+20) && mouseY>=y && mouseY<(y+24)) {
           showTextEdit(PApplet.parseInt(o/fieldSize));
         }
      }
      
      Block blockXYP = arrBlocks[fieldT];
      // Drawn at factor 1 size and scaled to the tile: at factor 3 a tile is 32/3 = 10 px, and a
      // whole-px block pixel (10/16) would be 0.
      pushMatrix(); translate(x,y); scale(playfieldSizeXSegment/32.0f,playfieldSizeYSegment/32.0f);
      drawBlock(0,blockXYP,0,0,2,2); 
      popMatrix();
      
       // Hovering updates the pointer readout even without a click.
       if(  mouseX>=x && mouseX<(x+playfieldSizeXSegment) && mouseY>=y && mouseY<(y+playfieldSizeYSegment)) {
           mousePointerX16 = o%fieldSize;
           mousePointerY16 = PApplet.parseInt(o/fieldSize);
           mousePointerValue = arrPlayfield[o];
       }
      
      // Painting stamps selectedBlock on every frame the button is held. It also moves the zoom
      // view so the tile sits 3 columns and 2 rows from its top-left, clamped at 0; clicking
      // column 10, row 1 sets the focus to 7, 0.
      if(mousePressed && mouseX>=x && mouseX<(x+playfieldSizeXSegment) && mouseY>=y && mouseY<(y+playfieldSizeYSegment)) {
        arrPlayfield[o] = selectedBlock;
         startXFocus = (o%fieldSize) - 3;
         startYFocus = PApplet.parseInt(o/fieldSize) - 2;    
         
         if( startXFocus<0) { startXFocus = 0; }
         if( startYFocus<0) { startYFocus = 0; }  
      }
    }
    
    
     int iplayfieldX = selectedBlockX+600+64+16;
    int iplayfieldY = posY+580;
    // Zoom tiles are 48 px, so block pixels are 3 px (48/16).
    int iplayfieldSizeXSegment = blockSize+16;
    int iplayfieldSizeYSegment = blockSize+16;
    
    int ifieldSize = screenFactorXWidth;
    Color isdcox = getColor(borderColor);
    fill(isdcox.r,isdcox.g,isdcox.b);
    rect(iplayfieldX-10,iplayfieldY-10+offsetRightY, iplayfieldSizeXSegment*20+2+20, iplayfieldSizeYSegment*13+2+20);
    
    fill(255,255,255,100);
    rect(iplayfieldX-1,iplayfieldY-1+offsetRightY, iplayfieldSizeXSegment*20+2, iplayfieldSizeYSegment*13+2);
    int offsetX = startXFocus;
    int offsetY = startYFocus;
    
    for(int o=0;o<screenPlayfieldSize;o++) { 
      
      int xx = o%ifieldSize;
      int yy = PApplet.parseInt(o/ifieldSize);
      
      int fieldT = arrPlayfield[o];
      
      // Tiles are placed relative to the focus tile, and those left of or above it are skipped
      // rather than drawn at negative offsets.
      int x = iplayfieldX+((o%ifieldSize) -offsetX )*iplayfieldSizeXSegment;
      int y = iplayfieldY+(PApplet.parseInt(o/ifieldSize) -offsetY )*iplayfieldSizeYSegment + offsetRightY;
      
      if( xx>=startXFocus && yy>=startYFocus) {
        
        Block blockXYP = arrBlocks[fieldT];
        drawBlock(0,blockXYP,x,y,iplayfieldSizeXSegment/16,iplayfieldSizeYSegment/16); 
        
      }
    }
    
     textSize(18);
     fill(200,200,200);
     text(msg,1100,20);
     
     // The one-shot controls above fire only when the mouse was up in the frame before.
     mousePressedHistory = mousePressed;
}

 
public void keyPressed() {
  
  // Arrow keys or WASD move the zoom focus by one tile. No limits are applied here; draw() clamps
  // the focus only when a tile is clicked.
  if(keyCode == LEFT || key=='a') { startXFocus--;   }
  if(keyCode == RIGHT || key=='d') { startXFocus++;  }
  
  if(keyCode == UP || key=='w') { startYFocus--;  }
  if(keyCode == DOWN || key=='s') { startYFocus++;  }
}


/**
 * A 16x16 tile kept in a single segment, with pixel (x,y) at index x+y*16; every method forwards
 * to arrSegments[0].
 */
class Block {
  
  /**
   * Set to the block's slot number by loadBlocks, and stays -1 if that method fails before its
   * loop.
   */
  public int index = -1;
  public Segment arrSegments[] = new Segment[1];

  public void clear() { 
    arrSegments[0].initColors(); 
  }
  
  public void changeColor(int fromCol,int toCol) {
     arrSegments[0].changeColorSegment(fromCol, toCol);
  }
  
  /**
   * Replaces every pixel with a new object holding a random colour from 0 to 15.
   */
  public void randIt() {
      arrSegments[0].reset();
  }
  public void updateFrom(Block updateFrom) {
     arrSegments[0].updateFrom(updateFrom.arrSegments[0]);
  }
  
  public C64Color getBlockColor(int x,int y ) {
     // There is no bounds check here, so x and y must be 0..15.
     return arrSegments[0].arrColors[x+y*16];
  }
  
  public int getBlockPixel(int x,int y) {
        C64Color cox = getBlockColor(x,y);
        return cox.c64Color;
  }
  public void setBlockPixel(int x,int y,int val) {
    
        C64Color cox = getBlockColor(x,y); 
        cox.c64Color = val;
  } 
  
}

/**
 * Holds the 256 pixel objects of one block, plus the colour fields read by encode4Bit and
 * getColorNumbers.
 */
class Segment {
  
  int colorDraw   = 0;
  int colorMulti1 = 0;
  int colorMulti2 = 0;
  
  int arrColor[] = new int[256];
  int colorCounter = 0;
  boolean colorsAreTrue = true;
 
  public C64Color arrColors[] = new C64Color[256];
  public int arrCompressedColors[] = new int[8]; 
  
   public void initColors() { 
   
   // Creates fresh pixel objects set to the sketch's current backgroundColor, so clearing a block
   // gives whatever background is active at that moment.
   for(int p=0;p<256;p++) {
     C64Color c64col = new C64Color();
     c64col.c64Color = backgroundColor;
     arrColors[p] = c64col;  
   }
  }
  
   public void reset() {
   
       for(int p=0;p<256;p++) {
         arrColors[p] = new C64Color();
         // random(16) returns a float below 16, so truncating it yields 0..15.
         float rndx = random(16);
         arrColors [p].c64Color=PApplet.parseInt(rndx);
         
       }
  }
  
  public void updateFrom(Segment source) {
    
    // Copies values into the existing pixel objects, so both segments must already have been
    // initialised.
    for(int p=0;p<256;p++) {
       arrColors[p].updateColors(source.arrColors[p]); 
    }
    updateUsedColors();
  } 
  public void setPixel(int x,int y,int val) {
     
     // Coordinates are checked against 0..16 before indexing x+y*16.
     if(x<0) { return ; } if(x>16) { return; }
     if(y<0) { return; } if(y>16) { return; }
     
    arrColors[x+(y)*16].c64Color = val;
     
  }
  
  public int getPixel(int x,int y) {
     
    // Out-of-range coordinates return -1, which never equals a palette index in the flood fill's
    // neighbour tests.
    if(x<0) { return -1; } if(x>16) { return -1; }
    if(y<0) { return -1; } if(y>16) { return -1; }
     
    return arrColors[x+(y)*16].c64Color;
     
  }
  
  public void changeColorSegment(int fromCol,int toCol) {
    
     // Every pixel equal to fromCol becomes toCol; the other pixels are untouched.
     for(int p=0;p<256;p++) {
       C64Color con = arrColors[p];
       if( con.c64Color == fromCol) { con.c64Color = toCol; }
     } 
     
  }
  
  
  public void updateUsedColors() {
  }
 
  public int encode4Bit(int colx) {
     // Maps a colour to a 2-bit code, testing background first, then colorDraw, colorMulti1 and
     // colorMulti2. A colour matching none also gives 0, and when two fields are equal the earlier
     // test wins.
     if(colx==backgroundColor) { return 0; }
     if(colx==colorDraw) { return 3; }
     if(colx==colorMulti1) { return 1; }
     if(colx==colorMulti2) { return 2; }
     return 0;
  }
 
  public String getColorNumbers() {
     
    updateUsedColors();
    
    // Builds "draw,multi1,multi2," followed by the eight arrCompressedColors values, and appends a
    // warning when colorsAreTrue is false.
    String str = "";
    str += (colorDraw+","+colorMulti1+","+colorMulti2+",      ");
    for(int u=0;u<8;u++) {
       str += this.arrCompressedColors[u];
       if(u!=7) { str += ","; }
    }
    
    if(!colorsAreTrue) { str += ">3 colors!"; }
    
    return str;
    
  }
  
   public String getColorNumbersAsm() {
   
    // Splits the 256 pixels into bitplanes strings: bit i of each colour index becomes one binary
    // digit of plane i, in row-major pixel order.
    String[] arrB = new String[bitplanes];
    for(int i=0;i<bitplanes;i++) {
      arrB[i] = "\n\t\tdc.b %";
    }
    
    for(int z=0;z<256;z++) {
       int col = arrColors[z].c64Color;
        
     
       
       // After 8 pixels in a row the first byte is closed with ",%", so each 16-pixel row becomes
       // two binary bytes.
       if(z > 0 && z % 8 == 0) {
         if(z % 16  == 0) {
           
         } else {
           for(int i=0;i<bitplanes;i++) {
              arrB[i] = arrB[i] +",%";
              
           } 
         }
        }
       
       
       //generate actual line break 
       if(z>0 && z%16 == 0) {
          for(int i=0;i<bitplanes;i++) {
              arrB[i] = arrB[i] +"\n\t\tdc.b %";    
          }
       }
       
        
       // Example: colour 5 (0101) adds 1 to planes 0 and 2 and 0 to planes 1 and 3, while colour
       // 17 keeps only its low bits and is written as 1.
       for(int i=0;i<bitplanes;i++) {
         if((col & 1<<i) != 0) { //start with first plane
            arrB[i] = arrB[i]  +"1";   
            
         } else {
            arrB[i] = arrB[i]  +"0";   
         }
       }
       
    }
    
    for(int i=0;i<bitplanes;i++) {
      println(i+"  "+arrB[i]);   
    }
         
   // Planes are joined in order 0..bitplanes-1, each after a plane_i label comment, giving 16 dc.b
   // lines per plane.
   String allinone = "";
   for(int i=0;i<bitplanes;i++) {
     allinone = allinone + "\n\t\t; plane_"+i+arrB[i];
   }
   print(allinone);
    
   return allinone+"\n";
  }
     
}

/**
 * One pixel: c64Color is the palette index used for drawing and export, while c64RealColor is only
 * copied along.
 */
class C64Color {
  
  int c64Color = 0;
  int c64RealColor = 0;
  
  
  public void setFillColor() { 
     fill (c64Color);
  }
  
  /**
   * Copies the values rather than the object, so the source and target pixels stay independent.
   */
  public void updateColors(C64Color copy) { 
    c64Color = copy.c64Color;
    c64RealColor = copy.c64RealColor;
        
  }
  
}

/**
 * Palette entry holding 4-bit channel steps (the system fields) plus the 0..255 values used for
 * drawing.
 */
class Color {
  
  int r = 0;
  int g = 0;
  int b = 0;
  
  int systemR = 0;
  int systemG = 0;
  int systemB = 0;
   
  /**
   * Both the constructor and init derive r, g and b at once, so code that changes the system
   * fields directly must call updateGlobalColors afterwards.
   */
  public Color(int rr,int gg,int bb) {
    systemR = rr;
    systemG = gg;
    systemB = bb;
    updateGlobalColors();
    
  }
  
  public void init(int rr,int gg,int bb) {
    systemR = rr;
    systemG = gg;
    systemB = bb;
    updateGlobalColors();
    
  }
  
  public void updateGlobalColors() {
    
    int max = 16;
    int trueMax = 256;
     
    // Each step is scaled by 256/16 = 16, so step 12 gives 192, step 15 gives 240 and step 0 gives
    // 0.
    int factor = trueMax/max;
    r = systemR *factor;
    b = systemB *factor;
    g = systemG *factor;
    
  }
  
}



public void saveSizePlayfield() {
    msg = "Size stored "+hour()+":"+digitUp(minute());
   // Writes two objects keyed "size": element 0 holds the X factor and element 1 the Y factor, the
   // order loadSizePlayfield reads them in.
   JSONArray arrValues = new JSONArray();
    
    
    JSONObject pixel = new JSONObject();
    pixel.setInt("size", screenFactorX);
    arrValues.setJSONObject(0,pixel);
    
      pixel = new JSONObject();
    pixel.setInt("size", screenFactorY);
    arrValues.setJSONObject(1,pixel);
    
    
          
    saveJSONArray(arrValues, "size.json");
   
  }
  
  public void loadSizePlayfield() {
    
    JSONArray arrValues = new JSONArray();
    
    String filename = "size.json";
    
    File f = new File(filename);
    println("existing: " +f.exists());
    if(!f.exists()) {
      
      println("sorry couldn't find file "+filename);
    }
    
    // If reading throws, the current factors and arrays stay as they were; on success
    // updatePlayfield reallocates the arrays.
    try {
        
        arrValues = loadJSONArray(filename);
        
        JSONObject tile = arrValues.getJSONObject(0);
        int screenFactorX = tile.getInt("size");
        tile = arrValues.getJSONObject(1);
        screenFactorY = tile.getInt("size");
        
        
        updatePlayfield(screenFactorX,screenFactorY);
    }
    catch(Exception e) {
      println("could not open size!!!! file");
    }
    
    
  }
 
  
  public void loadBlocks() {
    
    msg = "Load blocks "+hour()+":"+digitUp(minute());
    println("loadBlocks()");
    JSONArray arrValues = new JSONArray();
    
    String filename = "blocks.json";
    
    try {
      
       
      File f = new File(filename);
      if(!f.exists()) {
        println("sorry couldn't find file "+filename);
      }
      
      arrValues = loadJSONArray(filename);
      
      
      // Pixel c of block z comes from element z*256+c (s is always 0), the layout saveBlocks
      // writes. A short or unreadable file stops at the first failed read and keeps the pixels
      // read so far.
      for(int z=0;z<256;z++) {
         Block blo = arrBlocks[z];
         blo.index = z;
         
         for( int s=0;s<1;s++) {
           Segment seg = blo.arrSegments[s];
            
           for(int c=0;c<256;c++) {
             JSONObject tile = arrValues.getJSONObject(z*256+s*32+c);
             seg.arrColors[c].c64Color = tile.getInt("color");
           }
            
         }
         
      }
    } catch(Exception e) {
      
    }
     
    // Runs whether or not the blocks loaded.
    loadColors();
    
  }
  
  public void saveBlocks() {
    
    msg = "Blocks stored "+hour()+":"+digitUp(minute());
   JSONArray arrValues = new JSONArray();
    
  // JSON layout: 256 blocks of 256 pixels, with element z*256+c holding {color}.
  for(int z=0;z<256;z++) {
     Block blo = arrBlocks[z];
     
     Segment seg = blo.arrSegments[0];
      
     for(int c=0;c<256;c++) {
       
       int col = seg.arrColors[c].c64Color;

      JSONObject pixel = new JSONObject();
      pixel.setInt("color", col);
      arrValues.setJSONObject(z*256+c,pixel);
      
     } 
     
  }
                
                
    saveJSONArray(arrValues, "blocks.json");
    
    /* EXPORT BLOCKS TO ASM */
    PrintWriter output;
    output = createWriter("blocksall.s"); 
    output.println("blocks:");
    
    // After a blocks: label, each of blocks 0..blocksASMAmount-1 gets a blockN: label followed by
    // its plane data.
    for(int z=0;z<blocksASMAmount;z++) {
       
       println("block "+z+":");
       output.println("block"+z+":");
      
       Block blo = arrBlocks[z];
       int s = 0;
        Segment seg = blo.arrSegments[s];
        
        output.print(seg.getColorNumbersAsm());
    }
    
    output.flush();
    output.close();
    
    
    // Saving the blocks also saves the palette.
    saveColors();
    
  }
  
    public void saveColors() {
    JSONArray arrValues = new JSONArray();
    
  // colors.json keeps the raw r, g and b steps of each entry, in palette order.
  for(int o=0;o<amountColors;o++) {
     Color coz = c64ColorRGB[o];
      JSONObject colorX = new JSONObject();
      colorX.setInt("r",coz.systemR );
      colorX.setInt("g",coz.systemG );
      colorX.setInt("b",coz.systemB );
      
      arrValues.setJSONObject(o,colorX);
      
  }
                
    saveJSONArray(arrValues, "colors.json");
    
      PrintWriter output;
    output = createWriter("colors.s"); 
    
     String strAs = "";
    
    // Each entry becomes a word $0RGB with one hex digit per channel, and a step above 15 is
    // written as 0. Example: (12,0,12) gives $0c0c. A final $0 follows the last comma.
    for(int o=0;o<amountColors;o++) {
     Color coz = c64ColorRGB[o];
      int val = coz.systemR;
      if(val>15) { val = 0; }
      strAs += ("$0"+Integer.toHexString(val));
      val = coz.systemG;
      if(val>15) { val = 0; }
      strAs += (Integer.toHexString(val));
      val = coz.systemB;
      if(val>15) { val = 0; }
      strAs += (Integer.toHexString(val));
      strAs += ",";   
    }
    
    
           output.println("\t\t      dc.w "+strAs+"$0");
            
                
    
    output.flush();
    output.close();
    
  }
  
  public void loadColors() {
    
    JSONArray arrValues = new JSONArray();
    
    String filename = "colors.json";
    
    try {
      
       
      File f = new File(filename);
      if(!f.exists()) {
        println("sorry couldn't find file "+filename);
      }
      
      arrValues = loadJSONArray(filename);
      
      // Updates the existing Color objects in place and recomputes their drawing values; if
      // reading fails, the entries read before the error keep their new values.
      for(int z=0;z<amountColors;z++) {
         Color coz = c64ColorRGB[z]; 
         JSONObject colorx = arrValues.getJSONObject(z);
         coz.systemR = colorx.getInt("r");
         coz.systemG = colorx.getInt("g");
         coz.systemB = colorx.getInt("b");
             
         coz.updateGlobalColors(); 
         
      }
    } catch(Exception e) {
      
    }
     
  }
  
 public void copyPlayfield() {
   
   // Both arrays come from the same updatePlayfield call, so they have equal length; a size change
   // empties this clipboard.
   for(int z=0;z<arrPlayfield.length;z++) {
     arrCopyPastePlayfield[z] = arrPlayfield[z];
   }
   ibackgroundColor = backgroundColor;
   iborderColor = borderColor;
   
 }
 
 public void pastePlayfield() {
   
  // Restores the tiles and colours of the last copy; before any copy this pastes zeros and colour
  // 0.
  for(int z=0;z<arrPlayfield.length;z++) {
     arrPlayfield[z] = arrCopyPastePlayfield[z];
  } 
   backgroundColor = ibackgroundColor;
   borderColor = iborderColor;
   
 }

 
 public void changeDone() {
   
 }
 
 /**
  * Level number used to name the files level<n>.json and level<n>.s that are read and written.
  */
 int actualLevel = 0;
 
 int posX = 0;
 /**
  * Vertical origin for the block panels and both playfield views.
  */
 int posY = 50;
 /**
  * Must be written only at the end of draw(), after every one-shot control has compared against
  * it.
  */
 boolean mousePressedHistory = false;
  
  public void loadPlayfield() {
    println("loadPlayfield()"); 
    
    JSONArray arrValues = new JSONArray();
    
    // The file name comes from actualLevel, so level 3 reads level3.json.
    String filename = "level"+actualLevel+".json";
    
    
    
    File f = new File(filename);
    
    println("existing: " +f.exists());
    if(!f.exists()) {
      
      println("sorry couldn't find file "+filename);
    }
    
   try {
      
       
      arrValues = loadJSONArray(filename);
      // Entries are read in order: attribute 1 entries carry colours, and attribute 0 entries fill
      // tiles from index 0 upward. An entry past the array length ends the load through the outer
      // catch, keeping the tiles read so far.
      int tileIndex = 0;
      for(int i=0;i<arrValues.size();i++) {
        
         JSONObject tile = arrValues.getJSONObject(i);
         int z = tile.getInt("attribute");
         if(z == 1) {
            // Each key is read in its own try, so an attribute entry holding only border, or only
            // a width, does not stop the load.
            try {
              backgroundColor = tile.getInt("background");
            } catch(Exception ee) {
               
            }
            try {
              borderColor = tile.getInt("border");
            } catch(Exception ee) {
               
            }
             
         }
         
         if(z==0) {
            arrPlayfield[tileIndex] = tile.getInt("tile"); 
            // Values 14..49 are lowered by one, so 14 becomes 13 and 45 becomes 44; values below
            // 14 or above 49 are kept.
            if( importC64DataActive) {
               int impD = arrPlayfield[tileIndex];
               if( impD >=14 && impD <= 39) {
                  arrPlayfield[tileIndex] =  impD-1;
               }
               if( impD >= 40 && impD <= 49) {
                  arrPlayfield[tileIndex] =  impD-1;
               }
            }
            tileIndex++;
         }
         
        
        
      }
    }
    catch(Exception e) {
      println("could not open file"); 
      
    }
    
  }
  
  public void clearPlayfield() {
    for(int z=0;z<arrPlayfield.length;z++) arrPlayfield[z]=0;
  }
  
  public void storePlayfield() {
   msg = "Playfield stored "+hour()+":"+digitUp(minute());
   println("storePlayField()");
   JSONArray arrValues = new JSONArray();
   
   // Four attribute-1 header entries come first (background, border and two entries keyed width
   // holding 20 and 13), so tile i is stored at element i+4.
   int startIndex = 0;
   
   JSONObject background = new JSONObject();
   background.setInt("background",backgroundColor);
   background.setInt("attribute",1);// flag color information
   arrValues.setJSONObject(startIndex,background);
   startIndex++;
   
   JSONObject border = new JSONObject();
   border.setInt("border",borderColor);
   border.setInt("attribute",1);// flag color information
   arrValues.setJSONObject(startIndex,border);
   startIndex++;
   
   JSONObject wjson = new JSONObject();
   wjson.setInt("width",20);
   wjson.setInt("attribute",1);
   arrValues.setJSONObject(startIndex,wjson);
   startIndex++;
   
   JSONObject wheight = new JSONObject();
   wheight.setInt("width",13);
   wheight.setInt("attribute",1);
   arrValues.setJSONObject(startIndex,wheight);
   startIndex++;
   
   
   
   for(int i=0;i<arrPlayfield.length;i++) { 
             
      JSONObject tile = new JSONObject();
      tile.setInt("tile",arrPlayfield[i]);
      tile.setInt("attribute",0); // flag tile information  
      arrValues.setJSONObject(startIndex+i,tile);
   }
     
   saveJSONArray(arrValues, "level"+actualLevel+".json");
   
   PrintWriter output;
    output = createWriter("level"+actualLevel+".s"); 
    
   output.println("level_"+actualLevel+":");
   
   // One dc.b line per playfield row, with commas between values and none after the last; at width
   // 20, tiles 0..19 form the first line.
   for(int i=0;i<arrPlayfield.length;i++) { 
      if( i%(screenFactorXWidth)==0) {
        output.print("\n             dc.b ");
      }
      output.print(arrPlayfield[i]);
      if( i%(screenFactorXWidth)!=screenFactorXWidth-1) {
        output.print(",");
      }
           
   }
   
   println("Data-Saved: "+arrPlayfield.length);
   // A second label follows, holding the background and then the border colour.
   output.println("\nlevel_"+actualLevel+"_colors:");
   output.println("\t\t      dc.b "+backgroundColor+","+borderColor);
    
    output.flush();
    output.close();
    
  }
  
  public void showTextEdit(int newLine) {
     
     println("showTextEdit: "+newLine);
     txf.setText(newLine+"");
     
  }
  
  
  
  public void saveSize(int zx,int zy) {
     // Order matters: the arrays are resized before size.json is written, and the level is then
     // reloaded into the new arrays.
     print("saveSize: "+zx+" "+zy);
     updatePlayfield( zx,zy);
     saveSizePlayfield();
     loadPlayfield();
      
  }
  
   public void loadSize() {
 
     // The level is loaded after the size, so the tile array already has its final length.
     loadSizePlayfield();
     loadPlayfield();
     
  }



public void drawBlock(int modex,Block blockXY,int segmentX,int segmentY,int segmentSizeX,int segmentSizeZ) {
  
     // A 2x2 white dot marks the origin, then the 16x16 pixels are drawn at segmentSizeX by
     // segmentSizeZ each.
     fill(255,255,255);
     rect(segmentX,segmentY,2,2);
     drawSegment(modex,blockXY.arrSegments[0],segmentX,segmentY,segmentSizeX,segmentSizeZ);
     
     fill(200,0,0); 
     // Mode 5 is the edit view, where the guide lines split the block into four 8x8 quarters.
     if(modex==5) {
       color(30); fill(30); stroke(255,255,255,100);
       line( segmentX+segmentSizeX*8,segmentY,
             segmentX+segmentSizeX*8,segmentY+segmentSizeZ*16
             );
       line( segmentX,segmentY+segmentSizeZ*8,
             segmentX+segmentSizeX*16,segmentY+segmentSizeZ*8
             );
       noStroke(); 
     }
     if( blockXY.index==8) {
       stroke(255,0,0);  
     }
     
     
}

public void drawSegment(int modex,Segment segmentTmp,int segmentX,int segmentY,int segmentSizeX,int segmentSizeZ) {
 
      fill(255);
  
      // z is the column and zz the row, so the pixel is arrColors[zz*16+z], matching Block's
      // x+y*16.
      for(int z=0;z<16;z++) {
        for(int zz=0;zz<16;zz++) {
          int fx = segmentX+(z)*segmentSizeX;
          int fy = segmentY+(zz)*segmentSizeZ;
          
          if( modex==5) { //BLOCK_EDITPOINT
            
            // Draw mode paints on every frame the mouse is held, while fill runs only on the press
            // frame.
            if(mousePressed && mouseX>=fx && mouseX<(fx+segmentSizeX) && mouseY>=fy && mouseY<(fy+segmentSizeZ)) {
              println("draw() "+z+" "+zz+"   "+paintColor);
              
              if( toolSelected=="d") {
                 segmentTmp.arrColors[zz*16+z].c64Color = paintColor;
                 print("draw");
              }
              
              if( toolSelected=="f" && !mousePressedHistory) {
                 int actColor = segmentTmp.getPixel(z,zz);
                  // Filling with the colour already there returns at once, which also skips the
                  // rest of this segment's drawing for the frame.
                  if(actColor==paintColor) { return; }
                 
                 // 42 marks pixels still waiting to be filled
                 segmentTmp.setPixel(z,zz,42);
                 // The fill works in repeated sweeps: each marked pixel is painted and its four
                 // neighbours of the original colour are marked, until a sweep leaves no 42.
                 // Painted pixels never match actColor, so with neither colour equal to 42 the
                 // loop ends.
                 boolean goon = true;
                 do {
                   
                    for(int j=0;j<16;j++) {  
                     for(int jj=0;jj<16;jj++) {  
                        int v = segmentTmp.getPixel(j,jj);
                        if( v==42) {
                           
                           segmentTmp.setPixel(j,jj,paintColor);
                           //mark matching neighbours
                            if(j>0 && segmentTmp.getPixel(j-1,jj)==actColor) {  segmentTmp.setPixel(j-1,jj,42); }
                            if(j<15 && segmentTmp.getPixel(j+1,jj)==actColor) {  segmentTmp.setPixel(j+1,jj,42); }
                            if(jj>0 && segmentTmp.getPixel(j,jj-1)==actColor) {  segmentTmp.setPixel(j,jj-1,42); }
                            if(jj<15 && segmentTmp.getPixel(j,jj+1)==actColor) {  segmentTmp.setPixel(j,jj+1,42); }
                           
                           
                           
                        }
                     }
                    }  
                 
                    //CHECK_FREE 
                    int count = 0;
                    for(int j=0;j<16;j++) {  
                     for(int jj=0;jj<16;jj++) {  
                       if( segmentTmp.getPixel(j,jj)==42) { count++; }
                     }
                    }
                    
                    if(count==0) { goon = false; }
                    if( !goon) {
                      changeDone(); break; 
                    }
                     
                 } while (goon) ;  
                 
              }
              
              
            }
            
        
         
          }
          C64Color col = segmentTmp.arrColors[zz*16+z];
          if(col!=null) {
          
            col.setFillColor();
            color(col.c64Color*10);
            
            Color co = getColor(col.c64Color);
            fill(co.r,co.g,co.b);
            rect(fx,fy,segmentSizeX,segmentSizeZ);
           
           noStroke();
          }
          
       }
       
       int fxx = segmentX+(0)*segmentSizeX;
       int fyy = segmentY+(0)*segmentSizeZ;
         
         
         // Shows colorCounter at the block's corner, in red when it is above 3.
         if(modex==5) {
           fill(255);
            textSize(12);
           int zx = -9;
           int zy = -5;
           // For blocks drawn right of x=100 the label moves beside the fourth pixel column.
           if(segmentX>100) { zx =  segmentSizeX*4+5; }
           fill(255);
           if( segmentTmp.colorCounter>3) { fill(255,0,0); }
           text(""+segmentTmp.colorCounter,fxx+zx,fyy+12+zy);
         }
         
      }
    
}

public static void main(String passedArgs[]) {
   // Starts the sketch by its class name, with any command-line arguments appended.
   String[] appletArgs = {"sketch_AmigaBlockEditor"};
   if (passedArgs != null) {
     PApplet.main(concat(appletArgs, passedArgs));
   } else {
     PApplet.main(appletArgs);
   }
}
  
}
