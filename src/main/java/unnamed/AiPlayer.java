package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Local opponent that plays the byte protocol in place of a remote peer. Its search state is
 * static, so there is one AI per process, and save and load keep it across sessions.
 */
public final class AiPlayer implements Layout, ByteChannel
{
  private GameLogic owner = null;
  private GameLogic sender = null;
  
  public AiPlayer(GameLogic owner)
  {
    this.owner = owner;
    sender = owner;
    savedCell = null;
    currentCell = null;
    curX = 0;
    curY = 0;
    
    dir = -1;
    firstMove = true;

    restart = true;
    stuck = false;
    hasTarget = false;
    aiDir = -1;
    turnCount = 0;
    
    moveCount = 0;

  }

  /* realize ByteChannel */
  public final int read(byte[] buf)
  {
    // send the content of the given enemy field cell
    try
    {
      // buf[1] is the column and buf[2] the row; the reply sends col, row, then the cell value as
      // 4 bytes, low byte first.
      int ce = GameLogic.enemyField.grid[buf[2]][buf[1]];
      byte[] move = new byte[6];
      move[0] = buf[1];
      move[1] = buf[2];
      move[2] = (byte) (ce & 0xFF);
      move[3] = (byte) ((ce & 0xFF00) >>> 8);
      move[4] = (byte) ((ce & 0xFF0000) >>> 16);
      move[5] = (byte) ((ce & 0xFF000000) >>> 24);

      sender.onMoveEvent(move);
    }
    catch (Exception e)
    {
      ErrorAlert.show("Error move sending!\n" + e.toString());
      e.printStackTrace();
    }
    
    return 0;
  }

  public final int write(byte[] buf)
  {

    if (buf == null)
      return 0;

    /* parse command bytes from another side */
    byte cmd = buf[0];

    switch (cmd)
    {
      case 0x01:
      {
	// place AI player ships
	GameLogic.enemyField.placeFleet(0);

	byte[] resp = new byte[1];
	// Reply 2 tells the other side that the AI fleet is placed.
	resp[0] = 2;
        sender.onDataEvent(resp);
	
	break;
      }
      
      case 0x03:
      {
	final int state = GameLogic.getState();

	switch (state)
	{
	  case 8:
	  {
	    // AI picks a cell and sends the move
	    chooseMove();

	    // Only moves whose request byte is 0 are counted; the count triggers the fallback in the
	    // ship-seek search after 8.
	    if (buf[1] == 0)
	      moveCount++;
	    
            int ce = GameLogic.userField.grid[curY][curX];
            byte[] move = new byte[6];
            move[0] = (byte) curX;
            move[1] = (byte) curY;
            move[2] = (byte) (ce & 0xFF);
            move[3] = (byte) ((ce & 0xFF00) >>> 8);
            move[4] = (byte) ((ce & 0xFF0000) >>> 16);
            move[5] = (byte) ((ce & 0xFF000000) >>> 24);

            sender.onMoveEvent(move);
	    
	    break;
	  }

	  // State 10 records a hit: the current cell becomes the hit cell, and savedCell keeps the
	  // first hit so the search can later reverse from it.
	  case 10:
	  {
	    // remember the chosen cell
	    firstMove = false;

	    moveCount = 0;
	    
	    currentCell = Point.of(curX, curY);
	    
	    if (savedCell == null)
	      savedCell = Point.of(curX, curY);
	    
	    break;
	  }
	  
	  // State 11 drops the current target so the next move starts a new search.
	  case 11:
	  {
	    // reset the search state
	    currentCell = null;
	    savedCell = null;
	    dir = -1;
	    
	    moveCount = 0;
	    
	    firstMove = true;
	    
	    break;
	  }
	} // switch state
	
	break;
      }

      case 0x04:
      {
	byte[] resp = new byte[1];

	// randomSeed 0 answers 5 and waits; 1 answers 6, and the AI makes the first move itself.
	switch (GameLogic.randomSeed)
        {
	  case 0:
          {
	    resp[0] = 5;

            sender.onDataEvent(resp);

	    break;
	  }
	  
          case 1:
          {
	    resp[0] = 6;
	    
            sender.onDataEvent(resp);
	    
	    // first move
	    chooseMove();

	    int ce = GameLogic.userField.grid[curY][curX];
            byte[] move = new byte[6];
	    move[0] = (byte) curX;
            move[1] = (byte) curY;
            move[2] = (byte) (ce & 0xFF);
            move[3] = (byte) ((ce & 0xFF00) >>> 8);
            move[4] = (byte) ((ce & 0xFF0000) >>> 16);
            move[5] = (byte) ((ce & 0xFF000000) >>> 24);

            sender.onMoveEvent(move);
	    
	    break;
	  }
          default:
	}
	
	break;	
      }

      case 0x07: // SAVE
      {
	boolean saved = SaveSlotList.saveGame();
	Transition.start(saved ? Strings.get("saved") : Strings.get("error").toUpperCase(), true);
	
	owner.goBack();
	
	break;
      }

      case 0x08: // LOAD
      {
	byte[] rec = SaveSlotList.readRecord(-1);
	owner.startSession(rec);
 
	break;
      }

      case 0x0E: // clear marks from the enemy field and switch to it
      {
	GameLogic.enemyField.clearMarks();
	GameLogic.setActiveField(GameLogic.enemyField);

	break;
      }
    } // switch cmd.
    
    return 0;
  }

