package com.cylazo.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{

	public static Image backgroundImage;
	public static Image[] help1;
	public static Image[] effectFrames;


	public static HelpMenu menu = null;
	public static boolean portrait = true;

    public static String[] helpTitles={"操作方法","游戏规则","游戏关于"};
    public static String[] helpTexts={
    	"目标：打倒每关的敌人和首领，通过全部关卡。\n2/8/4/6键：上下左右行走，连按两次左右键奔跑\n1键：向左跳  3键：向右跳\n5键：攻击，连按可连击，跳跃中可空中攻击\n走近敌人可抓住，再按左右键投掷，按5键膝撞\n站在道具上按5键拾取\n7键：大招，消耗生命值\n9键：大招，耗尽所有精气\n左软键：菜单  右软键：暂停",
    	"cylazo game（本项目）\n一款横版格斗过关游戏。"};

	int getWidth;
	int getHeight;

	public int screenWidth;

	public int messageDuration;
	public int screenHeight;



	int[][] altHitBoxes;

	private int animPhase;

	public boolean dialogOpen;


	// Sorts the weights ascending, then picks a value by a random roll over their sum.
	private static int maxOf(int[] attackPercents) {
				
				// The selection sort reorders the caller's array in place, so the caller sees the
				// weights sorted ascending after the call.
				for(int i=0;i<attackPercents.length-1;i++){
					int t=attackPercents[i];
					int index=i;
					for(int j=i+1;j<attackPercents.length;j++){ 
						if(attackPercents[j]<t){
							t=attackPercents[j];
						   index=j;
						}
				     }
					attackPercents[index] = attackPercents[i];
					attackPercents[i] = t;
				 }
				 int sumPercent=0;
				 for(int i=0;i<attackPercents.length;i++){
					sumPercent+=attackPercents[i];
				 }
				
				// An empty array throws at attackPercents[0] just below, and a single weight skips
				// the loop and is returned as is.
				int iRand=randomRange(0, sumPercent);
				int lastType=attackPercents[0];
				int i=0;
				int tempReturn = lastType;
				int sumPercents=0;
				 // Returns a weight, not an index. Example: {30,10,60} sorts to {10,30,60} with
				 // sum 100; a roll of 5 returns 10, 25 returns 30 and 70 returns 60.
				 for(i=0;i<attackPercents.length-1;i++){
					sumPercents+=attackPercents[i];
					if(iRand>=0 && iRand < attackPercents[0] ){
						tempReturn=sumPercents;
						break;
					}else if(iRand>=sumPercents && iRand < attackPercents[i+1]+sumPercents ){
						i++;
						tempReturn=attackPercents[i];
						break;
					   }else if(iRand < attackPercents[i+1]+sumPercents ){
						   i++;
						   tempReturn=attackPercents[i];
							break;
					    }
				 }
		return tempReturn;
	}
	
	 private void initLevel() 
	{
		 try {  
			 // Only slot 0 is filled, and a failed load is swallowed and leaves the slot null.
			 effectFrames=new Image[1];
			for(int i=0;i<=0;i++){
				try{
					if(GameCanvas.portrait){
						effectFrames[i]=Image.createImage("/help/help"+i+".png");
					
					}else{
						effectFrames[i]=Image.createImage("/help/shu/help"+i+".png");
					}
				}catch(Exception ee){
					
				}
			}
			
			 // Background and frames share one try, so a failure stops the remaining loads and
			 // leaves the later help1 slots null.
			 help1=new Image[7];
			 try{
				 if(GameCanvas.portrait){
					 backgroundImage=Image.createImage("/help/bj_"+1+".png");
				 }else{
					 backgroundImage=Image.createImage("/help/shu/bj.png");
				 }
				 for(int i=0;i<7;i++){
						help1[i]=Image.createImage("/help/help1_"+i+".png");     	 
			       }
			   }catch(Exception ee){
					
			}
	  
    	 // The layout size comes from the orientation flag, not from the display: portrait gives
    	 // 480x320, otherwise 320x480.
    	 if(GameCanvas.portrait){
			 getWidth = 480;
		  	 getHeight = 320;
		 }else{
			 getWidth = 320;
		  	 getHeight = 480;
		 }
		// Portrait uses hitBoxes and the other orientation uses altHitBoxes; everything else
		// passed to HelpMenu is the same.
		if(GameCanvas.portrait){
            menu=new HelpMenu(GameCanvas.portrait,getWidth,getHeight,helpTitles,effectFrames,helpTexts,help1,hitBoxes,initialAnim);
       }else{
    	   menu=new HelpMenu(GameCanvas.portrait,getWidth,getHeight,helpTitles,effectFrames,helpTexts,help1,altHitBoxes,initialAnim);     	  
       }
		     
		     } catch(Exception  e){  		
	  }  
	}
	
	private void advanceActor(Sprite skill) {
		// Sprites without a shadow are left untouched.
		if(skill.shadowSprite != null){
			skill.shadowSprite.isChild = false;
			// By default the shadow sits 120 above the owner; the spriteId cases below replace
			// that offset.
			skill.shadowSprite.posY = skill.posY - 120;
			if(skill.spriteId==2){
				skill.shadowSprite.posY =skill.posY-50;
			}else if(skill.spriteId==13||skill.spriteId==14||skill.spriteId==15){
				skill.shadowSprite.posY =skill.posY-45;
			}else if(skill.spriteId==16){
				skill.shadowSprite.posY =skill.posY;
			}
			else if(skill.spriteId==11){
				skill.shadowSprite.posY =skill.posY-60;
			}
			skill.shadowSprite.posZ = skill.posZ;
			// Modes 1, 5 and 9 have the left bit set, so the shadow is placed one width ahead in
			// the facing direction and moves that way at 15 per tick.
			skill.shadowSprite.posX = skill.posX + ((skill.getLayerMode() != 1 && skill.getLayerMode() != 9 && skill.getLayerMode() != 5) ? skill.width : -skill.width);
			skill.shadowSprite.velocityX = (skill.getLayerMode() != 1 && skill.getLayerMode() != 9 && skill.getLayerMode() != 5) ? 15 : -15;
			setFrame(skill.shadowSprite, 0, skill.getLayerMode(), true);
			
		}
	}
	
	private void attackTarget(Sprite stateMonitor, Sprite layer) {
		// Knockback applies only when the two are less than 30 apart on x; it pushes layer 4 along
		// the attacker's facing (bit 2 right, bit 1 left) and leaves velocityX unchanged if
		// neither bit is set.
		if(Math.abs(stateMonitor.posX - layer.posX) < 30) {
			if((stateMonitor.getLayerMode() & 2) != 0) {
				layer.velocityX = 4;
			} else if((stateMonitor.getLayerMode() & 1) != 0) {
				layer.velocityX = -4;
			}
			// If the next step would enter a hostile tile, the pushed sprite stops instead of
			// being snapped.
			if(isOne(firstHitTile(layer.posX, layer.posX + layer.velocityX , layer.posZ, layer.posZ + layer.velocityZ))) {
				layer.velocityZ = 0;
				layer.velocityX = 0;
			} else {
				// high 16 bits: collision flags, low 16 bits: tile index
				int diffResult = getRangeTo(layer);
				short type = (short) (diffResult >> 16);
				// A low half of 0xFFFF reads back as -1 after the short cast and means no tile, so
				// the val_ values fall back to the sprite's own position.
				short idx = (short) (diffResult & 0xFFFF);
				// A negative high half skips all snapping, but moveActor below still runs.
				if(type >= 0) {
					// Division binds before the shift, so this is row*16, which assumes 16-pixel
					// tiles. Example: with 30 columns, idx 65 gives row 2, col 5, so y=32 and
					// x=80.
					int idx_y = idx / tileMap[0].length << 4;
					int idx_x = (idx % tileMap[0].length) << 4;
					int val_x2 = (idx == -1 ? layer.posX : idx_x + tileWidth + 1);
					int val_x = (idx == -1 ? layer.posX : idx_x - 2);
					int val_y2 = (idx == -1 ? layer.posY : idx_y + tileHeight + 1);
					int val_y = (idx == -1 ? layer.posY : idx_y - 2);
					int mapWidthScroll = tileMap[0].length * tileWidth;
					// Bits 1/2 are the map's left/right edges and 4/8 the screen edges, with the
					// right screen edge fixed at 480. 0x10/0x20 push just past a tile's right or
					// left side, and 0x40/0x80 just below or above it. In combined codes an edge
					// bit wins over the tile bit, and combinations not listed are ignored.
					switch(type) {
			           case 1:
			                layer.posX = layer.width >> 1;
			                layer.velocityX = 0;
			                break;
			           case 2:
			                layer.velocityX = 0;
			                // This keeps a 2-pixel margin inside the map's right edge.
			                layer.posX = mapWidthScroll - 2 - (layer.width >> 1);
			                break;
			           case 4: 
							layer.setPosX(layer.width >> 1);
							layer.velocityX = 0;							break;
			           case 8:
							layer.velocityX = 0;
							layer.setPosX(480 - (layer.width >> 1));
							break;
						case 0x10:
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX = val_x2;
							break;
			           case 0x20:
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX = val_x;
			                break;
						case 0x40:
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posZ = val_y2;							break;
			           case 0x41: 
			                layer.posX = layer.width >> 1;
			                layer.velocityX = 0;
			                layer.velocityZ = 0;
			                break;
			           case 0x42: 
			                layer.velocityX = 0;
			                layer.velocityZ = 0;
			                layer.posX = mapWidthScroll - 2 - (layer.width >> 1);
			                break;
					    case 0x50: 
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX = val_x2;
							layer.posZ = val_y2;							break;
			           case 0x60: 
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX = val_x;
							layer.posZ = val_y2;
							break;
						case 0x80:
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posZ = val_y;							
						break;
			           case 0x81: 
			                layer.posX = layer.width >> 1;
			                layer.velocityX = 0;
			                layer.velocityZ = 0;
			                break;
			           case 0x82:
			                layer.velocityX = 0;
			                layer.velocityZ = 0;
				             layer.posX = mapWidthScroll - 2 - (layer.width >> 1);
				             break;
						case 0x90: 
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX = val_x2;
							layer.posZ = val_y;
							break;
			           case 0xa0: 
							layer.velocityX = 0;
							layer.velocityZ = 0;
							layer.posX=val_x;
							layer.posZ =val_y;						break;
			           default:
			                break;
					}
				}
				moveActor(layer);
			}
		}
	
}	

	
    private void applyEffect(Sprite stateMonitor, Sprite layer, int flag1) {
		switch(flag1) 
		{
			case 0:
				stateMonitor.velocityX = 0;
				stateMonitor.accelY = 0;
				stateMonitor.velocityY = 0;
				stateMonitor.velocityZ = 0;
				// Stops all motion and collapses any diagonal facing to plain left or right.
				if((stateMonitor.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(2);
				} else {
					stateMonitor.setLayerMode(1);
				}
				setFrame(stateMonitor, 0, stateMonitor.getLayerMode(), true);
				break;
			case 1:
			case 2:
				// Modes with no case here, such as 0, do not move, but the animation still plays.
				switch(stateMonitor.getLayerMode()) {
					case 1:
						setVelocity(stateMonitor, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(stateMonitor, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(stateMonitor, 0, 2, 0, 0);
						break;
					case 5:
						setVelocity(stateMonitor, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(stateMonitor, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(stateMonitor, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(stateMonitor, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(stateMonitor, 4, 2, 0, 0);
						break;
				}
				setFrame(stateMonitor, 1, stateMonitor.getLayerMode(), false);
				break;
			case 4:
			case 5:
				if(stateMonitor.frame > stateMonitor.posX) { 
					stateMonitor.setLayerMode(2);
					stateMonitor.velocityX = 4;
				} else {
					stateMonitor.setLayerMode(1);
					stateMonitor.velocityX = -4;
				}
				// The target's y is compared against posZ, the ground depth, not the height posY.
				if(stateMonitor.animTick > stateMonitor.posZ) {
					stateMonitor.setLayerMode(stateMonitor.getLayerMode() | 8);
					stateMonitor.velocityZ = 2;
				} else {
					stateMonitor.setLayerMode(stateMonitor.getLayerMode() | 4);
					stateMonitor.velocityZ = -2;
				}
				// pixelOffsetX of 5 doubles the chase speed to 8.
				if(stateMonitor.pixelOffsetX == 5) {
					stateMonitor.velocityX = stateMonitor.velocityX << 1;
					setFrame(stateMonitor, 1, stateMonitor.getLayerMode(), true);
				} else {
					setFrame(stateMonitor, 1, stateMonitor.getLayerMode(), true);
				}
				break;
			case 6:
				switch(stateMonitor.getLayerMode()) {
					case 1:
						setVelocity(stateMonitor, -4, 0, 0, 0);
						break;
					case 2:
						setVelocity(stateMonitor, 4, 0, 0, 0);
						break;
					case 4:
						setVelocity(stateMonitor, 0, 2, 0, 0);
						break;
					case 5:
						setVelocity(stateMonitor, -4, -2, 0, 0);
						break;
					case 6:
						setVelocity(stateMonitor, 4, -2, 0, 0);
						break;
					case 8:
						setVelocity(stateMonitor, 0, 2, 0, 0);
						break;
					case 9:
						setVelocity(stateMonitor, -4, 2, 0, 0);
						break;
					case 10:
						setVelocity(stateMonitor, 4, 2, 0, 0);
						break;
				}
				setFrame(stateMonitor, 1, stateMonitor.getLayerMode(), true);
				break;
			case 16:
				// Here and below, the animation and HUD update run only when applyDamage returns
				// false.
				if(!applyDamage(stateMonitor, layer)) {
					setFrame(stateMonitor, 14, stateMonitor.getLayerMode(), true);
					placeHudSprite(stateMonitor, true);
				}
				break;
			case 512:
				setFrame(stateMonitor, 5, stateMonitor.getLayerMode(), true);
				break;
			case 531:
				setFrame(stateMonitor, 2, stateMonitor.getLayerMode(), true);
				break;
			case 533:
				{
					int index[] = getPositionPair(17, 18);
					stateMonitor.frame = index[0];
					stateMonitor.animTick = index[1];
					stateMonitor.velocityX = -12;
					stateMonitor.setLayerMode(1);
					setFrame(stateMonitor, 2, stateMonitor.getLayerMode(), true);
					markCell(2, 1);
					break;
				}
			case 534:
				stateMonitor.setLayerMode(1);
				stateMonitor.velocityZ = 0;
				stateMonitor.accelY = 3;
				stateMonitor.posZ = getPositionPair(stateMonitor.posX, 15)[1];
				stateMonitor.velocityY = -13;
				stateMonitor.velocityX = -9;
				setFrame(stateMonitor, 1, 1, true);
				break;
			case 768:
				// Only the player facing right turns the victim left; any other attacker leaves it
				// facing right.
				if(layer.spriteId == 0 && (layer.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(1);
				} else {
					stateMonitor.setLayerMode(2);
				}
				if(!applyDamage(stateMonitor, layer)) {
					attackTarget(layer, stateMonitor);
					setFrame(stateMonitor, 7, stateMonitor.getLayerMode(), true);
					placeHudSprite(stateMonitor, false);
				}
				break;
			case 769:
				if(layer.spriteId == 0 && (layer.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(1);
				} else {
					stateMonitor.setLayerMode(2);
				}
				if(!applyDamage(stateMonitor, layer)) {
					attackTarget(layer, stateMonitor);
					moveActor(stateMonitor);
					setFrame(stateMonitor, 6, stateMonitor.getLayerMode(), true);
					placeHudSprite(stateMonitor, true);
				}
				break;
			case 770:
			case 771:
				if(layer != null) {
					stateMonitor.setLayerMode(layer.getLayerMode());
					if(applyDamage(stateMonitor, layer)) {
						break;
					}
					placeHudSprite(stateMonitor, false);
				} else {
					// With no attacker, inverting the mode makes the branch below keep the old
					// facing and push the sprite backwards; with an attacker, it faces the
					// attacker and flies along the attacker's facing.
					stateMonitor.setLayerMode(~stateMonitor.getLayerMode());
				}
				stateMonitor.velocityZ = 0;
				stateMonitor.accelY = 3;
				stateMonitor.velocityY = -13;
				if((stateMonitor.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(1);
					stateMonitor.velocityX = 8;
				} else if((stateMonitor.getLayerMode() & 1) != 0) {
					stateMonitor.setLayerMode(2);
					stateMonitor.velocityX = -8;
				}
				// The current cell is checked as well, so a sprite already in a hostile cell is
				// not launched sideways.
				if(isOne(firstHitTile(stateMonitor.posX, stateMonitor.posX + stateMonitor.velocityX, stateMonitor.posZ, stateMonitor.posZ + stateMonitor.velocityZ)) || isOne(tileFlagsAt(stateMonitor.posX, stateMonitor.posZ))) {
					stateMonitor.velocityX = 0;
				}
				if(flag1 == 771) {
					setFrame(stateMonitor, 9, stateMonitor.getLayerMode(), true);
					break;
				}
				setFrame(stateMonitor, 8, stateMonitor.getLayerMode(), true);
				break;
			case 772:
				stateMonitor.accelY = 3;
				stateMonitor.velocityY = -6;
				// A velocityX of zero counts as moving left.
				if(stateMonitor.velocityX > 0) {
					stateMonitor.velocityX = 4;
				} else {
					stateMonitor.velocityX = -4;
				}
				if(isOne(firstHitTile(stateMonitor.posX, stateMonitor.posX + stateMonitor.velocityX, stateMonitor.posZ, stateMonitor.posZ + stateMonitor.velocityZ))) {
					stateMonitor.velocityX = 0;
				}
				setFrame(stateMonitor, 15, stateMonitor.getLayerMode(), true);
				break;
			case 1536:
				stateMonitor.velocityX = 0;
				stateMonitor.velocityZ = 0;
				// The grabbed sprite is pinned 6 above the player, half its width in front, and
				// turned to face the player.
				stateMonitor.posY = player.posY - 6;
				stateMonitor.posZ = player.posZ;
				if((player.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(1);
					stateMonitor.posX = player.posX + (stateMonitor.width >> 1); 
				} else {
					stateMonitor.setLayerMode(2);
					stateMonitor.posX = player.posX - (stateMonitor.width >> 1); 
				}
				setFrame(stateMonitor, 10, stateMonitor.getLayerMode(), true);
				break;
			case 1537:
				if((player.getLayerMode() & 2) != 0) {
					stateMonitor.setLayerMode(2);
					stateMonitor.velocityX = 4;
				} else {
					stateMonitor.setLayerMode(1);
					stateMonitor.velocityX = -4;
				}
				stateMonitor.posX = player.posX;
				stateMonitor.posY -= 12;
				if(isOne(firstHitTile(stateMonitor.posX, stateMonitor.posX + stateMonitor.velocityX, stateMonitor.posZ, stateMonitor.posZ + stateMonitor.velocityZ))) {
					stateMonitor.velocityX = 0;
				}
				setFrame(stateMonitor, 12, stateMonitor.getLayerMode(), true);
				break;
			case 1538:
				// This uses heavier gravity (6) than the other launches (3) and the player's
				// facing rather than its own.
				stateMonitor.accelY = 6;
				stateMonitor.velocityY = -10;
				if((player.getLayerMode() & 2) != 0) {
					stateMonitor.velocityX = 14;
				} else {
					stateMonitor.velocityX = -14;
				}
				if(!applyDamage(stateMonitor, layer)){
					setFrame(stateMonitor, 13, stateMonitor.getLayerMode(), true);
				}
				break;
			case 1539:
				markCell(5, 1);
				stateMonitor.accelY = 3;
				stateMonitor.velocityY = -6;
				if((stateMonitor.getLayerMode() & 2) != 0) {
					stateMonitor.velocityX = 4;
				} else {
					stateMonitor.velocityX = -4;
				}
				if(isOne(firstHitTile(stateMonitor.posX, stateMonitor.posX + stateMonitor.velocityX, stateMonitor.posZ, stateMonitor.posZ + stateMonitor.velocityZ))) {
					stateMonitor.velocityX = 0;
				}
				setFrame(stateMonitor, 15, stateMonitor.getLayerMode(), true);
				break;
			case 1542:
				setFrame(stateMonitor, 11, stateMonitor.getLayerMode(), true);
				placeHudSprite(stateMonitor, false);
				// Damage applies only while phase is below 3; the animation plays in every phase.
				if(phase < 3) {
					applyDamage(stateMonitor, layer);
				}
				break;
			case 1792:
				setFrame(stateMonitor, 15, stateMonitor.getLayerMode(), true);
				break;
			case 2048:
				setFrame(stateMonitor, 16, stateMonitor.getLayerMode(), true);
				break;
			case 3840:																	
				if(stateMonitor.rowCounts != null) {
					// Every rowCounts entry is applied before animation 17 starts.
					for(int i = 0; i < stateMonitor.rowCounts.length; i++) {
						spawnEffect(stateMonitor, stateMonitor.rowCounts[i]);
					}
					 
				}
				setFrame(stateMonitor, 17, stateMonitor.getLayerMode(), true);
				break;

			default:
				// Unknown codes only reset the animation; velocities stay as they were.
				setFrame(stateMonitor, 0, stateMonitor.getLayerMode(), true);
				break;
		}
	}
    private void loadLevelPart(String str, int time) 
	{
		// The literal text "null" clears the message; a null reference would throw here instead.
		if(str.compareTo("null") == 0) {
			message = null;
			animPhase = -1;
			clearEffects();
		} else {
			// In mode 17 a message shown while animPhase is -1 restarts it at 5.
			if(gameMode == 17 && animPhase == -1) {
				animPhase = 5;
			}
			message = str;
			messageTimer = 0;
			messageDuration = time;
			// A time of 0 means the default of 40 ticks.
			if(messageDuration == 0) {
				messageDuration = 40;
			}
			clearEffects();
		}
	}
}
