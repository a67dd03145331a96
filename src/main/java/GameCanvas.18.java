import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas {

	private int[][] board;

    Random random;
	Player[] players = new Player[4];

	int screenWidth = 240;

	int cameraX;
	int cameraY;

	byte playerIndex;
	byte cursor;
	byte difficulty2 = 0;

	byte lastCellValue = 0;

	int delay = 30;
	int bonusDelay = 0;

	byte[] cardOrder = new byte[cardCount];
	byte gridCols = 5;
	byte gridRows = 4;
	byte cursorCol = 0;
	byte cursorRow = 0;
	int animFrame2 = 0;

	Player piece = null;
	Image backgroundImage;
	int counter = 0;
	int gameState = 0;
	int spriteWidth = 0;
	short horizonY = 80;
	byte direction = -1;
	boolean paused = false;
	byte counterB = 0;
	public int cardTotal;
	private int matchCol;
	int cursorCol2;
	int cursorRow2;
	private int matchRow;

	// path markers written on the board when a pair is linked
	public int delay3;
	public int activeFlag;
	public int cameraOffset;
	public int cornerMarkA;
	public int cornerMarkB;
	public int blinkTimer;
	public int cornerMarkD;

	Vector items = new Vector();
	short frameCount = 0;
	boolean finished;
	byte bonusCount;

	static class GameState extends Thread {
		private final GameCanvas outer;

		GameState(GameCanvas gameCanvas) {
			this.outer = gameCanvas;
		}

		public void run() {
			// loads all the images
			outer.readPack("image.pak");

			// finished loading
			outer.loading = 0;
		}
	}

	public void initGame() {
		delay = 25;
		bonusDelay = 0;

		this.cursorCol = 0;
		this.cursorRow = 0;
		cursorCol2 = 1;
		cursorRow2 = 1;

		matchCol = -1;
		matchRow = -1;

		this.cardTotal = 40;

		delay3 = -10;
		activeFlag = -11;
		cameraOffset = -10;
		cornerMarkA = -12;
		cornerMarkB = -13;
		blinkTimer = -14;
		cornerMarkD = -15;

	    board = new int[5][4];

	    shuffleCardOrder();

	    int turn = 0;
	    byte cardValue = 0;
	    int lastPush = 0;

	    // every card value is placed twice in a row
	    for (int c = 0; c < gridCols; c++) {
	    	for (int d = 0; d < gridRows; d++) {
	    		turn ^= 1;

	    		if (turn == 1) {
	    			// Two consecutive cells share one value, because turn flips on every cell.
	    			// lastPush wraps at 12, so cardOrder indices stay in 0..5 and the 20 cells
	    			// repeat the first values.
	    			cardValue = cardOrder[lastPush / 2];
	    		}

	    		board[c][d] = cardValue;

	    		lastPush++;
    			if (lastPush >= 12) { lastPush = 0; }
    		}
    	}

	    shuffleBoard();
	}

	public void shuffleBoard() {
		this.clampCells();

	    for (int c = 0; c < gridCols; c++) {
	    	for (int d = 0; d < gridRows; d++) {
	    		// Each cell is swapped with a random cell. The randomRow name indexes columns
	    		// here, since it uses gridCols.
	    		int randomRow = java.lang.Math.abs(random.nextInt()) % gridCols;
	    		int randomCol = java.lang.Math.abs(random.nextInt()) % gridRows;

	    		int buffer = board[c][d];
	    		board[c][d] = board[randomRow][randomCol];
	    		board[randomRow][randomCol] = buffer;
    		}
    	}
	}

	public void clampCells() {
		for (int x = 0; x < gridCols; x++) {
	        for (int y = 0; y < gridRows; y++) {
	            if (board[x][y] < -1) { board[x][y] = -1; }
	        }
	    }
	}

	/** Lê o valor em coluna, linha (indexados de 1). Retorna -1 se vazio/saiu. */
	public int getCell(int col, int row) {
	    // getCell takes 1-based coordinates; anything outside the board reads as -1, the same as
	    // empty.
	    if (col > gridCols || col < 1 || row > gridRows || row < 1) { return -1; }
	    return board[col-1][row-1];
	}

	public int setCell(int col, int row, int value)  {
	    if (col > gridCols || col < 1 || row > gridRows || row < 1) { return 0; }
	    board[col-1][row-1] = value;
	    return 1;
	}

	// retorna 10 (reto), 20 (1 curva), 50 (2 curvas) ou 0 se nao ha caminho
	public int tryMove(int col, int row, int col2, int row2, boolean apply) {
	    col -= 1;
	    row -= 1;
	    col2 -= 1;
	    row2 -= 1;

	    if (col == col2 && row == row2) { return 0; }
	    if (col < 0 || col > gridCols - 1 || row < 0 || row > gridRows - 1
	    	|| col2 < 0 || col2 > gridCols - 1 || row2 < 0 || row2 > gridRows - 1
	    	) { return 0; }
	    // The pair must hold the same value; cells cleared by a match are -1 and path markers are
	    // below -1, so any negative value is not a card.
	    if (board[col][row] != board[col2][row2]) { return 0; }
	    if (board[col][row] < 0) { return 0; }
	    if (board[col2][row2] < 0) { return 0; }

	    // REGRA 1: mesma linha, caminho livre
	    if (col == col2) {
	        if (row > row2) {
	        	int auxRow = row; row = row2; row2 = auxRow;
	        }

	        int sumRow = 0;

	        for (int z = row + 1; z < row2; z++) {
	        	sumRow += board[col][z];
	        }
	        // A stretch is free only if every cell in it is -1, so its sum equals minus its
	        // length. Example: rows 1..4 with rows 2 and 3 empty give sum -2 and row2 - row - 1 =
	        // 2. Path markers are all below -1, so a marked cell breaks this equality.
	        if (-sumRow == row2 - row - 1) {
	            if (apply) { for (int z = row + 1; z < row2; z++) { board[col][z] = delay3; } }
	            return 10;
	        }
	    }

	    // REGRA 2: mesma coluna, caminho livre
	    if (row == row2) {
	        if (col > col2) { int auxCol = col; col = col2; col2 = auxCol; }
	        int sumCol = 0;

	        for (int y = col + 1; y < col2; y++) { sumCol += board[y][row]; }

	        if (-sumCol == col2 - col - 1) {
	            if (apply) { for (int y = col + 1; y < col2; y++) { board[y][row] = activeFlag; } }
	            return 10;
	        }
	    }

	    // REGRA 3: 1 curva (L) — canto (col2, row) ou canto (col, row2)

	    int sum2 = 0;
        int col3;
        int row3;

	    // Swaps both coordinates together so col <= col2 for the L and two-turn tests while
	    // keeping each point intact.
	    if (col > col2) { int c = col; col = col2; col2 = c; int r = row; row = row2; row2 = r; }

	    if (row < row2) {
	    	// Canto (col2, row)
	        for (col3 = col + 1; col3 <= col2; col3++) { sum2 += board[col3][row]; }

	        for (row3 = row + 1; row3 < row2; row3++) { sum2 += board[col2][row3]; }

	        // The L path covers (col2 - col) + (row2 - row) - 1 cells, corner included. Example:
	        // from (0,0) to (2,3) it checks 2 cells along row 0 and 2 down col2, so 4 = 2 + 3 - 1.
	        if (-sum2 == ((col2 - col) + (row2 - row)) - 1) {
	            if (apply) {
	                for (col3 = col + 1; col3 <= col2; col3++) { board[col3][row] = activeFlag; }
	                for (row3 = row + 1; row3 < row2; row3++) { board[col2][row3] = delay3; }

	                board[col2][row] = cornerMarkA;
	            }
	            return 20;
	        }

	    	// Canto (col, row2)
	        sum2 = 0;
	        // For this corner the horizontal run starts at col itself, because (col, row2) is the
	        // corner and must be empty too.
	        for (col3 = col; col3 < col2; col3++) { sum2 += board[col3][row2]; }
	        for (row3 = row + 1; row3 < row2; row3++) { sum2 += board[col][row3]; }

	        if (-sum2 == ((col2 - col) + (row2 - row)) - 1) {
	            if (apply) {
	                for (col3 = col; col3 < col2; col3++) { board[col3][row2] = activeFlag; }
	                for (row3 = row + 1; row3 < row2; row3++) { board[col][row3] = delay3; }
	                board[col][row2] = cornerMarkD;
	            }
	            return 20;
	        }

	    } else {
	    	// Canto (col2, row)
	        for (col3 = col + 1; col3 <= col2; col3++) { sum2 += board[col3][row]; }

	        for (row3 = row2 + 1; row3 < row; row3++) { sum2 += board[col2][row3]; }

	        if (-sum2 == ((col2 - col) + (row - row2)) - 1) {
	            if (apply) {
	                for (col3 = col + 1; col3 <= col2; col3++) { board[col3][row] = activeFlag; }

	                for (row3 = row2 + 1; row3 < row; row3++) { board[col2][row3] = delay3; }

	                board[col2][row] = cornerMarkB;
	            }
	            return 20;
	        }

	    	// Canto (col, row2)
	        sum2 = 0;
	        for (col3 = col; col3 < col2; col3++) { sum2 += board[col3][row2]; }

	        for (row3 = row2 + 1; row3 < row; row3++) { sum2 += board[col][row3]; }

	        if (-sum2 == ((col2 - col) + (row - row2)) - 1) {
	            if (apply) {
	                for (col3 = col; col3 < col2; col3++) { board[col3][row2] = activeFlag; }

	                for (row3 = row2 + 1; row3 < row; row3++) {
	                    board[col][row3] = delay3;
	                }
	                board[col][row2] = blinkTimer;
	            }
	            return 20;
	        }

	    }

	    // REGRA 4: 2 curvas — via coluna intermediária, testando deslocamentos 1, -1, 2, -2, ...
	    int min;
	    int max;

	    if (row > row2) {
	    	min = row2; max = row;
	    } else {
	    	min = row; max = row2;
	    }

        int col4 = col;

	    int start = 0;

	    // Offsets are tried in the order 1, -1, 2, -2, ..., so the nearest intermediate column
	    // wins. Offsets that fall off the board are skipped, but they still advance start, so the
	    // loop ends once |start| reaches gridCols.
	    while (Math.abs(start) < gridCols) {
	        start = -start;
	        if (start >= 0) { start = start + 1; }

	        int col5 = col + start;

	        if (col5 >= gridCols || col5 < 0) { continue; }

	        // A coluna intermediária deve estar livre entre as duas linhas
	        sum2 = 0;
	        // The intermediate column must be empty across the whole span min..max, both ends
	        // included. Both turns of the path lie in it.
	        for (row3 = min; row3 <= max; row3++) { sum2 += board[col5][row3]; }
	        if (-sum2 != (max - min) + 1) { continue; }

	        // Caminho de col até col5 na linha row deve estar livre
	        sum2 = 0;

	        if (col > col5) {
	            for (col3 = col5; col3 < col; col3++) { sum2 += board[col3][row]; }
	        } else {
	            for (col3 = col + 1; col3 <= col5; col3++) { sum2 += board[col3][row]; }
	        }

	        // The horizontal leg from the first card to the turn includes col5 and excludes col,
	        // so it must be free for |col - col5| cells.
	        if (-sum2 != Math.abs(col - col5)) { continue; }

	        // Caminho de col2 até col5 na linha row2 deve estar livre
	        sum2 = 0;
	        if (col2 > col5) {
	            for (col3 = col5; col3 < col2; col3++) { sum2 += board[col3][row2]; }
	        } else {
	            for (col3 = col2 + 1; col3 <= col5; col3++) { sum2 += board[col3][row2]; }
	        }

	        if (-sum2 != Math.abs(col2 - col5)) { continue; }

	        if (apply) {
	            if (col > col5) {
	                for (col3 = col5; col3 < col; col3++) { board[col3][row] = activeFlag; }
	                if (row < row2) {
	                	board[col5][row] = blinkTimer;
	                } else {
	                	board[col5][row] = cornerMarkD;
	                }
	            } else {
	                for (col3 = col + 1; col3 <= col5; col3++) { board[col3][row] = activeFlag; }
	                if (row < row2) {
	                	board[col5][row] = cornerMarkA;
	                } else {
	                	board[col5][row] = cornerMarkB;
	                }
	            }
	            if (col2 > col5) {
	            	for (col3 = col5; col3 < col2; col3++) { board[col3][row2] = activeFlag; }

	                if (row < row2) {
	                	board[col5][row2] = cornerMarkD;
	                } else {
	                	board[col5][row2] = blinkTimer;
	                }
	            } else {
	                for (col3 = col2 + 1; col3 <= col5; col3++) { board[col3][row2] = activeFlag; }
	                if (row < row2) {
	                	board[col5][row2] = cornerMarkB;
	                } else {
	                	board[col5][row2] = cornerMarkA;
	                }
	            }

	            // The turn cells on col5 already got corner markers above, so only the cells
	            // strictly between the rows are marked vertical.
	            for (row3 = min + 1; row3 < max; row3++) { board[col5][row3] = delay3; }
	        }
	        return 50;
	    }

	    // Saída pela borda antes da primeira coluna
	    sum2 = 0;
	    // Path that leaves the board on the left: every cell left of each card in its own row must
	    // be empty. For col 0 the sum is 0, which matches the -sum2 == col test.
	    for (col3 = 0; col3 < col; col3++) { sum2 += board[col3][row]; }

	    if (-sum2 == col) {
	    	sum2 = 0;
	    	for (col3 = 0; col3 < col2; col3++) { sum2 += board[col3][row2]; }

	    	if (-sum2 == col2) {
	    		if (apply) {
	    			for (col3 = 0; col3 < col; col3++) { board[col3][row] = activeFlag; }
	    			if (col == 0) {
	    				// When a card is on the edge column there are no cells to mark, so the
	    				// card's own cell gets an encoded edge marker. After the match it is
	    				// overwritten with -1 in selectCell.
	    				board[0][row] = -board[0][row] + cameraOffset + activeFlag * 100;
	    			}
	    			for (col3 = 0; col3 < col2; col3++) { board[col3][row2] = activeFlag; }
	    			if (col2 == 0) {
	    				board[0][row2] = -board[0][row2] + cameraOffset + activeFlag * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // Saída pela borda depois da última coluna
	    sum2 = 0;
	    for (col3 = col + 1; col3 < gridCols; col3++) { sum2 += board[col3][row]; }

	    if (-sum2 == gridCols - col - 1) {
	    	sum2 = 0;
	    	for (col3 = col2 + 1; col3 < gridCols; col3++) { sum2 += board[col3][row2]; }

	    	if (-sum2 == gridCols - col2 - 1) {
	    		if (apply) {
	    			for (col3 = col + 1; col3 < gridCols; col3++) { board[col3][row] = activeFlag; }
	    			if (col == gridCols - 1) {
	    				board[col][row] = -board[col][row] + cameraOffset + activeFlag * 100;
	    			}
	    			for (col3 = col2 + 1; col3 < gridCols; col3++) { board[col3][row2] = activeFlag; }
	    			if (col2 == gridCols - 1) {
	    				board[col2][row2] = -board[col2][row2] + cameraOffset + activeFlag * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // REGRA 4 (cont.): 2 curvas — via linha intermediária
	    if (col > col2) { min = col2; max = col; } else { min = col; max = col2; }

	    int row4 = row;
	    start = 0;

	    // This mirrors the intermediate-column search with rows and columns swapped, using the
	    // same offset order 1, -1, 2, -2, ... from row.
	    while (Math.abs(start) < gridRows) {
	        start = -start;
	        if (start >= 0) { start = start + 1; }

	        int row5 = row + start;

	        if (row5 >= gridRows || row5 < 0) { continue; }

	        // A linha intermediária deve estar livre entre as duas colunas
	        sum2 = 0;
	        for (col3 = min; col3 <= max; col3++) { sum2 += board[col3][row5]; }

	        if (-sum2 != (max - min) + 1) { continue; }

	        // Caminho de row até row5 na coluna col deve estar livre
	        sum2 = 0;

	        if (row > row5) {
	            for (row3 = row5; row3 < row; row3++) { sum2 += board[col][row3]; }
	        } else {
	            for (row3 = row + 1; row3 <= row5; row3++) { sum2 += board[col][row3]; }
	        }

	        if (-sum2 != Math.abs(row - row5)) { continue; }

	        // Caminho de row2 até row5 na coluna col2 deve estar livre
	        sum2 = 0;
	        if (row2 > row5) {
	        	for (row3 = row5; row3 < row2; row3++) { sum2 += board[col2][row3]; }
	        } else {
	            for (row3 = row2 + 1; row3 <= row5; row3++) { sum2 += board[col2][row3]; }
	        }

	        if (-sum2 != Math.abs(row2 - row5)) { continue; }

	        if (apply) {
	            if (row > row5) {
	                for (row3 = row5; row3 < row; row3++) { board[col][row3] = delay3; }
	                if (col < col2) {
	                	board[col][row5] = blinkTimer;
	                } else {
	                	board[col][row5] = cornerMarkA;
	                }
	            } else {
	                for (row3 = row + 1; row3 <= row5; row3++) { board[col][row3] = delay3; }
	                if (col < col2) {
	                	board[col][row5] = cornerMarkD;
	                } else {
	                	board[col][row5] = cornerMarkB;
	                }
	            }

	            if (row2 > row5) {
	                for (row3 = row5; row3 < row2; row3++) { board[col2][row3] = delay3; }
	                if (col < col2) {
	                	board[col2][row5] = cornerMarkA;
	                } else {
	                	board[col2][row5] = blinkTimer;
	                }
	            } else {
	                for (row3 = row2 + 1; row3 <= row5; row3++) { board[col2][row3] = delay3; }
	                if (col < col2) {
	                	board[col2][row5] = cornerMarkB;
	                } else {
	                	board[col2][row5] = cornerMarkD;
	                }
	            }

	            for (col3 = min + 1; col3 < max; col3++) { board[col3][row5] = activeFlag; }
	        }
	        return 50;
	    }

	    // Saída pela borda antes da primeira linha
	    sum2 = 0;
	    for (row3 = 0; row3 < row; row3++) { sum2 += board[col][row3]; }

	    if (-sum2 == row) {
	    	sum2 = 0;
	    	for (row3 = 0; row3 < row2; row3++) { sum2 += board[col2][row3]; }

	    	if (-sum2 == row2) {
	    		if (apply) {
	    			for (row3 = 0; row3 < row; row3++) { board[col][row3] = delay3; }
	    			if (row == 0) {
	    				// The vertical edge-exit marker is built from delay3 instead of
	    				// activeFlag, so it can be told apart from the horizontal one.
	    				board[col][0] = -board[col][0] + cameraOffset + delay3 * 100;
	    			}
	    			for (row3 = 0; row3 < row2; row3++) { board[col2][row3] = delay3; }
	    			if (row2 == 0) {
	    				board[col2][0] = -board[col2][0] + cameraOffset + delay3 * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // Saída pela borda depois da última linha
	    sum2 = 0;
	    for (row3 = row + 1; row3 < gridRows; row3++) { sum2 += board[col][row3]; }

	    if (-sum2 == gridRows - row - 1) {
	    	sum2 = 0;
	    	for (row3 = row2 + 1; row3 < gridRows; row3++) { sum2 += board[col2][row3]; }

	    	if (-sum2 == gridRows - row2 - 1) {
	    		if (apply) {
	    			for (row3 = row + 1; row3 < gridRows; row3++) { board[col][row3] = delay3; }
	    			if (row == gridRows - 1) {
	    				board[col][row] = -board[col][row] + cameraOffset + delay3 * 100;
	    			}
	    			for (row3 = row2 + 1; row3 < gridRows; row3++) { board[col2][row3] = delay3; }
	    			if (row2 == gridRows - 1) {
	    				board[col2][row2] = -board[col2][row2] + cameraOffset + delay3 * 100;
	    			}
	    		}
	    		return 50;
	    	}
	    }

	    // The move is tried as straight, then one turn, then two turns, then leaving by an edge.
	    // The first rule that fits decides both the score and which cells get marked.
	    return 0;
	}

	public int findHint() {
	    int totalCells = gridCols * gridRows;

	    // Cells are scanned in row-major order, cell index = (row-1)*gridCols + (col-1), and only
	    // pairs with d > c are tried. The first pair found is returned as c*1000 + d, so 0 also
	    // comes back for a pair with c = 0 and d = 0; since d > c, a real pair never gives that
	    // value.
	    for (int c = 0, d = c + 1; c < totalCells; c++, d = c + 1) {
	        if (getCell(c % gridCols + 1, c / gridCols + 1) < 0) { continue; }

	        for (; d < totalCells; d++) {
	            if (tryMove(c % gridCols + 1, c / gridCols + 1, d % gridCols + 1, d / gridCols + 1, false) > 0) {
	                // Example: a hint between cells 3 and 17 returns 3017.
	                return c * 1000 + d;
	            }
	        }
	    }

	    return 0;
	}

	public int countFilledCells() {
	    int count = 0;

	    for (int c = 0; c < gridCols; c++) {
	        for (int d = 0; d < gridRows; d++) {
	            if (board[c][d] >= 0) {
	            	count++;

	            	// Records the value of the second non-negative cell met in column-major order.
	            	// It is only stored when at least two such cells exist.
	            	if (count == 2) {
	            		lastCellValue = (byte)board[c][d];
	            	}
	            }
	        }
	    }

	    return count;
	}

	public void selectCell() {
		if (getCell(cursorCol2, cursorRow2) < 0) { return; }

		// Selecting the already-held cell a second time deselects it.
		if (matchCol == cursorCol2 && matchRow == cursorRow2) {
			matchCol = -1;
			matchRow = -1;
		}
		else {
			if (matchCol < 0 || matchRow < 0) {
				matchCol = cursorCol2;
				matchRow = cursorRow2;
        		return;
        	} else {
        		if (tryMove(cursorCol2, cursorRow2, matchCol, matchRow, true) > 0) {
        			// The path markers are written by tryMove before both cards are cleared.
        			// clampCells then turns every marker below -1 back into -1 so later sums work
        			// again.
        			setCell(cursorCol2, cursorRow2, -1);
        			setCell(matchCol, matchRow, -1);

        			matchCol = -1;
        			matchRow = -1;
        			clampCells();

        			// With no cards left the round is won. If cards remain but findHint finds no
        			// linkable pair, the game is stuck and counterB is set to 3.
        			if (this.countFilledCells() == 0) {
        				incrementCount(playerIndex, lastCellValue);
        				counterB = 1;
        				bonusDelay = 0;
        			} else if (findHint() == 0) {
				    		counterB = 3;
				    		bonusDelay = 0;
					}
        		} else {
        			matchCol = -1;
        			matchRow = -1;
        		}
        	}
        }
	}

	// resets the round state and the current player's jump position
	public void resetRound() {
		bonusCount = 0;
		finished = false;
		delay = 30;
		bonusDelay = 0;
		frameCount = 0;

		// Saves the current height, gravity and level as the previous values before they are reset
		// to the starting values.
		players[playerIndex].previousHeight = players[playerIndex].height;
		players[playerIndex].previousGravity = players[playerIndex].gravity;
		players[playerIndex].previousLevel = players[playerIndex].level;
		players[playerIndex].height = 104;
		players[playerIndex].gravity = 201;
		players[playerIndex].level = 2;
		players[playerIndex].voidCount = 0;

		cameraX = 0;
		cameraY = 0;

		piece = new Player(410, 88, 82, 2, 0, 0, 2, 0);
		items.removeAllElements();
	}

	public void bounce(Player player) {
		// Only runs once the jump has finished: voidCount is 3 or 4 and phase is 4.
		if (player.voidCount < 3 || player.phase != 4) {
			return;
		}

		// Maps 3 to 1 and 4 to 2, which returns to the two moving states used in animatePiece.
		player.voidCount /= 2;

		// Near the lower limit the piece is forced to move the other way: voidCount 1 decreases
		// height, 2 increases it. Near the top (height <= 36) it is sent back down.
		if (player.height + 24 >= (screenWidth) - 10) {
			if (player.voidCount == 2) {
				player.voidCount = 1;
			}
		} else if (player.height <= 36) {
			if (player.voidCount == 1) {
				player.voidCount = 2;
			}
		}
	}

	public void animatePiece(Player player) {
	    // States 1 and 2 play a 12-step jump arc. The gravity changes add up to zero: -6 - 8 - 6 +
	    // 6 + 8 + 6 = 0, so gravity ends where it started.
	    if (player.voidCount <= 2) {
	        if (player.jumpHeight >= 12) {
	            // chegou ao topo / voltou ao chão: pronto para bounce
	            player.jumpHeight = 0;
	            if (player.voidCount == 1) {
	                player.voidCount = 3;
	            } else if (player.voidCount == 2) {
	                player.voidCount = 4;
	            }
	            player.phase = 4;
	            return;
	        }
	        // parábola: começa na velocidade base, desacelera até o topo, acelera ao cair
	        if      (player.jumpHeight == 0)               player.gravity -= 6;
	        else if (player.jumpHeight <= 2)               player.gravity -= 4;
	        else if (player.jumpHeight <= 5)               player.gravity -= 2;
	        else if (player.jumpHeight <= 8)               player.gravity += 2;
	        else if (player.jumpHeight <= 10)              player.gravity += 4;
	        else if (player.jumpHeight <= 11)              player.gravity += 6;
	        player.jumpHeight++;
	    }
	    // Height moves 2 per frame, within 36..screenWidth - 28. States 3 and 4 do not move it.
	    if (player.voidCount == 1) { player.level = 0; if (player.height >= 36) { player.height -= 2; }
	    } else if (player.voidCount == 2) { player.level = 2; if (player.height <= screenWidth - 28) { player.height += 2; }}
	}

}