  public final void flush() {} /* realize ByteChannel */

  public final int available() /* realize ByteChannel */
  {
    return 0;
  }

  // ================== AI move calculation part ================

  // last chosen cell
  private static Point currentCell = null;
  // first chosen cell, used to restart in the reverse direction
  private static Point savedCell = null;
  // new coords
  private static int curX = 0;
  private static int curY = 0;
  
  // direction:
  // [0] row - 1 = N
  // [1] col + 1 = E
  // [2] row + 1 = S
  // [3] col - 1 = W
  private static int dir = -1;
  private static boolean firstMove = true;

  // AI ship search parameters
  private static boolean restart = true;
  private static boolean stuck = false;
  private static boolean hasTarget = false;
  private static int aiDir = -1;
  private static int turnCount = 0;
  // count of sent moves
  private static int moveCount = 0;

  private static boolean canMove(int direction)
  {
    boolean canMove = false;
    GameField field = GameLogic.userField;
    
    switch (direction)
    {
      case 0:
        // canPlace is read as whether the cell is still open to shoot; randomSeed selects the rule
        // it applies.
        canMove = field.canPlace(currentCell.col, currentCell.row - 1, GameLogic.randomSeed != 0);
        break;
      case 1:
        canMove = field.canPlace(currentCell.col + 1, currentCell.row, GameLogic.randomSeed != 0);
        break;
      case 2:
        canMove= field.canPlace(currentCell.col, currentCell.row + 1, GameLogic.randomSeed != 0);
        break;
      case 3:
        canMove = field.canPlace(currentCell.col - 1, currentCell.row, GameLogic.randomSeed != 0);
        break;
      default: break;
    }
    
    return canMove;
  }

  /* choose XY for AI */
  private void chooseMove()
  {
    int tstDir;
    boolean found = false;
    int newDir = -1;
    
    if (currentCell != null)
    {
      if (this.dir > -1) // have a previous direction
      {	
	if (found = canMove(this.dir)) // try in same direction
	{
	  newDir = this.dir;
	}
	else if (!firstMove) // if can't go in the same direction
	{
	  // reverse the direction and restart from savedCell
	  this.dir = ((this.dir == 0) || (this.dir == 1)) ? (this.dir + 2) : (this.dir - 2);
	  
	  currentCell.col = savedCell.col;
	  currentCell.row = savedCell.row;
	  
	  // Turns clockwise until some open neighbour of savedCell is found, at most once around;
	  // when none is open the seek below picks the cell.
	  int turns = 0;
	  do
	  {
	    if ((found = canMove(this.dir)) == false)
	      this.dir = (this.dir + 1) % 4;
	    else
	      newDir = this.dir;
	  }
	  while (!found && ++turns < 4);
	}
	else
	{
	  this.dir = -1;
	}
      }
      
      if (this.dir == -1) // try random directions
      {
	int count = 0;
	
	while (!found)
	{
	  if (count++ < 60)
	  {
	    // random(3) is used with four directions in play; the 60-try cap stops the loop when
	    // nothing is found.
	    tstDir = TextUtil.randomUpTo(3);
	    if (found = canMove(tstDir))
	      newDir = tstDir;
	  }
	  else
	  {
	    break;
	  }
	}
      }
    }
    
    if (found)
    {
      this.dir = newDir;
      
      switch (this.dir)
      {
	case 0: curX = currentCell.col; curY = currentCell.row - 1; break;
	case 1: curX = currentCell.col + 1; curY = currentCell.row; break;
	case 2: curX = currentCell.col; curY = currentCell.row + 1; break;
	case 3: curX = currentCell.col - 1; curY = currentCell.row; break;
      }
    }
    else // no direction found
    {
      // Only randomSeed 0 or 1 can end this loop; any other value keeps it looping.
      while (!found)
      {
	switch (GameLogic.randomSeed)
        {
	  case 0: // free seek
	    curX = TextUtil.randomUpTo(9);
	    curY = TextUtil.randomUpTo(9);

	    if (GameLogic.userField.canPlace(curX, curY, false))
	    {
	      found = true;
	    }

	    break;

	  case 1: // ship seek algo
          {
	    // after 8 counted moves fall back to a random cell
	    if (moveCount >= 8)
	    {
	      moveCount = 0;
	      stuck = true;
	    }

	    if (restart || stuck)
	    {
	      curX = TextUtil.randomUpTo(9);
	      curY = TextUtil.randomUpTo(9);
	      restart = false;
	    }
	    else
	    {
	      if (aiDir == -1) // 1st try
	      {
		aiDir = TextUtil.randomUpTo(3);
		hasTarget = true;
	      }
	      else if (!hasTarget) // no target, try another diagonal
	      {
		// Turns through the diagonals around startCell; after several failed turns the walk is
		// dropped and a random cell is tried.
		if (turnCount++ > 3) // one full turn if not success
		{
		  turnCount = 0;
		  aiDir = -1;
		}
		else
		{
		  aiDir = (aiDir + 1) % 4;
		}
	      }
	      
	      if (aiDir == -1) // full turn done
	      { 
		stuck = true;
	      }
	      else
	      {
		Point next = nextCell();
		curX = next.col;
		curY = next.row;
	      }
	    }

            if (GameLogic.userField.canPlace(curX, curY, true))
            {
              found = true;
              hasTarget = true;
              stuck = false;
              // Each open cell found becomes the centre of the next diagonal step.
              startCell = Point.of(curX, curY);
            }
            else
            {
              hasTarget = false;
            }

	    break;
	  }
	  default: break;
	} // switch
      } // seek
    }
  }

