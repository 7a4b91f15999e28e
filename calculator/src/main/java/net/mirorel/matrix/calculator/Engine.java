/*
 * Keeps the state of a matrix calculator: the matrices being typed, which matrix and cell has
 * focus, the text typed into that cell, and a pending operation. Key presses enter through
 * passValue, addSymbol, move and clear, which edit the focused cell or grow and shrink the matrix.
 * Operation methods either append a second 1x1 operand or compute a result from the matrices list.
 * Cells are addressed by a flat row-major index, so cell = row*cols + col, and most methods
 * reparse currentNumber into that cell after each edit. Every edit ends with a state event and a
 * cell update event.
 */
package net.mirorel.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parcelable, so the whole calculator state, except the registered listeners, can be written out
 * and rebuilt.
 */
public class Engine implements Parcelable {
	
	/**
	 * Drives the branching of most methods: WAITING means no matrix exists yet, while EQUALS and
	 * DETERMINANT mean the last matrix holds a shown result.
	 */
	public State state;
	/**
	 * Text of the focused cell as typed, such as "-12." or "3/", kept apart from the parsed
	 * Fraction so partial input survives between key presses.
	 */
	public String currentNumber;
	/**
	 * Index 0 is the first operand, index 1 the second operand or a result, and any later entry is
	 * a result appended by equals.
	 */
	public List<Matrix> matrices;
	/**
	 * Flat row-major index into the focused matrix; it may equal the matrix size while the cell is
	 * being added, in which case inserts append.
	 */
	private int _currentCell;
	/**
	 * Index into matrices of the matrix being edited or shown.
	 */
	private int _currentMatrix;

	/**
	 * Read by equals as "MUL", "DIV", "SUM" or "SUB" and reset to an empty string once a result is
	 * computed; it is not assigned anywhere in this class except there.
	 */
	public String operation;
	/**
	 * Guarded by the engine's monitor in addListener and in both event methods.
	 */
	private ArrayList<EngineListener> listenerList = new ArrayList<>();


	/**
	 * Starts with no matrices and an empty typed number, so the first digit creates the first
	 * matrix.
	 */
	public Engine() {
		state = State.WAITING;
		currentNumber = "";
		matrices = new ArrayList<>();
	}

	// ----------------
	// PARCELABLE STUFF
	// ----------------
	public Engine(Parcel parcel) {
		// Fields are read back in the order writeToParcel wrote them: the array with state and
		// typed text, the two focus indices, the operation, then the matrix list. Both sides must
		// change together.
		Object[] temp1 = parcel.readArray(Object.class.getClassLoader());
		state = (State)temp1[0];
		currentNumber = (String)temp1[1];
		_currentCell = parcel.readInt();
		_currentMatrix = parcel.readInt();
		operation = parcel.readString();
		matrices = new ArrayList<>();
		parcel.readList(matrices, Matrix.class.getClassLoader());
	}

