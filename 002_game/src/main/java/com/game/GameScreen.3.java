package com.game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an isometric map and tracks which cells are claimed. A cellData byte b splits into kind
 * b%12 and group b/12, so 29 gives kind 5 and group 2.
 */
public final class GameScreen implements Tickable
{

	private static final int[] stepOffsets={0,4,0,4,0,4,0,4,0,4,0,4,0,4,-10,-42,0,0,0,4,0,4,0,-6};

	private static final int[] jumpOffsets={-4,-6,-7,-7,-6,-4};

	private static final byte[] animCounts={
		0,0,0,0,0,0,0,0,0,0,0,22,12,15,0,0,0,0,2,0,0,0,0,0
	};

	/**
	 * Maps a cell group (b/12) to a match group; -1 means the group never matches. Bytes 252 to
	 * 255 give group 21, past the end, and the callers' try blocks catch that.
	 */
	private static final int[] groupOfType={
		-1,1,1,2,2,3,3,3,4,4,5,5,0,6,-1,-1,-1,-1,-1,-1,-1
	};

	private int cursorX;

	private int cursorY;

	private Level currentLevel;

	private int halfMapHeight;

	private boolean inGame=false;

	private boolean paused2=false;

	private int cursor;

	private Image imageBackground;

	private Image iconsImage;

	private Image backgroundImage;

	private Image altImage;

	private Track[][] cellGrid2;

	private Track cellSprite;

	private Track frameSprite;

	private Track markerSprite;

	private int offsetX;

	private int levelIndex2;

	protected static short levelNumber;

	protected static int columns;

	protected static int mapHeight;

	protected static int cellWidth;

	protected static int cellHeight;

	protected static int gameTickCount;

	protected static int frameCounter;

	protected static int entryCount;

	private int leftCount;

	private int minRow;

	private int endCol;

	private int bonusValue;

	private int levelIndex;

	protected static byte[] cellTypes;

	protected static byte[] cellData;

	protected static byte[] mapDataC;

	protected static byte[] mapDataD;

	protected static byte[] entryData;

	protected static byte[] entryTemplates;

	protected static byte[][] levelData;

	private int originX;

	private int originY;

	private int activeEventCount;

	private int bonusPos;

	private int bonusSide;

	private int altY;

	private int altX;

	private int eventTimerE;

	private int eventTimerF;

	private int comboCount;

	private int creditTimer;

	private Vector units;

	private static byte[] cellFlags;

	private static short[] cellBonus;

	private int deathCount;

	private int bonusState;

	private byte difficultyLevel;

	/**
	 * Claims the first free cell of the match group, scanning from a random end, and frees
	 * keepIndex so one claim moves to the new cell. Returns -1 if nothing is found or an exception
	 * occurs.
	 */
	private int takeMatch(byte type,int keepIndex)
	{
		int startIndex;
		Exception err;
		try
		{
			int total=columns*mapHeight;
			int rnd;
			if((rnd=Renderer.random(0,1))==0)
			{
				for(int i=0;i<total;i++)
				{
					boolean match;
					if((match=matchesGroup((cellData[i]&0xFF)%12,type,(cellData[i]&0xFF)/12))&&
							cellFlags[i]==0)
					{
						cellFlags[i]=1;
						if(keepIndex!=-1)
							cellFlags[keepIndex]=0;
						return i;
					}
				}
				return -1;
			}
			else
			{
				startIndex=total-1;
				// This loop stops before index 0, so the backward scan never returns cell 0.
				while(startIndex>0)
				{
					boolean match;
					if((match=matchesGroup((cellData[startIndex]&0xFF)%12,type,(cellData[startIndex]&0xFF)/12))&&
							cellFlags[startIndex]==0)
					{
						cellFlags[startIndex]=1;
						if(keepIndex!=-1)
							cellFlags[keepIndex]=0;
						return startIndex;
					}
					startIndex--;
				}
				return -1;
			}
		}
		catch(Exception caught)
			{
			err=caught;
			}
		return -1;
	}

