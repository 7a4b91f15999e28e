package net.mirorel.dark.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Editing state for the matrix calculator. Matrices are stored as flat row-major lists, and the
 * cursor is the pair (_currentMatrix, _currentCell). At most two matrices take part in an
 * operation.
 */
public class Engine implements Parcelable
{
	/**
	 * Status of engine
	 */
	public State state;
	
	/**
	 * Current number string which enters into the cell
	 */
	public String currentNumber;
	
	/**
	 * List of matrices in engine
	 */
	public List<Matrix> matrices;
	
	/**
	 * Event handlers list
	 */
	private ArrayList<EngineListener> listenerList = new ArrayList<EngineListener>();
	
	/**
	 * Index into matrices. It is 0 for the first operand and 1 for the second.
	 */
	private int _currentMatrix;
	/**
	 * Row-major index into the current matrix: cell = row * cols + col.
	 */
	private int _currentCell;
	
	public String operation;
	
	/**
	 * Initial engine initialization 
	 */
	public Engine()
	{
		state = State.WAITING;
		currentNumber = "";
		matrices = new ArrayList<Matrix>();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Reordering either side corrupts
	 * the restored state.
	 */
	public Engine(Parcel in)
	{
		Object[] data = in.readArray(Object.class.getClassLoader());
		this.state = (State)data[0];
		this.currentNumber = (String) data[1];
		this._currentCell = in.readInt();
		this._currentMatrix = in.readInt();
		this.operation = in.readString();
		this.matrices = new ArrayList<Matrix>();
		in.readList(this.matrices, Matrix.class.getClassLoader());
	}
	
	public int getCurrentCell()
	{
		return this._currentCell;
	}
	
	public int getCurrentMatrix()
	{
		return this._currentMatrix;
	}
	
	/**
	 * Add listener to the engine to recieve the info messages
	 * @param listener
	 */
	public synchronized void addListener(EngineListener listener)
	{
		if(!listenerList.contains(listener))
		{
			listenerList.add(listener);
		}
	}
	
	/**
	 * Only digits, '-' and '/' are handled. Any other character is ignored.
	 */
	public void passValue(char val)
	{
		switch(val)
		{
			case '0':
				updateCell(0);
				break;
			case '1':
				updateCell(1);
				break;
			case '2':
				updateCell(2);
				break;
			case '3':
				updateCell(3);
				break;
			case '4':
				updateCell(4);
				break;
			case '5':
				updateCell(5);
				break;
			case '6':
				updateCell(6);
				break;
			case '7':
				updateCell(7);
				break;
			case '8':
				updateCell(8);
				break;
			case '9':
				updateCell(9);
				break;
			case '-':
				addSymbol('-');
				break;
			case '/':
				addSymbol('/');
				break;
		}
	}
	
	/**
	 * Changes the size of the current matrix 
	 * @param type - operation adding row or column
	 */
	public void sizeChange(State type)
	{
		if(matrices.size() >= 1)
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			
			if(type == State.ADD_COLUMN)
			{
				// A column is added only while the matrix is a single row and the cursor sits on
				// its last cell. Multi-row matrices never gain columns here.
				if(mtrx.rows < 2 && _currentCell == matrices.get(_currentMatrix).size() - 1)
				{
					//Add another column to the matrix
					mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
					mtrx.cols++;
				}
				
				// Advance within the matrix. The padding below keeps the new index backed by an
				// element.
				if(_currentCell < mtrx.cols*mtrx.rows - 1)
				{
					//If current cell is not the last `+` cell which triggered the adding column we should move to next cell
					if(!mtrx.isComplete())
					{
						mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
					}
					
					_currentCell++;
					
					currentNumber = mtrx.get(_currentCell).print();
				}
				else if(_currentMatrix == 0 && matrices.size() > 1)
				{
					_currentMatrix = 1;
					_currentCell = 0;
					currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				}
			}
			else if(type == State.ADD_ROW)
			{
				// The cell is in the last row when its index is at least size - cols. Example: 2x3
				// (size 6), cells 3..5.
				if(_currentCell >= matrices.get(_currentMatrix).size() - matrices.get(_currentMatrix).cols)
				{
					//This place is the last row of the current matrix 
					//So we need to add another row
					mtrx.rows++;
					for (int i=0; i < mtrx.cols; i++) mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
					
					// Moves to column 0 of the next row. Example: cols 3, cell 4 gives 4 + (3 - 4
					// % 3) = 6, the first cell of the new row.
					_currentCell += (mtrx.cols - _currentCell % mtrx.cols);
					currentNumber = "0";
				}
				else
				{
					//Move to cell in another row
					_currentCell += mtrx.cols;
					currentNumber = mtrx.get(_currentCell).print();
				}
			}
			
			// The state becomes ADD_COLUMN or ADD_ROW, which is not WAITING, so later input edits
			// cells.
			stateChange(type);
			
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Add symbol to current number string e.g. `/` or `-`
	 */
	public void addSymbol(char sym)
	{
		// Ignored before any number has been entered.
		if(state != State.WAITING)
		{
			switch(sym)
			{
				case '-':
					// '-' toggles the sign. It is prepended when absent, and otherwise every '-'
					// is stripped.
					if(currentNumber.indexOf(sym) == -1) currentNumber = sym + currentNumber;
					else currentNumber = currentNumber.replace("-", "");
					break;
					
				case '/':
					// Only one '/' is allowed per number.
					if(currentNumber.indexOf(sym) == -1) currentNumber += sym;
					break;
			}
			
			Matrix mtrx = matrices.get(_currentMatrix);
			insertParsedFraction(mtrx);
					
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Clear last number in cell or last cell or operation. Works like backspace :)
	 */
	public void clear()
	{
		if(matrices.size() > 0)
		{
			// In DETERMINANT state, matrices[1] holds the 1x1 result. Backspace drops it and keeps
			// the source matrix.
			if(state == State.DETERMINANT)
			{
				//Determinant. Here we should delete number but not matrix
				matrices.remove(1);
				
				stateChange(State.START_FILLING);
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
			else
			{
				Matrix mtrx = matrices.get(_currentMatrix);
				
				// Removes one character of the number being typed and re-parses the cell.
				if(currentNumber.length() > 1)
				{
					currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
					insertParsedFraction(mtrx);
				}
				else
				{
					// Clearing a cell that is not the last one resets it to 0 instead of removing
					// it, so the row-major layout stays intact.
					if(_currentCell != mtrx.size() - 1)
					{
						currentNumber = "0";
						insertParsedFraction(mtrx);
					}
					else
					{
						// Removing the last cell shrinks the shape. If that cell starts a row, the
						// whole row is gone. In a single row, one column is gone.
						if(mtrx.rows > 1 && _currentCell % mtrx.cols == 0) mtrx.rows--;
						else if(mtrx.cols > 1 && mtrx.rows == 1) mtrx.cols--;
						
						mtrx.matrix.remove(_currentCell);
						
						// The cursor steps back to the new last cell.
						if(mtrx.size() > 0) currentNumber = mtrx.get(--_currentCell).print();
						else
						{
							// An emptied matrix is dropped. If it was the second operand, editing
							// resumes at the end of the first.
							matrices.remove(_currentMatrix);
							if(matrices.size() == 0) stateChange(State.WAITING);
							else if(_currentMatrix == 1)
							{
								_currentMatrix--;
								_currentCell = matrices.get(_currentMatrix).size() - 1;
								currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
								stateChange(State.START_FILLING);
							}
						}
					}
				}
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
	}
	
	/**
	 * Prepare matrices to multiply
	 */
	public void multiply()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = new Matrix(1, 1);
			mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
			matrices.add(mtrx);
			_currentMatrix = 1;
			_currentCell = 0;
			currentNumber = "0";
			
			stateChange(State.MULTIPLY_MATRIX);
	
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Prepare matrices for sum
	 */
	public void sum()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = new Matrix(1, 1);
			mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
			matrices.add(mtrx);
			_currentMatrix = 1;
			_currentCell = 0;
			currentNumber = "0";
			
			stateChange(State.ADD_MATRIX);

			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	public void sub()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = new Matrix(1, 1);
			mtrx.addObject(Fraction.fractionWithNumerator(0, 1));
			matrices.add(mtrx);
			_currentMatrix = 1;
			_currentCell = 0;
			currentNumber = "0";
			
			stateChange(State.SUBTRACT_MATRIX);
			
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Get determinant of the current matrix
	 */
	public void determinant()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			if(mtrx.rows == mtrx.cols)
			{
				// The 1x1 result is appended as a second matrix. The cursor stays on the source
				// matrix.
				Fraction det = mtrx.getDeterminant();
				
				mtrx = new Matrix(1, 1);
				mtrx.addObject(det);
				matrices.add(mtrx);
				
				stateChange(State.DETERMINANT);
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
	}
	
	/**
	 * Get inverse matrix
	 */
	public void inverse()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			Fraction det = mtrx.getDeterminant();
			// A zero determinant leaves the matrix unchanged, because the adjugate would be
			// divided by zero.
			if(!Fraction.fractionWithNumerator(0, 1).equals(det))
			{
				// Inverse = transpose of the cofactor matrix divided by the determinant.
				mtrx = mtrx.getCofactor().transpose().divideByANumber(det);
				
				matrices.removeAll(matrices);
				matrices.add(mtrx);
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
	}
	
	/**
	 * Get transposition of the current matrix
	 */
	public void transposition()
	{
		if(matrices.size() == 1)
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			matrices.removeAll(matrices);
			matrices.add(mtrx.transpose());
			currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
			
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * LU decomposition
	 */
	public void lu()
	{
		if(matrices.size() == 1 && matrices.get(_currentMatrix).rows == matrices.get(_currentMatrix).cols)
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			matrices.removeAll(matrices);
			// The resulting pair is shown as a multiplication, with the cursor on the second
			// factor.
			Matrix[] lu = mtrx.lu();
			for(int i=0; i<lu.length; i++) matrices.add(lu[i]);
			
			stateChange(State.MULTIPLY_MATRIX);
			//Move to the second multiply matrix
			_currentMatrix = 1;
			currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
			
			//Send event about cell updated
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Calculate current operation action
	 */
	public void equals()
	{
		Matrix mtrx1;
		Matrix mtrx2;
		Matrix resltMtrx;
		
		if(operation.equals("MUL"))
		{
			if(isMultiplyPossible())
			{
				mtrx1 = matrices.get(0);
				mtrx2 = matrices.get(1);
				
				// A 1x1 operand is treated as a scalar, so any shape can be scaled by it.
				if(mtrx1.size() == 1)
				{
					resltMtrx = mtrx2.multiplyByANumber(mtrx1.get(0));
				}
				else if(mtrx2.size() == 1)
				{
					resltMtrx = mtrx1.multiplyByANumber(mtrx2.get(0));
				}
				else
				{
					resltMtrx = mtrx1.multiply(mtrx2);
				}
				
				matrices.removeAll(matrices);
				
				matrices.add(resltMtrx);
				_currentMatrix = 0;
				_currentCell = matrices.get(_currentMatrix).size() - 1;
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
		else if(operation.equals("SUM"))
		{
			if(isSumPossible())
			{
				mtrx1 = matrices.get(0);
				mtrx2 = matrices.get(1);
				resltMtrx = mtrx1.sum(mtrx2);
				
				matrices.removeAll(matrices);
				
				matrices.add(resltMtrx);
				_currentMatrix = 0;
				_currentCell = matrices.get(_currentMatrix).size() - 1;
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
		else if(operation.equals("SUB"))
		{
			if(isSumPossible())
			{
				mtrx1 = matrices.get(0);
				mtrx2 = matrices.get(1);
				//Just multiply mtrx2 by -1 and doing sum (actually substract)
				mtrx2 = mtrx2.multiplyByANumber(Fraction.fractionWithNumerator(-1, 1));
				resltMtrx = mtrx1.sum(mtrx2);
				
				matrices.removeAll(matrices);
				
				matrices.add(resltMtrx);
				_currentMatrix = 0;
				_currentCell = matrices.get(_currentMatrix).size() - 1;
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				
				//Send event about cell updated
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
		
		// Runs even when the operation was not possible, so the editing state always resumes.
		stateChange(State.START_FILLING);
	}
	
	private void cellUpdateEvent(List<Matrix> matrices, String currentCellValue, int currentCell, int currentMatrix)
	{
		ArrayList<EngineListener> tempListenerList;
		EngineListener listener;
		
		// The listener list is copied under the lock. Callbacks run outside it, so a listener may
		// add listeners without deadlock or ConcurrentModificationException.
		synchronized(this)
		{
			if(listenerList.size() == 0) return;
			tempListenerList = (ArrayList<EngineListener>) listenerList.clone();
		}
		
		Iterator i = tempListenerList.iterator();
		while(i.hasNext())
		{
			listener = (EngineListener)i.next();
			listener.cellUpdated(matrices, currentCellValue, currentCell, currentMatrix);
		}
	}
	
	public void updateCell(int num)
	{
		// Typing a digit after a determinant result starts over with empty matrices.
		if(state == State.DETERMINANT)
		{
			matrices.removeAll(matrices);
			stateChange(State.WAITING);
		}
		
		// A bare "0" or "-0" is replaced rather than appended, keeping the sign. Example: "-0"
		// then 5 gives "-5". Integer.parseInt throws NumberFormatException once the digits exceed
		// the int range.
		if(!currentNumber.equals("0") && !currentNumber.equals("-0")) currentNumber += Integer.toString(num);
		else
		{
			if(!currentNumber.startsWith("-"))
			{
				currentNumber = Integer.toString(num);
			}
			else
			{
				currentNumber = "-"+Integer.toString(num);
			}
		}
		
		if(state == State.WAITING)
		{
			// stateChangeEvent also sets state, so this first digit creates the first 1x1 matrix.
			stateChangeEvent(State.START_FILLING);
			Matrix mtrx = new Matrix(1, 1);
			mtrx.addObject(Fraction.fractionWithNumerator(Integer.parseInt(currentNumber), 1));
			matrices.add(mtrx);
		}
		else
		{
			Matrix mtrx = matrices.get(_currentMatrix);
			insertParsedFraction(mtrx);
		}
		
		//Send event about cell updated
		cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
	}
	
	public void stateChange(State newState)
	{
		state = newState;
		stateChangeEvent(state);
	}
	
	/**
	 * Set defaults values to the data fields
	 */
	public void setDefault()
	{
		_currentCell = 0;
		_currentMatrix = 0;
		currentNumber = "";
	}
	
	/**
	 * Check is muptiplication possible 
	 * e.g. if columns of first matrix equals to rows in second
	 * 
	 * @return true if multiplication possible
	 */
	public boolean isMultiplyPossible()
	{
		if(matrices.size() > 1)
		{
			Matrix mtrx1 = matrices.get(0), mtrx2 = matrices.get(1);
			
			// A 1x1 operand always counts as a scalar multiplication.
			if(
				(mtrx1.size() == 1) ||
				(mtrx2.size() == 1) ||
				(mtrx1.cols == mtrx2.rows && mtrx1.isComplete() && mtrx2.isComplete())
				)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check is sum of matrices possible
	 * 
	 * @return true if possible
	 */
	public boolean isSumPossible()
	{
		if(matrices.size() > 1)
		{
			Matrix mtrx1 = matrices.get(0), mtrx2 = matrices.get(1);
			if(mtrx1.cols == mtrx2.cols && mtrx1.rows == mtrx2.rows && mtrx1.isComplete() && mtrx2.isComplete())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Moves selected current cell to the appropriate direction :)
	 * @param dir Direction
	 */
	public void move(Direction dir)
	{
		// Navigation is ignored until a number has been entered.
		if(state != State.WAITING)
		{
			switch(dir)
			{
				case LEFT:
					if(_currentCell > 0)
					{
						_currentCell--;
					}
					else if(_currentMatrix == 1)
					{
						_currentMatrix = 0;
						_currentCell = matrices.get(_currentMatrix).size() - 1;
					}
					currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
					
					//Send event about cell updated
					cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
					break;
					
				case RIGHT:
					sizeChange(State.ADD_COLUMN);
					break;
					
				case TOP:
					Matrix mtrx = matrices.get(_currentMatrix);
					if(_currentCell - mtrx.cols >= 0)
					{
						_currentCell = _currentCell - mtrx.cols;
						currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
						
						//Send event about cell updated
						cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
					}
					break;
					
				case BOTTOM:
					sizeChange(State.ADD_ROW);
					break;
			}
		}
	}
	
	/**
	 * Event fired when the Engine state changes
	 */
    private void stateChangeEvent(State state)
    {
        // Assigns state itself, so callers can change state through this method alone.
        this.state = state;

        ArrayList<EngineListener> tempListenerList;
        EngineListener listener;

        synchronized(this)
        {
            if(listenerList.size() == 0) return;
            tempListenerList = (ArrayList<EngineListener>) listenerList.clone();
        }

        Iterator i = tempListenerList.iterator();
        while(i.hasNext())
        {
            listener = (EngineListener)i.next();
            listener.stateChanged(state);
        }
    }
    
    /**
     * Insert parsed value into matrix
     * @param mtrx the matrix which should be updated
     */
    private void insertParsedFraction(Matrix mtrx)
    {
		//Parse the fraction
		String[] toInsert = currentNumber.split("/");
		
		// "3/4" splits into ["3","4"] and gives 3/4. "3/" splits into ["3"] and falls to the else
		// branch.
		if(toInsert.length > 1)
		{
			if(_currentCell < mtrx.size())
			{
				mtrx.matrix.set(_currentCell, Fraction.fractionWithNumerator(Integer.parseInt(toInsert[0]), Integer.parseInt(toInsert[1])));
			}
			else
			{
				mtrx.addObject(Fraction.fractionWithNumerator(Integer.parseInt(toInsert[0]), Integer.parseInt(toInsert[1])));
			}
		}
		else
		{
			// A trailing '/', a lone '-' or nothing left after the sign is toggled off is incomplete
			// input, so the cell keeps its old value until more is typed.
			if(!(currentNumber.isEmpty() || currentNumber.endsWith("/") || currentNumber.endsWith("-")))
			{
				if(_currentCell < mtrx.size())
				{
					mtrx.matrix.set(_currentCell, Fraction.fractionWithNumerator(Integer.parseInt(currentNumber), 1));
				}
				else
				{
					mtrx.addObject(Fraction.fractionWithNumerator(Integer.parseInt(currentNumber), 1));
				}
			}
		}
    }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// state and currentNumber go into one array, then the remaining fields follow. The Parcel
		// constructor reads them in this order.
		ArrayList<Object> data = new ArrayList<Object>();
		data.add(this.state);
		data.add(this.currentNumber);
		dest.writeArray(data.toArray());
		dest.writeInt(this._currentCell);
		dest.writeInt(this._currentMatrix);
		dest.writeString(this.operation);
		dest.writeList(this.matrices);
	}
	
	public static final Parcelable.Creator<Engine> CREATOR = new Parcelable.Creator<Engine>()
	{
	    public Engine createFromParcel(Parcel in)
	    {
	        return new Engine(in);
	    }

	    public Engine[] newArray(int size)
	    {
	        return new Engine[size];
	    }
	};
}