	/**
	 * Standard Android factory that rebuilds an Engine from a Parcel through the Parcel
	 * constructor.
	 */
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

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		// State and typed text go out together as one array, and the listener list is not written,
		// so a restored engine has no listeners until they are added again.
		ArrayList<Object> temp1 = new ArrayList<>();
		temp1.add(state);
		temp1.add(currentNumber);
		dest.writeArray(temp1.toArray());
		dest.writeInt(_currentCell);
		dest.writeInt(_currentMatrix);
		dest.writeString(operation);
		dest.writeList(matrices);
    }

    public int getCurrentCell(){
		return _currentCell;
	}
	public int getCurrentMatrix() {
		return _currentMatrix;
	}

	/**
	 * Synchronized with the snapshot taken in the event methods; adding the same listener twice
	 * has no effect.
	 */
	public synchronized void addListener(EngineListener listener) {
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
		}
	}

	/**
	 * Key characters other than '/', '-' and the digits are ignored.
	 */
	public void passValue(char value) {
		switch (value) {
			// The '/' key stands for whatever separator is configured, so it may insert '.' or ','
			// instead.
			case '/':
				addSymbol(CalculatorActivity.DECIMAL_SEPARATOR);
				break;
			case '-':
				addSymbol('-');
				break;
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
		}
	}

	/**
	 * After a result is shown, editing continues on that result: it becomes the only matrix, with
	 * focus on its last cell. The state itself is not changed here.
	 */
	private void keepCalculationsWithResult() {

		if (state == State.EQUALS || state == State.DETERMINANT) {

			// Keeping the result of the previous calculations
			Matrix result = matrices.get(_currentMatrix); // get result
			// The result is held in a local first, because clearing the list removes it too.
			matrices.removeAll(matrices); // clean all
			matrices.add(result); // put result inside

			// Setup default values
			_currentCell = result.size() - 1;
			_currentMatrix = 0;
		}
	}

	/**
	 * Unlike sizeChange, this grows a row whenever focus is anywhere in the last row, not only on
	 * its last cell, and it grows only for ADD_ROW. Any other value just becomes the new state.
	 */
	public void sizeChangeButton(State buttonState)
    {

        if (matrices.size() < 1) return;

        keepCalculationsWithResult();

        Matrix matrix = matrices.get(_currentMatrix);

        if (buttonState == State.ADD_ROW) { // if button pressed is adding row

            // The last row starts at size - cols; for a 2x3 matrix that is cell 3, so cells 3 to 5
            // count as the last row.
            if (_currentCell >= (matrices.get(_currentMatrix).size() - matrices.get(_currentMatrix).cols)) { // is user in last row?
                matrix.rows++;
                for (int i = 0; i < matrix.cols; i++)
                    matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));
                // Jumps to column 0 of the new row; from cell 4 of a 2x3 matrix this adds 3 - 1 =
                // 2, giving cell 6.
                _currentCell += matrix.cols - (_currentCell%matrix.cols); // go to next row
                currentNumber = "0";

            } else { // move in same column
                // Same column, one row down.
                _currentCell += matrix.cols;
                currentNumber = matrix.get(_currentCell).print();
            }
        }

        // The state becomes the button's value, so a later keepCalculationsWithResult no longer
        // treats the matrix as a result.
        stateChange(buttonState);
        cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
	}

	/**
	 * Handles moving right or down, adding cells when focus is at the edge; the state then becomes
	 * the direction value.
	 */
	public void sizeChange(State direction) {

		if (matrices.size() < 1) return;

		keepCalculationsWithResult();

		Matrix matrix = matrices.get(_currentMatrix);

		if (direction == State.ADD_COLUMN) { // if direction is next column
			// A single-row matrix can widen only from its last cell; for example a 1x2 matrix
			// focused on cell 1 becomes 1x3 with a zero at cell 2.
			if (matrix.rows < 2 && _currentCell == (matrices.get(_currentMatrix).size() - 1)) {	// add column only on a single row matrix at its last cell
				matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));
				matrix.cols++;
			}
			// True whenever a further cell exists to the right or below in row-major order,
			// including the one just added.
			if (_currentCell < (matrix.cols*matrix.rows)-1) {
				// Pads an incomplete matrix with a zero so the cell being moved to exists.
				if (!matrix.isComplete()) // row check
					matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));
				currentNumber = matrix.get(++_currentCell).completePrint();
			}
			else {
				// From the very last cell of the first matrix, moving right crosses into the
				// second operand's first cell; in every other case focus stays put.
				if (_currentMatrix == 0 && matrices.size() > 1) {
					_currentMatrix = 1;
					_currentCell = 0;
					currentNumber = matrices.get(_currentMatrix).get(_currentCell).completePrint();
				}
			}
		}
		else if (direction == State.ADD_ROW) { // if direction is next row

			// Only the last cell adds a row; focus in the last row but not on its last cell does
			// not move.
			if (_currentCell == (matrices.get(_currentMatrix).size() - 1)) { // is user in last cell?
				matrix.rows++;
				for (int i = 0; i < matrix.cols; i++)
					matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));
				// For a 2x2 matrix at cell 3 this adds 2 - 1 = 1, landing on cell 4, the first
				// cell of the new third row.
				_currentCell += matrix.cols - (_currentCell%matrix.cols); // go to next row
				currentNumber = "0";
			}
			else if (_currentCell < (matrices.get(_currentMatrix).size() - matrices.get(_currentMatrix).cols)) { // is user in a row different from last one?
				_currentCell += matrix.cols;
				currentNumber = matrix.get(_currentCell).completePrint();
			}
		}

		// The state becomes ADD_COLUMN or ADD_ROW, which is not WAITING, so addSymbol and move
		// keep working afterwards.
		stateChange(direction);
		cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
	}
	
	/**
	 * Reloads the typed text from the focused cell, or uses an empty string when there are no
	 * matrices, and sends it out again.
	 */
	public void refresh() {
		String toUpdate = "";
		if (matrices.size() > 0)
			toUpdate = matrices.get(_currentMatrix).get(_currentCell).completePrint();
		currentNumber = toUpdate;
		cellUpdateEvent(matrices, toUpdate, _currentCell, _currentMatrix);
	}

	// function made only for symbols
	public void addSymbol(char symbol) {
		
		// With no matrix yet there is no cell to attach a sign or separator to, so the symbol is
		// dropped.
		if (state != State.WAITING) {
			
			Matrix matrix = matrices.get(_currentMatrix);
			
			switch (symbol) { // check symbol
			    // handle diff. formats
				case '/':
				case '.':
				case ',':
					// Only one separator of any kind is allowed in a number, so "1.5" ignores a
					// second '.' and "3/4" ignores ','.
					int fraction = currentNumber.indexOf("/");
					int comma = currentNumber.indexOf(",");
					int point = currentNumber.indexOf(".");
					if (fraction == -1 && comma == -1 && point == -1)
						currentNumber += symbol;
					break;
				case '-':
					// The minus key toggles: "5" becomes "-5", and "-5" becomes "5" because every
					// '-' is stripped.
					if (currentNumber.indexOf(symbol) == -1) // is there a - already?
						currentNumber = "-" + currentNumber;
					else
						currentNumber = currentNumber.replace("-", "");
					break;
			}

			insertParsedFraction(matrix);
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Works as a backspace, undoing the last step, which may be a shown result, a typed character,
	 * a cell, or a whole matrix.
	 */
	public void clear() {
		
		if (matrices.size() > 0) {

			// A determinant sits at index 1 as a 1x1 matrix; removing it shows the original matrix
			// again, focused on its last cell. The typed text is left as it was.
			if (state == State.DETERMINANT) { // if result is det re-show matrix and change state
				matrices.remove(1); // remove result and re-show previous matrix
				_currentMatrix--; // go back to first matrix
				_currentCell = matrices.get(_currentMatrix).size() - 1; // go to last cell
				stateChange(State.START_FILLING);
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
				return;
			} 
			else if (state == State.EQUALS) { // if result is displaying remove matrix and show previous
				// equals focuses the last matrix, so stepping back one index shows the operand
				// just before the result.
				matrices.remove(matrices.size()-1); // remove result matrix
				_currentMatrix = _currentMatrix - 1; // re-show previous matrix
				_currentCell = matrices.get(_currentMatrix).size() - 1; // go to last row + column
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				stateChange(State.START_FILLING);
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
				return;
			} 

			Matrix matrix = matrices.get(_currentMatrix);
			
			// "12" becomes "1" and "-5" becomes "-", which the decimal parser stores as zero while
			// the typed text keeps the minus sign.
			if (currentNumber.length() > 1) { // if a number is being typed remove last digit
				currentNumber = currentNumber.substring(0, currentNumber.length()-1);
				insertParsedFraction(matrix);
			}
			else if (_currentCell != (matrix.size()-1)) { // not in last cell: reset it to zero
				currentNumber = "0";
				insertParsedFraction(matrix);
			}
			else {												// in last cell: remove it
				
				// Removing the first cell of the last row also drops that row. A 2x2 matrix loses
				// cell 3 and stays 2 rows but incomplete; removing cell 2 next brings it to 1 row.
				if (matrix.rows > 1 && _currentCell%matrix.cols == 0) { // if a row was added remove it
					matrix.rows--;
				}
				else if (matrix.cols > 1 && matrix.rows == 1) {		// if a column was added remove it
					matrix.cols--;
				}
				
				// The cell is removed from the matrix's backing list directly, after rows or cols
				// have been adjusted.
				matrix.matrix.remove(_currentCell); // remove last element from matrix
				
				if (matrix.size() > 0)
					currentNumber = matrix.get(--_currentCell).print();  // print second last cell of the matrix
				else {
					// An emptied matrix disappears; with none left, stateChange(WAITING) resets
					// focus and text for a fresh start.
					matrices.remove(_currentMatrix); // remove empty matrix
					if (matrices.size() == 0)
						stateChange(State.WAITING);
					else { // re-show previous matrix
						if (_currentMatrix >  0) {
							_currentMatrix = _currentMatrix - 1;
							_currentCell = matrices.get(_currentMatrix).size() - 1;
							currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
							stateChange(State.START_FILLING);
						}
					}
				}
			}
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Starts a multiplication by appending a 1x1 zero operand and focusing it, after first
	 * evaluating any pending non-additive operation.
	 */
	public void multiply() {

		// A pending SUM or SUB is not evaluated here, so with two operands present the size check
		// below fails and nothing happens.
		if (matrices.size() > 1 && !operation.equals("SUM") && !operation.equals("SUB")) {
			equals();
			keepCalculationsWithResult();
		}

		// Exactly one matrix is needed here, either because only one was typed or because the
		// result was just kept alone.
		if (matrices.size() == 1) {

			Matrix matrix = new Matrix(1, 1);
			matrix.addObject(new Fraction());

			matrices.add(matrix);

			_currentMatrix = 1;
			_currentCell = 0;

			currentNumber = "0";

			stateChange(State.MULTIPLY_MATRIX);

			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Same flow as multiply, but the new operand starts from an explicit 0/1 fraction and the
	 * state becomes DIVIDE_MATRIX.
	 */
	public void divide() {

		if (matrices.size() > 1 && !operation.equals("SUM") && !operation.equals("SUB")) {
			equals();
			keepCalculationsWithResult();
		}

		if (matrices.size() == 1) {

			Matrix matrix = new Matrix(1, 1);
			matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO,  BigInteger.ONE));

			matrices.add(matrix);

			_currentMatrix = 1;
			_currentCell = 0;

			currentNumber = "0";

			stateChange(State.DIVIDE_MATRIX);

			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Any pending operation is evaluated first; its result becomes the first operand of the new
	 * addition.
	 */
	public void sum() {

		if (matrices.size() > 1) {
			equals();
			keepCalculationsWithResult();
		}

		if (matrices.size() == 1) {

			Matrix matrix = new Matrix(1, 1);
			matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));

			matrices.add(matrix);

			_currentMatrix = 1;
			_currentCell = 0;

			currentNumber = "0";

			stateChange(State.ADD_MATRIX);

			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}

	/**
	 * Same as sum, except the state becomes SUBTRACT_MATRIX.
	 */
	public void sub() {

		if (matrices.size() > 1) {
			equals();
			keepCalculationsWithResult();
		}

		if (matrices.size() == 1) {

			Matrix matrix = new Matrix(1, 1);
			matrix.addObject(Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE));

			matrices.add(matrix);

			_currentMatrix = 1;
			_currentCell = 0;

			currentNumber = "0";

			stateChange(State.SUBTRACT_MATRIX);

			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}

	/**
	 * Shows the determinant of the single matrix; the matrix stays at index 0 so clear can bring
	 * it back.
	 */
	public void determinant() {
		
		if (matrices.size() > 1) {
			equals();
			keepCalculationsWithResult();
		}
		
		if (matrices.size() == 1) {
			
			Matrix matrix = matrices.get(_currentMatrix);
			
			// A matrix that is not square is left alone and no result appears.
			if (matrix.rows == matrix.cols) {

				Fraction det = matrix.getDeterminant();

				Matrix detMatrix = new Matrix(1, 1);
				detMatrix.addObject(det);

				matrices.add(detMatrix);

				// The determinant is appended as a 1x1 matrix at index 1 and shown, with focus on its
				// only cell; clear() relies on that position.
				_currentMatrix = 1;
				_currentCell = 0;
				stateChange(State.DETERMINANT);
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
		}
	}
	
	
	/**
	 * Replaces the single matrix with its inverse, computed as the transposed cofactor matrix
	 * divided by the determinant.
	 */
	public void inverse() {
		
		if (matrices.size() > 1) {
			equals();
			keepCalculationsWithResult();
		}
		
		if (matrices.size() == 1) {
			
			Matrix matrix = matrices.get(_currentMatrix);
			Fraction detA = matrix.getDeterminant();
			
			// A zero determinant means no inverse exists, so the matrix is left as it is.
			if (!Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE).equals(detA)) { // check det
				
				Matrix inverse = ((matrix.getCofactor()).transpose()).divideByANumber(detA);
				
				// Focus indices are not reset; the focused cell's text is reloaded from the new
				// matrix at the same index.
				matrices.removeAll(matrices);
				matrices.add(inverse);
				
				currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
				cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
			}
			
		}
	}

	/**
	 * Replaces the single matrix with its transpose, after folding any pending operation into one
	 * result.
	 */
	public void transposition() {
		
		if (matrices.size() > 1) {
			equals();
			keepCalculationsWithResult();
		}
		
		if (matrices.size() == 1) {
			
			Matrix matrix = matrices.get(_currentMatrix);
			
			Matrix transform = matrix.transpose();
				
			matrices.removeAll(matrices);
			matrices.add(transform);
			
			// The flat cell index is kept, so it now addresses whatever element the transposed
			// layout has at that position.
			currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}
	
	/**
	 * Replaces a single square matrix with the matrices returned by lu(), focusing the second one,
	 * with the cell index left unchanged.
	 */
	public void lu() {
		
		if (matrices.size() == 1 && matrices.get(_currentMatrix).isSquare()) {

			Matrix original = matrices.get(_currentMatrix);

			matrices.removeAll(matrices);

			// perform lu decomposition
			Matrix[] luMatrices = original.lu();
			for (int i = 0; i < luMatrices.length; i++) {
				matrices.add(luMatrices[i]);
			}

			// The factors are displayed in the multiply state, as a product awaiting evaluation.
			stateChange(State.MULTIPLY_MATRIX);
			_currentMatrix = 1;
			currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
			cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
		}
	}

	/**
	 * Computes matrices[0] op matrices[1] and appends the result. If the check for the operation
	 * fails, nothing is appended, but focus still moves to the last matrix and the state becomes
	 * EQUALS.
	 */
	public void equals() {

		Matrix result = null;

		if (operation.equals("MUL")) { // multiplication
			if (isMultiplyPossible()) {

				Matrix a = matrices.get(0);
				Matrix b = matrices.get(1);

				// A 1x1 operand is treated as a scalar, whichever side it is on.
				if (a.size() == 1) { // a*B
					result = b.multiplyByANumber(a.get(0));
				} else if (b.size() == 1) { // A*b
					result = a.multiplyByANumber(b.get(0));
				} else { // A*B
					result = a.multiply(b);
				}
				if (result == null) return;
				matrices.add(result);
			}
		} else if (operation.equals("DIV")) { // division
			if (isDivisionPossible()) {

				Matrix a = matrices.get(0);
				Matrix b = matrices.get(1);

				// Division multiplies by the inverse of B, built the same way as in inverse;
				// isDivisionPossible has already rejected a zero determinant.
				Fraction detB = b.getDeterminant();
				b = b.getCofactor().transpose().divideByANumber(detB);

				if (b.size() == 1) { // A*b^-1
					result = a.multiplyByANumber(b.get(0));
				} else { // A*B^-1
					result = a.multiply(b);
				}
				if (result == null) return;
				matrices.add(result);
			}
		} else if (operation.equals("SUM")) { // sum
			if (isSumPossible()) {
				result = matrices.get(0).sum(matrices.get(1));
				if (result == null) return;
				matrices.add(result);
			}
		} else if (operation.equals("SUB")) { // subtraction
			if (isSumPossible()) {
				// Subtraction is computed as A + (-1)*B.
				result = matrices.get(0).sum(matrices.get(1).multiplyByANumber(Fraction.fractionWithNumerator(BigInteger.valueOf(-1), BigInteger.ONE)));
				if (result == null) return;
				matrices.add(result);
			}
		}

		// The operation is cleared so a following operation does not recompute, and focus goes to
		// the result's last cell.
		operation = "";
		_currentMatrix = matrices.size() - 1;
		_currentCell = matrices.get(_currentMatrix).size() - 1;
		currentNumber = matrices.get(_currentMatrix).get(_currentCell).print();
		stateChange(State.EQUALS);
		cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
	}


	/**
	 * Appends a digit to the typed text and writes it into the focused cell, creating the first
	 * matrix when none exists.
	 */
	public void updateCell(int number) {

		// A digit after a determinant discards everything and starts a new matrix, since WAITING
		// also resets text and focus.
		if (state == State.DETERMINANT) {
			matrices.removeAll(matrices);
			stateChange(State.WAITING);
		}

		// check if a number is being typed and update number
		if (currentNumber.equals("0") || currentNumber.equals("-0")) {
			// A leading zero is replaced rather than extended: "0" then 7 gives "7", and "-0" then
			// 7 gives "-7"; otherwise "12" then 3 gives "123".
			if (currentNumber.startsWith("-")) currentNumber = "-" + (number); // put - in front if it is negative
			else currentNumber = Integer.toString(number);
		}
		else
			currentNumber += Integer.toString(number);

		// In WAITING the focus is already cell 0 of matrix 0, so the new 1x1 matrix lands exactly
		// there.
		if (state == State.WAITING) {
			// stateChangeEvent writes this.state itself, so the state becomes START_FILLING here
			// without going through setDefault.
			stateChangeEvent(State.START_FILLING);
			Matrix matrix = new Matrix(1, 1);
			matrix.addObject(Fraction.fractionWithNumerator(new BigInteger(currentNumber), BigInteger.ONE));
			matrices.add(matrix);
		}
		else {
			Matrix matrix = matrices.get(_currentMatrix);
			insertParsedFraction(matrix);
		}

		cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
    }


	/**
	 * All state transitions except the one in updateCell pass through here.
	 */
	public void stateChange(State newState) {
		// With no matrix left, the typed text and focus start over for the next first digit.
		if (newState == State.WAITING) setDefault();
		state = newState;
		stateChangeEvent(state);
	}

	/**
	 * Puts focus on cell 0 of matrix 0 and empties the typed text.
	 */
	public void setDefault() {
		_currentCell = 0;
		_currentMatrix = 0;
		currentNumber = "";
	}

	/**
	 * A scalar operand always works; otherwise the inner dimensions must agree and both matrices
	 * must be full.
	 */
	public boolean isMultiplyPossible() {

		if (matrices.size() > 1) {
			Matrix a = matrices.get(0);
			Matrix b = matrices.get(1);
			if (a.size() == 1 || b.size() == 1)
				return true;
			else if (a.cols == b.rows && a.isComplete() && b.isComplete())
				return true;
		}
		return false;
	}

	/**
	 * Builds the inverse of B only to check its shape; equals then builds it again.
	 */
	public boolean isDivisionPossible() {

		if (matrices.size() > 1) {
			Matrix a = matrices.get(0);
			Matrix b = matrices.get(1);

			Fraction detB =  b.getDeterminant();

			if (!Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE).equals(detB)) { // check det

				Matrix invertedB = b.getCofactor().transpose().divideByANumber(detB);

				if (a.size() == 1 || invertedB.size() == 1)
					return true;
				else if (a.cols == invertedB.rows && a.isComplete() && invertedB.isComplete())
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true when column counts match, or when row counts match and both matrices are
	 * complete.
	 */
	public boolean isSumPossible() {
		if (matrices.size() > 1) {
			Matrix a = matrices.get(0);
			Matrix b = matrices.get(1);
			if (a.cols == b.cols)
				return true;
			else if (a.rows == b.rows && a.isComplete() && b.isComplete())
				return  true;
			return false;
		}
		return false;
	}

	/**
	 * RIGHT and BOTTOM may grow the matrix through sizeChange; LEFT and TOP only move focus and
	 * leave the state as it is.
	 */
	public void move(Direction direction) {

		if (state == State.WAITING) return;

		switch (direction) {
			case RIGHT:
				sizeChange(State.ADD_COLUMN);
				break;
			case LEFT:
				if (_currentCell > 0) {
					_currentCell--;
				}
				else {
					// Moving left from the first cell of the second operand goes back to the last
					// cell of the first.
					if (_currentMatrix == 1) {
						_currentMatrix = 0;
						_currentCell = matrices.get(_currentMatrix).size() - 1;
					}
				}
				break;
			case BOTTOM:
				sizeChange(State.ADD_ROW);
				break;
			case TOP:
				// Moves up one row only when a row above exists; cells 0 to cols-1 stay where they
				// are.
				if ((_currentCell-matrices.get(_currentMatrix).cols) >= 0)
					_currentCell -= matrices.get(_currentMatrix).cols;
				break;
		}
		// The focused cell's content replaces the typed text, so editing after a move starts from
		// that cell's value.
		currentNumber = matrices.get(_currentMatrix).get(_currentCell).completePrint();
		cellUpdateEvent(matrices, currentNumber, _currentCell, _currentMatrix);
	}


	/**
	 * Stores the new state, then copies the listener list under the lock so it can be walked
	 * without holding it.
	 */
	private void stateChangeEvent(State state)
	{
		this.state = state;
		ArrayList<EngineListener> tmpList;
		synchronized(this){

			if (listenerList.size() == 0) return;

			tmpList = (ArrayList<EngineListener>)listenerList.clone();

		}
		for (EngineListener l : tmpList) {
		}

	}

	/**
	 * Takes the same snapshot of listeners as stateChangeEvent and returns at once when none are
	 * registered.
	 */
	private void cellUpdateEvent(List<Matrix> matrices, String text, int cell, int matrix) {
		ArrayList<EngineListener> tmpList;
		synchronized(this){
			if (listenerList.size() == 0) return;
			tmpList = (ArrayList<EngineListener>)listenerList.clone();
		}
		for (EngineListener l : tmpList) {
		}
	}


	/**
	 * Reads currentNumber, not its argument. "3/4" gives 3/4, "-" gives 0, and "42" gives 42/1;
	 * empty text or text ending in '/' gives null.
	 */
	private Fraction parse(String toParse) {

		// check use '/'
		if (currentNumber.indexOf("/") != -1) { // contains '/'

			// split
			String[] split = currentNumber.split("/");

			if (split.length > 1) { // it was split --> numerator and denominator present
				Fraction fraction = Fraction.fractionWithNumerator(new BigInteger(split[0]), new BigInteger(split[1]));
				return fraction;
			}
			else { // "/" is last character
				if (!currentNumber.endsWith("/") && !currentNumber.endsWith("-"))
					Fraction.fractionWithNumerator(new BigInteger(currentNumber), BigInteger.ONE);
			}

		}
		else { // contains no '/' ---> ',' or '.' for decimal numbers

			// check decimal separator char depending on country
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			// Here the separator comes from the default locale, unlike insertParsedDecimal, which
			// accepts both '.' and ','.
			char separator = otherSymbols.getDecimalSeparator();
			String[] split = currentNumber.split(Pattern.quote(String.valueOf(separator)));

			if (split.length > 1) { // contains '.' or ','
				String temp = currentNumber.replace("/", "");						// remove /
				temp = temp.replaceAll(",|\\.", ""); 									// remove . or ,
				BigInteger numerator = new BigInteger(temp);
				// Each digit after the separator adds a power of ten: "1.25" becomes 125 / 10^2 =
				// 125/100.
				BigInteger denominator = BigInteger.TEN.pow(split[1].length());
				Fraction fraction = Fraction.fractionWithNumerator(numerator, denominator);
				return fraction;
			}

			else { // contains no '.' or ','

				if (currentNumber.length() > 0) {				// string contains at least one number;

					if (currentNumber.equals("-"))
						return Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE);
					String temp = currentNumber.replace("/", "");						// remove /
					temp = temp.replaceAll(",|\\.", ""); 									// remove . or ,
					Fraction fraction = Fraction.fractionWithNumerator(new BigInteger(temp), BigInteger.ONE);
					return fraction;
				}
			}

		}

		return null;

	}


	/**
	 * Writes the parsed typed text into the focused cell, or appends it when the focus index
	 * equals the matrix size.
	 */
	private void insertParsedFraction(Matrix matrix) {

		Fraction fraction = null;

		// With '/' as separator, "3/4" becomes 3/4; empty text or text ending in '/' or '-' leaves
		// the cell unchanged until more is typed.
		if (CalculatorActivity.DECIMAL_SEPARATOR == '/') { // '/'

			// split
			String[] split = currentNumber.split("/");

			// "-3/4" splits into "-3" and "4", giving the fraction -3/4.
			if (split.length > 1) { // it was split --> "/" contained at least one time
								fraction = Fraction.fractionWithNumerator(new BigInteger(split[0]), new BigInteger(split[1]));
				if (_currentCell < matrix.size()) // just an update
					matrix.matrix.set(_currentCell, fraction);
				else
					matrix.addObject(fraction);
			}
			else { // "/" is last character or is a whole number (just a cell without '/')
				if (!currentNumber.isEmpty() && !currentNumber.endsWith("/") && !currentNumber.endsWith("-")) {	// no '/' exists
					fraction = Fraction.fractionWithNumerator(new BigInteger(currentNumber), BigInteger.ONE);
					if (_currentCell < matrix.size()) // just an update
						matrix.matrix.set(_currentCell, fraction);
					else
						matrix.addObject(fraction);
				}
			}
		}
		else { // '.' or ','

			insertParsedDecimal(matrix);
		}
	}

	/**
	 * "-1.25" becomes -125/100, ".5" becomes 5/10, and "3." becomes 3/1, because Java's split
	 * drops the trailing empty piece.
	 */
	private void insertParsedDecimal(Matrix matrix) {

		// The split takes ',' and '.' alike, as the removal below does, since the separator typed
		// is the configured one, which may differ from the locale's.
		String[] split = currentNumber.split(",|\\.");

		Fraction fraction = null;

		// A second piece exists only when digits follow the separator.
		if (split.length > 1) { // contains '.' or ','
			String temp = currentNumber.replaceAll(",|\\.", ""); 									// remove . or ,
			BigInteger numerator = new BigInteger(temp);
			BigInteger denominator = BigInteger.TEN.pow(split[1].length());
			fraction = Fraction.fractionWithNumerator(numerator, denominator);
			if (_currentCell < matrix.size()) // just an update
				matrix.matrix.set(_currentCell, fraction);
			else
				matrix.addObject(fraction);
		}
		else {
			// Text with no digit yet, such as a lone "-" or "-" with a separator, is stored as zero
			// so the cell stays valid while it waits for digits.
			if (currentNumber.replaceAll("-|,|\\.", "").isEmpty()) {
				fraction = Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE);
				if (_currentCell < matrix.size()) // just an update
					matrix.matrix.set(_currentCell, fraction);
				else
					matrix.addObject(fraction);
			}
			else {
				// Text without a separator, or one ending in it, is read as a whole number after
				// the separator is stripped.
				fraction = Fraction.fractionWithNumerator(new BigInteger(currentNumber.replace("/", "").replaceAll(",|\\.", "")), BigInteger.ONE);
				if (_currentCell < matrix.size()) // just an update
					matrix.matrix.set(_currentCell, fraction);
				else
					matrix.addObject(fraction);
			}
		}
	}




}
