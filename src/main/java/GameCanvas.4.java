import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements Runnable {
	private static long g_frameTime;
	public static GameCanvas instance;
	public MIDlet midlet;

	public Vector entities = new Vector<>();
	public Vector effects = new Vector<>();

	private boolean isActive = true;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,	Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final int fontHeight = font.getHeight();
	private static int charWidth = GameCanvas.font.stringWidth("一");

	private static int titleY = 30;

	private Image[] barImages;
	public static GameData gameData;

	protected static Camera camera;
	Controller camera2;

	private boolean introPending = true;

	public boolean battleWon;

	public byte mode;

	public byte attackKeyCount;

	public byte mode2;
	public int phase;
	private Image backdrop;

	public Animation backdrop2;

	public Animation dialog;
	public Animation cursorSprite;
	public Animation cursor3;

	public int heroFrame;

	public boolean flagX = false;
	private boolean finished2 = false;
	private boolean transitioning = false;

	private Image anyKeyHint;

	private Image bannerImage;
	private Image backImage;

	private Image bgImage2;

	private Image endBackImage;
	private Image digitsImage;

	private Image frameImage;
	private Image arrowImage;

	private Image[] effectSheetA;
	private Image[] bgBands;
	private Image[] mainImages;

	private int digitsX;
	private int digitsY;

	private int sceneOffsetX = 0;
	private int sceneOffsetY = 0;

	private int frameIndex = 0;
	private int red = 0;

	private int xA = 0;

	private int xB = 0;

	private int xC = 0;

	private int yA = 0;

	private int yB = 0;

	private int yC = 0;

	private int blinkTick = 0;

	private int counterA = 0;

	private int blinkTick2 = 0;

	private int counterB = 0;

	private int clipHeight;

	private int[] digitSteps;

	private boolean skipIntro = false;

	private int scrollY = 0;

	int dialogMode = 1;

	private int bottomY;

	private int textX;

	private int textY2;

	private int revealIndex;

	private int revealWidth;

	private boolean textDone;

	private Animation bannerSprite;
	private Animation leafAnim;

	private Animation cloudSprite;

	private Animation leafAnim2;

	private Animation finaleSprite;

	private int bannerFrame;

	private int muningAnimFrame;
	private int cloudFrame;

	private int leafAnimY;


	private int heroX;

	private int heroY;

	public int menuIndex = 0;

	private boolean canSkip;

	private Image leftPanel;


	private Image leftFigure;

private String errorMessage;

	private int helpIndex;

	private String[] helpLabels;





	private boolean awaitingInput;



	private Image dialogImage;

	private boolean dialogOpen;
	private final String[] difficultyNames = { "无", "弱", "中", "强" };

	public static int letterbox; 

	private int[] shakeOffsets2;

	private int shakeIndex2;


	private AnimationFrame campaign;

	public boolean busy;

	private boolean finjureMode;



	private int animFrame;

	public FightScreen assets;

	private boolean dialogVisible;

	private boolean choiceVisible;

	private String title2;

	private boolean redraw;

	private boolean saveSucceeded;

	private int dialogIndex2;

	private boolean fadeFinished;

	private int curtainHeight;

	private long pendingMessageId;

	private String[] lines3;

	private int pageIndex2;

	private int pageCount;

	private Animation cursor2Sprite;

	int dialogType;

	private int dialogX;

	private int dialogPosX;

	private int dialogPosY;

	private boolean dialogOpen2;

	private Image loadingImage;

	private int loadProgress;


	/**
	 * Runs under the canvas lock; isActive stays false until the mode drawing and overlays are
	 * done, and goes back to true just before the outer border is filled.
	 */
	protected synchronized final void paint(Graphics gc) {
		isActive = false;
		gc.setFont(font);
		clearScreen(0x000000, gc);
		// An exception from any mode is caught and saved in errorMessage with the mode number, so
		// the message, choice and cursor overlays below are still drawn on that frame.
		try {
			// menuIndex selects the screen. Each case paints into the fixed 240x320 area, and
			// anchors are MIDP Graphics flags, e.g. 17 = HCENTER|TOP, 33 = HCENTER|BOTTOM, 36 =
			// LEFT|BOTTOM.
			switch (menuIndex) {
			case 1:
				if (introPending) {
					gc.setColor(0xffffff);
					gc.drawString("开启游戏声音？", 120, 160, 1 | 64);
					
					drawPair(gc,"是","否",0);
			

					break;
				}
				if (transitioning == false) {
					drawLoading(gc);
					break;
				}
				gc.drawImage(bgBands[0], sceneOffsetX-240, 0, 0);
				gc.drawImage(bgBands[1], 240-sceneOffsetX, 38, 0);
				Util.drawRegion(gc, bgBands[0], sceneOffsetX-240, 282, 0, 0, 240, 38, 3);
				gc.drawImage(bgBands[1], 240-sceneOffsetX, 282, 36);
				// The pair of rows appears only once the bands have fully slid in to sceneOffsetX
				// == 240; the count then grows by one per 5 of sceneOffsetY.
				if(sceneOffsetX==240){
					for (int i = 0; i < sceneOffsetY / 5; i++) {
						Util.drawRegion(gc, mainImages[0], i * -52+sceneOffsetY, 112, (frameIndex * 102), 0, 102,	52, 5);
					}
				}
				if(sceneOffsetY==240){
					if (xB > 60) {
						for (int i = 0; i < 15; i++) {
							Util.drawRegion(gc, mainImages[1], Util.random(0, 230), Util.random(48, 257), red == 0 ? 0 : 10, 0, 10, 15, 0);
						}
					}
					
					gc.drawImage(effectSheetA[0], xA + xB, 214, 40);
					gc.drawImage(effectSheetA[2], 240 - xB , 219, 36);
				}
				break;

			case 2:

				gc.drawImage(bgImage2, -240, 160, 6);
				gc.drawImage(bgBands[0], 0, 0, 0);
				gc.drawImage(bgBands[1], 0, 38, 0);
				gc.setClip(15,53,80, clipHeight);
				gc.drawImage(leftPanel, 15,53, 0);
				
				gc.drawImage(leftFigure, 27,98, 0);
				gc.setClip(0,0,240,320);
				if (counterB > 5) {
					Util.drawRegion(gc, frameImage, 80, 48 + xA, 9, 0, 19, 15, 0);
					Util.drawRegion(gc, frameImage, (100 + counterA), 48 + xB, 0, 0, 9, 15, 0);
					Util.drawRegion(gc, frameImage, (190 + blinkTick2), 48 + xC, 9, 0, 19, 15, 0);
				}

				if (counterB > 35) {
					Util.drawRegion(gc, frameImage, 125, 48 + yA, 9, 0, 19, 15, 0);
				}

				
				
				
				
				// The help row is drawn only when clipHeight is exactly 114. Each slot is one
				// equal slice of barImages[1] plus a 2px gap, and the row is centred: a 200px
				// sheet with 4 labels gives subWidth 50, spacing 52 and startX (240-208)>>1 = 16.
				if (clipHeight == 114) {
					int subWidth = barImages[1].getWidth() / helpLabels.length;
					int spacing = subWidth + 2;
					int startX = (240 - spacing * helpLabels.length) >> 1;
					// The selected slot sits 2px lower and has no barImages[0] backing; the arrow
					// below marks the middle of that slot.
					Util.drawRegion(gc, barImages[1], spacing * helpIndex + startX, 177, subWidth * helpIndex, 0, subWidth, 88, 0);
					for (int i = 0; i < helpLabels.length; i++) {
						if (i != helpIndex) {
							gc.drawImage(barImages[0], spacing * i + startX,175, 0);
							Util.drawRegion(gc, barImages[1],spacing * i + startX,175,subWidth * i,0,subWidth, 88, 0);
						}
					}
					gc.drawImage(arrowImage,spacing * helpIndex + startX + (subWidth >> 1),220, 0);
				}
				
				Util.drawRegion(gc, bgBands[0], 0, 282, 0, 0, 240, 38, 3);
				gc.drawImage(bgBands[1], 0, 282, 36);
				
				

				break;
			case 0:
				if (loadProgress < 50) {
					gc.setColor(0xffffff);
					gc.fillRect(0, 0, 240, 320);
					gc.drawImage(loadingImage,120-(loadingImage.getWidth()>>1),160-(loadingImage.getHeight()>>1), 0);
				} else  {
					finaleSprite.paintFrame(689, gc, 120, 160);
				}
				break;

			

			case 3:
				
				if(dialogOpen){
					gc.setClip(	(240 - dialogImage.getWidth())/2, (320 - dialogImage.getHeight())/2,
								 dialogImage.getWidth()-33, dialogImage.getHeight());
					gc.drawImage(dialogImage, (240 - dialogImage.getWidth())/2, (320 - dialogImage.getHeight())/2, 0);
					gc.setClip(0,0,240,320);
					gc.setColor(0x000000);
					// The curtains leave a band of 2*curtainHeight around y=160 open: 40 shows
					// rows 120..200, 160 shows the whole screen and 0 hides it.
					gc.fillRect(0, 0, 240, 160-curtainHeight);
					gc.fillRect(0, 160+curtainHeight, 240, 160-curtainHeight);
				}else{
					paintScene(gc);
				}
				
				if(letterbox==0){
					drawSoftKeyImage(gc, null, backdrop,0);
					// (animFrame % 5) > 1 makes the hint blink, visible on 3 frames out of 5.
					if ((attackKeyCount > 0 || gameData.attributes[1] >= 34) && (this.animFrame % 5) > 1) {
						if ( this.busy ) {
							Util.drawOutlinedString(gc, "按0键切换手动打怪", 120,320,33,0xff, 0xffffff);
						} else {
							Util.drawOutlinedString(gc, "按0键切换自动打怪", 120,320,33,0xff0000, 0xffffff);
						}
					}
				}
				
				
				if(fadeFinished==false){
					drawFadeBars(gc);
				}else{
					if(pendingMessageId!=-1){
						gc.setClip(0, 0, 240, 320);
						Util.drawOutlinedString(gc, camera.message,120,160,65, 0x000000, 0xffffff);
					}
					
					if(flagX){
						if ((GameCanvas.g_frameTime)%4>1) {
							gc.setClip(0, 0, 240, 320);
							Util.drawOutlinedString(gc, "按5键开启宝箱",120,320-fontHeight, 1 | 64, 0x000000,0xffffff);
						}
					}
				
					if(awaitingInput){
						drawDialog(gc);
					}
					
					
					if(finished2){
						gc.setClip(70, 140, 100, 40);
						gc.setColor(0);
						gc.fillRect(70,140,100,40);
						gc.setColor(0xffffff);
						gc.drawRect(70,140,99,39);
							
						if(saveSucceeded){
							gc.drawString("保存成功", 120,165, 1 | 64);
						}else{
							gc.drawString("正在保存", 120,165, 1 | 64);
						}
						
					}
					
				}
				
				
				
				if(battleWon) {
					drawWinBanner(gc);
				}
				
				break;
			case 5:
				clearScreen(0x000000,gc);
				drawFrame(gc, 0, 0, 240,320, 0);
				gc.setColor(0xffffff);
				gc.drawString("音量", 120, titleY, 1 | 64);
				gc.setColor(0xffffff);
				for (int i = 0; i < difficultyNames.length; i++) {
					gc.drawString(difficultyNames[i], 120,
							(titleY + 50) + (fontHeight * i), 1 | 16);
				}
				gc.setColor(0x00ffff00);
				// phase indexes difficultyNames, so it must stay in 0..3; the chosen entry is
				// drawn a second time over its plain copy.
				Util.drawOutlinedString(gc, difficultyNames[phase], 120,(titleY + 50) + (fontHeight * phase), 1 | 16, 0xffffff, 0x421501);
				
				gc.setColor(0xffffff);
				drawPair(gc, "确定", null, 0);
				break;
				
			case 6:
					drawFrame(gc, 0, 0, 240,320, 0);
				gc.setColor(0xffffff);
				if(title2 !=null){
					gc.drawString(title2 , 120, titleY, 1 | 64);
				}
				gc.setColor(0xffffff);
				// Ten lines per page. pageCount is the last zero-based page, so 23 lines with
				// pageCount 2 read "1/3" through "3/3".
				int begin = this.pageIndex2 * 10;
				for (int i = 0; i < 10 && begin+i < lines3.length; i++) {
						Util.drawOutlinedString(gc, lines3[begin+i], 15, 35+fontHeight*i,0, 0xffffff,0x421501);

				}
				drawPair(gc, "确定", new StringBuffer().append(pageIndex2+1).append("/").append(pageCount+1).toString(), 0);
				break;

			case 8:
				drawLoading(gc);
				break;
			case 9:
				paintScene(gc);
				drawTopBar(gc);
				drawHeroMenu(gc);
				break;
			case 10:
				drawText(gc);
				break;
	        case 11:
				drawTitle(gc);
				break;
			case 12:
				if ( assets != null ) {
					assets.paint(gc);
				} else { 
					paintScene(gc);
				}
				drawTopBar(gc);
				drawShop(gc);
				break;
			case 13:
				paintScene(gc);
				drawTopBar(gc);
				drawListMenu(gc);
				break;
			case 14:
			case 15:		
				paintScene(gc);
				drawShop(gc);
				break;
			case 16:
				if ( assets != null ) {
					assets.paint(gc);
				}  
				paintMenu2(gc);
				break;
			case 17:
				if ( finjureMode ) {
					paintScene(gc);
					if ( (this.animFrame % 2) == 0 ) {
						Util.drawOutlinedString(gc, "战略施展中", 120,(320-fontHeight)>>1,17,0xff0000,0xffffff );
					}
					if ( this.campaign.remaining != 0 ) {
						// remaining counts down from 10, so 3 left prints "70%". Nothing is
						// printed once it reaches 0.
						Util.drawOutlinedString(gc, "战略完成度"+(10-this.campaign.remaining)+"0%", 120,(fontHeight+320)>>1,17,0xff0000,0xffffff );
					}
					this.leafAnim.paintFrame(muningAnimFrame, gc,gameData.x - camera.x,gameData.y - camera.y+letterbox-30);
					if ( FightScreen.resultReady == true && FightScreen.selection == -1 ) {
						FightScreen.drawResult(gc);
					}
				} else {
					if ( assets != null ) {
						assets.paint(gc);
					}  
					if (awaitingInput) {
						drawDialog(gc);
					}
				}
				break;
			case 18:
				drawOverlay(gc);
				break;
			case 20:
				drawFrame(gc,0,0,240,320,0);
				gc.setClip(0,0,240,320);
				Util.drawOutlinedString(gc,"获取更多精彩游戏",120,160,65,0xffffff,0x000000);	
				gc.setColor(0xffffff);	
				drawPair(gc,"是","否",0);
				break;
			case 22:
				// screen shake offset
				if(dialogMode==10 && campaign!=null && campaign.step>=21){
					// Every shifted draw sits between this translate and the reverse translate
					// below. Both use the same test and index, so the origin ends up back at 0,0.
					gc.translate(shakeOffsets2[shakeIndex2],shakeOffsets2[shakeIndex2]);
				}
				
				
				gc.drawImage(endBackImage,120,48-this.scrollY,17);
				cloudSprite.paintFrame(300, gc, 80,80-this.scrollY);
				bannerSprite.paintFrame(bannerFrame, gc,120,688-this.scrollY);
				cloudSprite.paintFrame(cloudFrame, gc,120,bottomY);
			
				leafAnim2.paintFrame(leafAnimY, gc,120,220);
				backdrop2.paintFrame(heroFrame,gc,heroX,heroY);
				
				
				
				// The black bars cover anything drawn above y=48 and below y=272. Text for this
				// mode is drawn onto the lower bar after it.
				gc.setColor(0x000000);
				gc.fillRect(0,0,240,48);
				
				gc.setColor(0x000000);
				gc.fillRect(0,272,240,48);
				
				if( dialogMode ==-1){
					gc.setColor(0xffffff);
					gc.setFont(font);
					gc.drawString("二十年前，黑木崖",0,272,0);
				}else if(dialogMode==-2){
					if(textDone==false){
						gc.setColor(0xffffff);
						gc.setFont(font);
						// lines before revealIndex are shown whole, the current one up to revealWidth characters
						for(int i=0;i<this.menuItems.length;i++){
							int w;
							if(i<revealIndex){
								w=240;
							}else if(i==revealIndex){
								// charWidth is the width of one CJK glyph, so revealWidth is a
								// character count, e.g. 3 characters reveal 3*charWidth pixels.
								w=revealWidth*this.charWidth;
							}else{
								w=0;
							}
							gc.setClip(textX,textY2+i*fontHeight,w,fontHeight);
							gc.drawString(this.menuItems[i],textX,textY2+i*fontHeight,20);
						}
					}
				}else if(dialogMode==1){
					drawDialogText(gc,0,272);
				}else if(dialogMode==2){
					drawDialogText(gc,0,272);
				}else if(this.awaitingInput ){
						this.drawDialog(gc);
				}
	
				if (fadeFinished == false ) {
					drawFadeBars(gc);
				}
				
				if(dialogMode==10 && campaign!=null  && campaign.step>=21){
					gc.translate(-shakeOffsets2[shakeIndex2],-shakeOffsets2[shakeIndex2]);
				}	
				break;
			case 23:
				paintScene(gc);
				paintMenu(gc);
				break;
			case 24:
				paintMenu(gc);
				break;
			case 25:
				if ( sceneOffsetX == 320 ) {
					for ( int i = 0; i < (sceneOffsetY / 7);  i++ ) {
						Util.drawRegion(gc, mainImages[0],72, (320-sceneOffsetY) + i * 52,frameIndex * 102, 0, 102, 52, 0);
					}
				}
				
				// xA==135, xB==134 and xC==115 together mark the finished layout. The sparkles
				// below are drawn only while that condition is false.
				if ( xA == 135 && xC == 115 && xB == 134 ) {
					gc.drawImage(backImage,120,160,3);
				}
				
				gc.drawImage(bgBands[2], 0, 320 - sceneOffsetX, 0);
				Util.drawRegion(gc, bgBands[2], 192, 320 - sceneOffsetX, 0, 0, 48, 320, 2);
				if ( (sceneOffsetY == 320) && ( ( xA != 135 || xC != 115 || xB != 134 ) ) ) {
					for ( int i = 0; i < 15;  i++ ) {
						Util.drawRegion(gc, mainImages[1], Util.random( 48,192),Util.random(0,310), red == 0 ? 0 : 10, 0, 10, 15, 0);
					}
				}
				
				// The rows grow by one per 7 of sceneOffsetY once sceneOffsetX has reached 320.
				if ( (sceneOffsetY == 320) && (counterA < 12) ) {
					gc.drawImage(effectSheetA[1],120,320-yB, 17);
				}
				
				if ( ( yC == 510 ) ) {
					gc.drawImage(effectSheetA[0],xA,0, 17);
					gc.drawImage(effectSheetA[2],240 - xC ,150, 3);
					gc.drawImage(effectSheetA[1],xB ,390, 33);
				}
				
				if ( counterA > 12 ) {
					gc.drawImage(bannerImage,105,yC, 33);
				}
				
				gc.setClip(161,5,79, clipHeight);
				gc.drawImage(leftPanel, 161,5, 0);
				gc.drawImage(leftFigure, 171,55, 0);
				gc.setClip(0,0,240,320);
				
					
						// The continue hint waits until the side panel is fully revealed at
						// clipHeight == 119. blinkTick2 % 4 > 2 shows it on one tick in four.
						if (clipHeight == 119) {
							gc.drawImage(anyKeyHint,6,310, 36);
							gc.setFont(font);
							if (blinkTick2 % 4 > 2) {
								Util.drawOutlinedString(gc, "按任意键继续", 120,320, 33, 16711680, 16777215);
							}
						}
				
				break;
			case 26:
				gc.drawImage(bgImage2,-sceneOffsetX,160,6);
				
				gc.drawImage(bgBands[0], 0, 0, 0);
				gc.drawImage(bgBands[1], 0, 38, 0);
				
				if(sceneOffsetX<=240 && skipIntro==false){
					
					// The digit sheet holds 8 equal glyphs spaced 10px apart, and the row is
					// centred over 8 cells minus the trailing gap. A 160px sheet gives num 20,
					// distX 30 and digitsX (240-240+10)/2 = 5.
					int num = digitsImage.getWidth() / 8;
					int height = digitsImage.getHeight();
					int distX=num+10;
					
					digitsX=(240-(distX<<3)+10)/2;
					digitsY=(320-height)/2;
					
				    // Glyph k from the left takes its visible height from digitSteps[7-k], so
				    // digitSteps needs at least 8 entries.
				    Util.drawRegion(gc,digitsImage,digitsX,digitsY,0,0,num ,digitSteps[7],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX,digitsY,num	 , 0,num ,digitSteps[6],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*2,digitsY,num*2,0,num, digitSteps[5],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*3,digitsY,num*3, 0,num, digitSteps[4],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*4,digitsY,num*4, 0,num, digitSteps[3],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*5,digitsY,num*5, 0,num, digitSteps[2],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*6,digitsY,num*6, 0,num, digitSteps[1],0);
				    Util.drawRegion(gc,digitsImage,digitsX+distX*7,digitsY,num*7, 0,num, digitSteps[0],0);
					
					
				}
		
				
				
				Util.drawRegion(gc,bgBands[0], 0, 282, 0, 0, 240, 38, 3);
				gc.drawImage( bgBands[1],0, 282, 36);
				
				
				gc.setFont(font);
				if(sceneOffsetX>=240 && skipIntro==false && blinkTick%4>2){
					Util.drawOutlinedString(gc, "按任意键继续", 120,320, 33, 16711680, 16777215);
				}
				// Skip and continue are shown in turn: "跳过" only before sceneOffsetX reaches 240,
				// and "按任意键继续" from then on.
				if(sceneOffsetX<240 && skipIntro==false && canSkip && blinkTick%4>2){
					Util.drawOutlinedString(gc, "跳过", 240,320, 40, 16711680, 16777215);
				}
				
				break;
				
			case 27:
				paintScene(gc);
				drawTopBar(gc);
				
				
				drawMenuList(gc);
				// This draws the same saving box as the one in mode 3, but here it depends on
				// redraw and not on finished2.
				if(redraw){
					int startX=0;
					gc.setClip(70, 140, 100, 40);
					gc.setColor(0);
					gc.fillRect(70,140,100,40);
					gc.setColor(0xffffff);
					gc.drawRect(70,140,99,39);
					
					if(saveSucceeded){
						gc.drawString("保存成功", 120,165, 1 | 64);
					}else{
						gc.drawString("正在保存", 120,165, 1 | 64);
					}
				}
				if(battleWon) {
					drawWinBanner(gc);
				}
				
				break;
			case 28:
				if ( assets != null ) {
					assets.paint(gc);
				}  else {
					paintScene(gc);
				}
				drawTopBar(gc);
				drawDetailPanel(gc);
				break;
			case 29:
				paintScene(gc);
				paintBoard(gc);
				if ( battleWon ) {
					drawWinBanner(gc);
				}
				break;
			case 30:
				if ( assets != null ) {
					assets.paint(gc);
				} else{
					paintScene(gc);
				}
				drawShopBase(gc);
				break;
			case 31:
				gc.drawImage(endBackImage,120,272+this.scrollY,33);
				
				leafAnim.paintFrame(muningAnimFrame, gc,130,180+scrollY);
				
				leafAnim2.paintFrame(leafAnimY, gc,120,220);
				
				// dialogIndex2 selects the ending stage: 0 shows the pending dialog, 1 the banner
				// sprite at bottomY, and 2 the closing caption.
				if(dialogIndex2==1){
					bannerSprite.paintFrame(bannerFrame, gc,120,bottomY);
				}
				
				
				
				
				gc.setColor(0x000000);
				gc.fillRect(0,0,240,48);
				
				gc.setColor(0x000000);
				gc.fillRect(0,272,240,48);
				
				if( dialogIndex2 == 0 ){
					if (this.awaitingInput ) {
						this.drawDialog(gc);
					}
				}else if(dialogIndex2==2){
					
					gc.setFont(font);
					gc.setColor(255,255,255);
						gc.drawString("本作终  待续……",120,280,17);
				}
			
				break;
		
			}
			
		} catch (Exception e) {
			errorMessage="draw:"+menuIndex+e.toString();
			e.printStackTrace();
		}
		if (dialogVisible) {
			drawMessage(gc);
		}

		if (choiceVisible) {
			drawChoice(gc);
		}
		
		if(dialogOpen2){
			// The cursor overlay is drawn after every mode. Type 0 blanks the screen so only the
			// cursor sprite remains, and type 104 adds a 60px black strip centred on the sprite
			// with one random white line.
			if(dialogType == 0){
				clearScreen(0x000000, gc);
			}else{
				if (dialogType == 104) {
					gc.setClip(0,0,240,320);
					
					gc.setColor(0x000000);
					gc.fillRect(0,dialogPosY+letterbox-30,240,60);
					gc.setColor(0xffffff);
					int y2=dialogPosY+letterbox-30+Util.random(0,60);
					gc.drawLine(0,y2,240,y2);
					
				}
				
			}
			
			cursor2Sprite.paintFrame(dialogX, gc,dialogPosX,dialogPosY+letterbox);
		}

		isActive = true;
		// grey out whatever lies outside the 240x320 play area
		gc.setClip(0, 0, getWidth(), getHeight());
		gc.setColor(0xaaaaaa);
		// On displays larger than 240x320 the area right of x=240 and below y=320 is filled grey.
		// The full-screen clip is set first because earlier modes leave narrower clips.
		gc.fillRect(0, 320, getWidth(), getHeight() - 320);
		gc.fillRect(240, 0, getWidth() - 240, 320);
		
	}


	
}