  private static Point startCell;
  /**
   * Returns the diagonal neighbour of startCell in aiDir, or null when aiDir is -1.
   */
  private static Point nextCell()
  {
    int aiX;
    int aiY;
    
    switch (aiDir)
    {
      case 0: aiX = startCell.col + 1; aiY = startCell.row - 1; break; // NE     
      case 1: aiX = startCell.col + 1; aiY = startCell.row + 1; break; // SE 
      case 2: aiX = startCell.col - 1; aiY = startCell.row + 1; break; // SW
      case 3: aiX = startCell.col - 1; aiY = startCell.row - 1; break; // NW
      default: return null;
    }
    
    return Point.of(aiX, aiY);
  }

  // AI load method -- fixed size!
  public static void load(DataInputStream dis)
  {

    try
    {
      byte data;

      // [0] flags
      data = dis.readByte();
      
      firstMove = (data & 0x01) == 1;
      stuck = ((data & 0x02) >> 1) == 1;
      hasTarget = ((data & 0x04) >> 2) == 1;
      restart = ((data & 0x08) >> 3) == 1;
    
      // [1] dir, aiDir, turnCount
      data = dis.readByte();
      
      // A 3-bit value of 7 stands for -1, so a direction must be 0..6 to fit.
      dir = ((data & 0x07) == 0x07) ? -1 : (data & 0x07);
      aiDir = (((data & 0x38) >> 3) == 0x07) ? -1 : ((data & 0x38) >> 3);
      // turnCount has only 2 bits, so values above 3 are cut to their low 2 bits.
      turnCount = (data & 0xC0) >> 6;
    
      // [2] move count
      moveCount = dis.readByte();

      // [3] current coords
      data = dis.readByte();
      
      int x = data & 0x0F;
      int y = (data & 0xF0) >> 4;
      
      // A cell that is not stored keeps its previous value, because a null cell is not written
      // back.
      if (x != 0xF && y != 0xF) // 15 marks no cell
	currentCell = Point.of(x, y);

      // [4] savedCell
      data = dis.readByte();
      
      x = data & 0x0F;
      y = (data & 0xF0) >> 4;
      
      if (x != 0xF && y != 0xF) // 15 marks no cell
	savedCell = Point.of(x, y);

      // [5] startCell coords
      data = dis.readByte();
      
      x = data & 0x0F;
      y = (data & 0xF0) >> 4;
      
      if (x != 0xF && y != 0xF) // 15 marks no cell
	startCell = Point.of(x, y);
    }
    catch (IOException e)
    {
      System.err.println("loadAIParameters(): Can't read AI parameters!\n");
      ErrorAlert.show("loadAIParameters(): Can't read AI parameters!\n" + e.toString());
      e.printStackTrace();
    }
    
  }

  // AI save method -- fixed size!
  public static void save(DataOutputStream dos)
  {
    try
    {
      // [0] flags
      byte b = firstMove ? (byte)0x01 : (byte)0x00;
      
      if (stuck)
	b |= 0x02;
      
      if (hasTarget)
	b |= 0x04;
      
      if (restart)
	b |= 0x08;
      
      dos.writeByte(b);
      
      // [1] dir, aiDir, turnCount
      b = (dir == -1) ? (byte)0x07 : (byte) dir;
      b |= aiDir == -1 ? 0x38 : aiDir << 3;
      b |= turnCount << 6;
      dos.writeByte(b);
      
      // [2] move count
      dos.writeByte(moveCount);
      
      // [3] current coords, may be -1!
      if (currentCell != null)
      {
	b = (byte) currentCell.col;
	b |= currentCell.row << 4;
      }
      else
	b = -1;
      
      dos.writeByte(b);
      
      // [4] savedCell
      if (savedCell != null)
      {
	b = (byte) savedCell.col;
	b |= savedCell.row << 4;
      }
      else
	b = -1;
      
      dos.writeByte(b);

      // [5] startCell coords, may be -1!
      if (startCell != null)
      {
	b = (byte) startCell.col;
	b |= startCell.row << 4;
      }
      else
	b = -1;      
      
      dos.writeByte(b);
    }
    catch (IOException e)
    {
      System.err.println("saveAIParameters():\n");
      e.printStackTrace();
    }
  }
}