	// Returns the direction (0 up, 1 down, 2 left, 3 right) of the first neighbour of the given kind,
	// with that neighbour's cell index in the upper 16 bits; -1 if there is none.
	private static int neighborMatch(int col,int row,int kind)
	{
		int rightIndex;
		try
		{
			if(row-1>=0)
			{
				int index=col+(row-1)*columns;
				int sub;
				if((sub=(cellData[index]&0xFF)%12)==kind)
					return 0+(index<<16);
			}
			if(row+1<mapHeight)
			{
				int index=col+(row+1)*columns;
				int sub;
				if((sub=(cellData[index]&0xFF)%12)==kind)
					return 1+(index<<16);
			}
			if(col-1>=0)
			{
				int index=col-1+row*columns;
				int sub;
				if((sub=(cellData[index]&0xFF)%12)==kind)
					return 2+(index<<16);
			}
			if(col+1<columns)
			{
				rightIndex=col+1+row*columns;
				int sub;
				if((sub=(cellData[rightIndex]&0xFF)%12)==kind)
					return 3+(rightIndex<<16);
			}
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	/**
	 * Claims the first free cell whose group equals color, scanning forward, or returns -1.
	 */
	private static int findFreeOfColor(int color)
	{
		int total;
		int i;
		Exception err;
		try
		{
			total=columns*mapHeight;
			i=0;
			while(i<total)
			{
				byte flag=cellFlags[i];
				int tileColor;
				if((tileColor=(cellData[i]&0xFF)/12)==color&&flag==0)
				{
					cellFlags[i]=1;
					return i;
				}
				i++;
			}
		}
		catch(Exception caught)
		{
			err=caught;
		}
		return -1;
	}

	private static void releaseCell(int col,int row)
	{
		int index=col+row*columns;
		cellFlags[index]=0;
	}
	private static boolean matchesGroup(	int kind,byte group,int tileGroup)
	{
		int groupId;
		if((groupId=groupOfType[tileGroup])==-1||group!=groupId)
			return false;
	
		// Only kinds 1, 2, 4 and 7 can match, whatever the group.
		if(kind!=1&&kind!=7&&kind!=2&&kind!=4)
			return false;
		return true;
	}

	/**
	 * Same claim and release as takeMatch, but only for kind 9 and always scanning forward.
	 */
	private int findGroupCell(byte group,int keepIndex)
	{
		int total;
		int i;
		Exception err;
		try
		{
			total=columns*mapHeight;
			i=0;
			while(i<total)
			{
				int sub=(cellData[i]&0xFF)%12;
				int tileGroup=(cellData[i]&0xFF)/12;
				int groupId;
				int flag;
	
				// flag is 1 only when the group maps to this match group and the kind is 9.
				if((flag=(groupId=groupOfType[tileGroup])!=-1&&group==groupId?sub==9?1:0:0)!=0&&cellFlags[i]==0)
				{
					cellFlags[i]=1;
					if(keepIndex!=-1)
						cellFlags[keepIndex]=0;
					return i;
				}
				i++;
			}
		}
		catch(Exception caught)
		{
			err=caught;
		}
		return -1;
	}
	  private static boolean hasPendingMarker(byte type)
	  {
		  int total;
		  int i;
		  Exception err;
		  try
		  {
			  total=columns*mapHeight;
			  i=0;
			  while(i<total)
			  {
				  int cellKind;
				  // True when any free cell has group 12.
				  if((cellKind=(cellData[i]&0xFF)/12)==12&&cellFlags[i]==0)
					  return true;
					i++;
				}
			}
			catch(Exception caught)
			{
				err=caught;
			}
			return false;
		}

	/**
	 * Checks up, down, left, right and returns the first nonzero cellBonus, or 0. cursorX and
	 * cursorY are left on the last neighbour examined, even when 0 is returned.
	 */
	private int neighborBonus(int col,int row)
	{
		try
		{
			if(row-1>=0)
			{
				cursorX=col;
				cursorY=row-1;
				short s;
				if((s=cellBonus[col+(row-1)*columns])!=0)
					return s;
			}
			if(row+1<mapHeight)
			{
				cursorX=col;
				cursorY=row+1;
				short s;
				if((s=cellBonus[col+(row+1)*columns])!=0)
					return s;
			}
			if(col-1>=0)
			{
				cursorX=col-1;
				cursorY=row;
				short s;
				if((s=cellBonus[col-1+row*columns])!=0)
					return s;
			}
			if(col+1<columns)
			{
				cursorX=col+1;
				cursorY=row;
				short s;
				if((s=cellBonus[col+1+row*columns])!=0)
					return s;
			}
		}
		catch(Exception caught)
		{
			return 0;
		}
		return 0;
	}
	/**
	 * True if a claimed neighbour holds a unit whose lastAction is 3 and whose pendingAction is -1
	 * or 3.
	 */
	private boolean hasChainNeighbor(int col,int row)
	{
		try
		{
			int upIndex;
			if(row-1>=0&&cellFlags[col+(row-1)*columns]==1)
				if((upIndex=indexAt(col,row-1))!=-1&&((Actor)units.elementAt(upIndex)).lastAction==3&&(((Actor)units.elementAt(upIndex)).pendingAction==-1||((Actor)units.elementAt(upIndex)).pendingAction==3))
					return true;
			int downIndex;
			if(row+1<mapHeight&&cellFlags[col+(row+1)*columns]==1)
				if((downIndex=indexAt(col,row+1))!=-1&&((Actor)units.elementAt(downIndex)).lastAction==3&&(((Actor)units.elementAt(downIndex)).pendingAction==-1||((Actor)units.elementAt(downIndex)).pendingAction==3))
					return true;
			int leftIndex;
			if(col-1>=0&&cellFlags[col-1+row*columns]==1)
				if((leftIndex=indexAt(col-1,row))!=-1&&((Actor)units.elementAt(leftIndex)).lastAction==3&&(((Actor)units.elementAt(leftIndex)).pendingAction==-1||((Actor)units.elementAt(leftIndex)).pendingAction==3))
					return true;
			int rightIndex;
			if(col+1<columns&&cellFlags[col+1+row*columns]==1)
				if((rightIndex=indexAt(col+1,row))!=-1&&((Actor)units.elementAt(rightIndex)).lastAction==3&&(((Actor)units.elementAt(rightIndex)).pendingAction==-1||((Actor)units.elementAt(rightIndex)).pendingAction==3))
					return true;
		}
		catch(Exception caught)
		{
			return false;
		}
		return false;
	}

	/**
	 * Returns the units index of the first claimed neighbour that has a unit, in the order up,
	 * down, left, right.
	 */
	private int neighborEntry(int col,int row)
	{
		try
		{
			int upIndex;
			if(row-1>=0&&cellFlags[col+(row-1)*columns]==1)
				if((upIndex=indexAt(col,row-1))!=-1)
					return upIndex;
			int downIndex;
			if(row+1<mapHeight&&cellFlags[col+(row+1)*columns]==1)
				if((downIndex=indexAt(col,row+1))!=-1)
					return downIndex;
			int leftIndex;
			if(col-1>=0&&cellFlags[col-1+row*columns]==1)
				if((leftIndex=indexAt(col-1,row))!=-1)
					return leftIndex;
			int rightIndex;
			if(col+1<columns&&cellFlags[col+1+row*columns]==1)
				if((rightIndex=indexAt(col+1,row))!=-1)
					return rightIndex;
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	private int indexAt(int col,int row)
	{
		int count=units.size();
		for(int i=0;i<count;i++)
		{
			if(col==((Actor)units.elementAt(i)).cellCol&&
					row==((Actor)units.elementAt(i)).cellRow)
				return i;
		}
		return -1;
	}

	/**
	 * Splits a flat cell index into column and row. With 10 columns, cell 23 gives column 3 and
	 * row 2.
	 */
	private int indexOfCell(int cell)
	{
		byte col=(byte)(cell%columns);
		byte row=(byte)(cell/columns);
		int count=units.size();
		for(int i=0;i<count;i++)
		{
			if(((Actor)units.elementAt(i)).cellCol==col&&
					((Actor)units.elementAt(i)).cellRow==row)
				return i;
		}
		return -1;
	}

	// Returns the direction (0 up, 1 down, 2 left, 3 right) of the first free neighbour of the same
	// group whose kind is 3 or 8, with that kind in bits 8 and up; -1 if there is none.
	private static int neighborPair(int col,int row)
	{
		int kind;
		try
		{
			int centerGroup=(cellData[col+row*columns]&0xFF)/12;
			if(row-1>=0)
			{
				int index=col+(row-1)*columns;
				short bonus=cellBonus[index];
				int group=(cellData[index]&0xFF)/12;
				int sub;
				if(((sub=(cellData[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 0+(sub<<8);
			}
			if(row+1<mapHeight)
			{
				int index=col+(row+1)*columns;
				short bonus=cellBonus[index];
				int group=(cellData[index]&0xFF)/12;
				int sub;
				if(((sub=(cellData[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 1+(sub<<8);
			}
			if(col-1>=0)
			{
				int index=col-1+row*columns;
				short bonus=cellBonus[index];
				int group=(cellData[index]&0xFF)/12;
				int sub;
				if(((sub=(cellData[index]&0xFF)%12)==3||sub==8)&&group==centerGroup&&bonus==0)
					return 2+(sub<<8);
			}
			if(col+1<columns)
			{
				int index=col+1+row*columns;
				short bonus=cellBonus[index];
	
				int group=(cellData[index]&0xFF)/12;
				if((kind=(cellData[index]&0xFF)%12)==3||kind==8)
					if(group==centerGroup&&bonus==0)
						return 3+(kind<<8);
			}
		}
		catch(Exception caught)
		{
			return -1;
		}
		return -1;
	}

	/**
	 * levelData rows hold inclusive bounds {x0, y0, x1, y1}. The first of the levelIndex regions
	 * that contains the point wins.
	 */
	private byte regionAt(int x,int y)
	{
		for(int region=0;region<levelIndex;region++)
		{
			if(x>=levelData[region][0]&&x<=levelData[region][2])
				if(y>=levelData[region][1]&&y<=levelData[region][3])
					return (byte)region;
		}
		return -1;
	}

	/**
	 * Each column step moves half a cell right and cellHeight/2+1 down, and each row starts half a
	 * cell further left. With a 32x16 cell that is 16 across and 9 down.
	 */
	private void drawTiles(Graphics graphics)
	{
		try
		{
			int tileCount=Renderer.imageWidth(imageBackground)/cellWidth;
			int columnCount=columns;
			int tileWidth=cellWidth;
			int x0=originX-cellWidth/2,y0=originY;
			int dx=0,dy=0;
			int halfW=cellWidth/2;
			int rowStep=cellHeight/2+1;
			int idx;
			int tile;
			for(int row=minRow;row<=bonusValue;row++)
			{
				dx=0;dy=0;idx=leftCount+row*columns;
				for(int col=leftCount;col<=endCol;col++)
				{
					// Tile numbers past the strip width in imageBackground are not drawn.
					if((tile=cellTypes[idx++]&0xFF)<tileCount)
					{
						Renderer.drawRegion(graphics,imageBackground,x0+dx,y0+dy,cellWidth*tile,0,
								cellWidth,cellHeight);
					}
					dx+=halfW;
					dy+=rowStep;
				}
				x0-=halfW;y0+=rowStep;
			}
		}
		catch(Exception caught)
		{
		}
	}

	private void drawMarkers(Graphics graphics)
	{
		try
		{
			// Reset on every draw, so drawEffect only uses markers found in this frame.
			altY=-1;
			bonusPos=-1;
			eventTimerE=-1;

			int columnCount=columns;
			int tileWidth=cellWidth;
			int x0=originX-cellWidth/2,y0=originY-frameCounter+cellHeight/2;
			int halfW=cellWidth/2;
			int cx=x0+halfW,cy=y0;
			int rowStep=cellHeight/2+1;
			int idx=leftCount,kind;

			// Edge markers along the top are drawn only when the view starts at row 0, and along
			// the left only when it starts at column 0.
			if(minRow==0)
				for(int col=leftCount;col<=endCol;col++,cx+=halfW,cy+=rowStep)
				{
					if((kind=mapDataC[idx++] &0xFF) ==11)
					{
						bonusPos=idx-1;
						bonusSide=0;
					}
					else if(kind==5)
					{
						altY=idx-1;
						altX=0;
					}
					else if(kind==6)
					{
						eventTimerE=idx-1;
						eventTimerF=0;
					}
					Renderer.drawRegion(graphics,iconsImage,cx,cy,gameTickCount*kind,0,gameTickCount,frameCounter,Graphics.TOP|Graphics.LEFT,2);
				}
			if(leftCount==0)
			{
				int ix=x0,iy=y0;
				for(int row=minRow,index=row;row<=bonusValue;row++,ix-=halfW,iy+=rowStep,index++)
				{
					if((kind=mapDataD[index])==11)
					{
						bonusPos=index;
						bonusSide=1;
					}
					else if(kind==5)
					{
						altY=index;
						altX=1;
					}
					else if(kind==6)
					{
						eventTimerE=index;
						eventTimerF=1;
					}
					Renderer.drawRegion(graphics,iconsImage,ix,iy,gameTickCount*kind,0,gameTickCount,frameCounter);
				}
			}
			if(comboCount!=0)
				drawEffect(graphics,comboCount,70);
			if(creditTimer==19)
				drawEffect(graphics,creditTimer,70);
		}
		catch(Exception caught)
		{
		}
	}

	private void drawEffect(Graphics graphics,int effect,int value)
	{
		int columnCount=columns;
		int tileWidth=cellWidth;
		int x0=originX-cellWidth/2,y0=originY-frameCounter+cellHeight/2;
		int cx,cy;
		int halfW=cellWidth/2;
		int rowStep=cellHeight/2+1;
		int side=0;
		int row=0;
		boolean animated=false;
		// Effects 11 to 13 use the position of marker kind 5 and blink. Effect 19 uses deathCount
		// and bonusState.
		if(	effect==13||
				effect==11||
				effect==12)
		{
			if(altY==-1)
				return;
			side=altX;
			row=altY;
			animated=true;
		}
		if(effect==19)
		{
			if(deathCount==-1)
				return;
			side=bonusState;
			row=deathCount;
		}
		if(side==0)
		{
			if(minRow==0)
			{
				if(difficultyLevel==4)
				if (leftCount!=0)
					return;
				int offset=row-leftCount;
				cx=x0+cellWidth/2+halfW*offset;
				cy=y0+rowStep*offset;
			}
			else
				return;
		}
		else
		{
			int offset=row-minRow;
			cx=x0-halfW*offset;
			cy=y0+rowStep*offset;
		}
		Track markerA=markerSprite;
		int frameWidth=markerA.width;
		Track markerB=markerSprite;
		int frameHeight=markerB.height;

		int centerX=cx+(gameTickCount>>1);
		// Puts the centre 30% of the way down the icon. With frameCounter 20, that is 20 - 14 = 6
		// below cy.
		int centerY=cy+frameCounter-((frameCounter*70)/100);
		int left=centerX-(frameWidth>>1);
		int top=centerY-(frameHeight>>1);
		// trackRowSteps holds an x,y offset pair for each effect.
		int tx=left+trackRowSteps[effect<<1];
		int ty=top+trackRowSteps[(effect<<1)+1];
		markerSprite.drawFrame(graphics,19,tx,ty);

		// Visible for 4 of every 8 values of activeEventCount.
		if(animated&&(activeEventCount&7)<4)
		{
			byte frame=animCounts[effect];
			markerSprite.drawFrame(graphics,frame,
					tx,ty);
		}
	}

	private void drawEntries(Graphics graphics)
	{
		try
		{
			int index=0;
			int kind;
			boolean flip;
			// Each entry is 6 bytes: kind, flip, col, row, one skipped byte, value. The skipped
			// increment keeps that stride.
			for(int n=0;n<entryCount;n++)
			{
				kind=entryData[index++]&0xFF;
				flip=(entryData[index++]&0xFF)==1;
				int col=entryData[index++]&0xFF;
				int row=entryData[index++]&0xFF;
				index++;
				int value=entryData[index++]&0xFF;
				// Flipped entries sit on the top edge and need row 0 in view. The others sit on
				// the left edge and need column 0 in view. slot is relative to the visible window.
				if(flip)
				{
					if(col<leftCount||col>endCol)continue;
					if(minRow!=0)
						continue;
					drawEntry(graphics,kind,flip,col-leftCount,row,value);
				}
				else
				{
					if(leftCount!=0)
						continue;
					if(col<minRow||col>bonusValue)continue;
					drawEntry(graphics,kind,flip,col-minRow,row,value);
				}
			}
		}
		catch(Exception caught)
		{
		}
	}

	private void drawEntry(Graphics graphics,int kind,boolean flip,int slot,int row,int divisor)
	{
		// Templates are 7 signed bytes per kind, so values above 127 read as negative.
		int base=kind*7;
		byte type=entryTemplates[base++];
		byte srcX=entryTemplates[base++];
		byte srcY=entryTemplates[base++];
		byte srcW=entryTemplates[base++];
		byte srcH=entryTemplates[base++];
		byte offX=entryTemplates[base++];
		byte lift=entryTemplates[base];

		int baseX=originX;
		int slotStep,shift=(slotStep=slot*(cellWidth/2))+(gameTickCount-srcW)/2;
		// Unflipped entries are mirrored about originX and shifted left by their width.
		if(!flip)shift=-shift;
		int drawX=baseX+shift;
		if(!flip)
			drawX-=srcW;
		int left=drawX+offX;

		int yOffset=slot*(cellHeight/2);
		int start=0,end=0,step=0;
		if(!flip)
		{
			end=minRow+slot;
			start=slot;
			// This is scroll*(cellHeight/2). It is divided by scroll+1 when scroll > 1, so
			// cellHeight 16 and minRow 3 give 24/4 = 6.
			step=end*(cellHeight/2)-start*(cellHeight/2);
			if(minRow>1)
				step/=minRow+1;
			yOffset-=step;
		}
		if(flip)
		{
			end=leftCount+slot;
			start=slot;
			step=end*(cellHeight/2)-start*(cellHeight/2);
			if(leftCount>1)
				step/=leftCount+1;
			yOffset-=step;
		}

		// A divisor of 0 is treated as 1 to avoid dividing by zero.
		int rowOffset=row*(frameCounter/(divisor==0?1:divisor));

		int top=yOffset+originY+lift+cellHeight-srcH/2-rowOffset;
		Image img=backgroundImage;
		// Type 2 draws from altImage; every other type uses backgroundImage.
		if(type==3)
			;
		else if(type==2)img=altImage;
		if(flip)
			Renderer.drawRegion(graphics,img,left,top,
					srcX,srcY,srcW,srcH,Graphics.TOP|Graphics.LEFT,2);
		else
			Renderer.drawRegion(graphics,img,left,top,
					srcX,srcY,srcW,srcH);
	}

}
