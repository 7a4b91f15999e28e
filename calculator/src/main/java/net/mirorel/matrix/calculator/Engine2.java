/*
 * Holds the state of a matrix calculator and turns key presses into edits of it. Typed characters
 * go into the cell at activeCellIdx of the matrix at activeMatrixIdx, while operators and "=" are
 * appended to expression as tokens that refer to matrices by their position, written as decimal
 * strings. equals converts those tokens to reverse Polish order, evaluates them over matrices and
 * appends "=" plus the result as a new matrix, so a finished calculation reads like "0 + 1 = 2".
 * Once a result exists, editing it collapses the state to that result alone, while editing an
 * operand drops the result so it can be recomputed. After an edit, registered listeners are told
 * through cellUpdated, and the whole state apart from the listeners can be saved to and restored
 * from a Parcel.
 */
package net.mirorel.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Engine2 implements Parcelable
{

    /**
     * Accepted by input as a separator inside a cell value, alongside '.' and ','.
     */
    public static final Character FRACTION_SLASH = '\u2044';
    /**
     * clear treats an interval at or above this as a fast clear, which cuts a value to its first
     * character or deletes a zero cell at once.
     */
    private final int FAST_CLEAR_THRESHOLD = 5;
    /**
     * Division and multiplication signs as stored in expression tokens; the switch in equals and
     * the priorities in parseToRPN match on these exact strings.
     */
    private final String DIV = "\u00f7";
    private final String MUL = "\u00d7";
    /**
     * Used to tell operator tokens apart from matrix indices and "=".
     */
    private final String[] OPERATORS = {"+", "-", DIV, MUL};

    /**
     * Guarded by this, since addListener, removeListener and updateDisplayEvent all lock the
     * engine; it is not parcelled.
     */
    private ArrayList<EngineListener> listeners = new ArrayList<>();

    /**
     * Text being typed for the active cell; it is parsed with Fraction.fractionFromString after
     * each change and stored into the matrix.
     */
    public String currentValue = "";
    /**
     * Position in matrices of the operand being edited; it equals matrices.size() right after an
     * operator, which means the next input creates a new matrix.
     */
    public int activeMatrixIdx = 0;
    /**
     * Flat row-major index of the active cell, so the row is activeCellIdx / cols and the column
     * is activeCellIdx % cols; it is -1 while the active slot has no matrix.
     */
    public int activeCellIdx = 0;
    /**
     * Tokens in typing order: decimal matrix indices, operator signs, and at most one "=" followed
     * by the result index.
     */
    public List<String> expression = new LinkedList<>();
    /**
     * Operands in order of creation, followed by the result once equals has run; the index tokens
     * in expression are positions in this list.
     */
    public List<Matrix> matrices = new ArrayList<>();

    public Engine2()
    {
    }

    /**
     * Returns null when index is past the end, which input relies on to see that a new operand
     * must be created.
     */
    public Matrix getMatrix(int index)
    {
        return matrices.size() > index ? matrices.get(index) : null;
    }

    /**
     * Applies one typed character to currentValue, writes the parsed value into the active cell
     * (creating a 1×1 matrix first if needed), then reconciles any finished calculation.
     */
    public void input(char sign)
    {
        // '-' toggles the sign: any minus present is removed, otherwise one is prefixed, so "12"
        // becomes "-12" and back.
        if (sign == '-')
        {
            if (currentValue.indexOf("-") > -1)
            {
                currentValue = currentValue.replace("-", "");
            } else
            {
                currentValue = sign + currentValue;
            }
        } else if (Stream.of(FRACTION_SLASH, '.', ',').allMatch(character -> character != sign)
                && (currentValue.equals("0") || currentValue.equals("-0")))
        {
            // A digit typed over a bare zero replaces it, so "0" then '7' gives "7" and "-0" gives
            // "-7", with no leading zero.
            currentValue = currentValue.replace('0', sign);
        } else if (!Stream.of(FRACTION_SLASH, '.', ',').anyMatch(character -> character == sign)
                || currentValue.indexOf(sign) == -1)
        {
            // Digits always append; a separator appends only if that same separator is absent, so
            // a second '.' is ignored, while a ',' after "1.5" is still added.
            currentValue += sign;
        }

        // The active slot has no matrix yet, as after an operator or on an empty engine, so a 1×1
        // operand holding the value is started and its index registered.
        if (matrices.size() <= activeMatrixIdx)
        {
            Matrix m = new Matrix(1, 1);
            m.addObject(Fraction.fractionFromString(currentValue));
            activeCellIdx = m.size() - 1;
            addMatrixToExpression(m);
        } else
        {
            // Otherwise the active cell is overwritten in place.
            Matrix a = getMatrix(activeMatrixIdx);
            a.matrix.set(activeCellIdx, Fraction.fractionFromString(currentValue));
        }

        // A calculation is already finished, so this edit invalidates it.
        if (expression.indexOf("=") >= 0)
        {
            // Editing the result itself keeps it as the only matrix and starts a new expression
            // from it.
            if (activeMatrixIdx == matrices.size() - 1)
            {
                keepCalculations();
            } else
            {
                // Editing an operand cuts expression just before "=", which directly precedes the
                // result index, and drops the result so equals can recompute; "0 + 1 = 2" becomes
                // "0 + 1".
                String lastIdx = "" + (matrices.size() - 1);
                int lastIdxPos = expression.indexOf(lastIdx);
                expression = expression.subList(0, lastIdxPos - 1);
                matrices.remove(matrices.size() - 1);
            }
        }
        updateDisplayEvent();
    }

    /**
     * Moves the cursor right (COLUMN) or down (ROW), growing the active matrix when the cursor is
     * at its edge; forced permits growth that the normal rules refuse.
     */
    public void sizeChange(Resize resize, boolean forced)
    {
        Matrix a = getMatrix(activeMatrixIdx);
        if (a == null)
        {
            return;
        }
        // Set only when a cell or row is added or the cursor steps inside the matrix, so that a
        // finished calculation is reconciled afterwards.
        boolean recalc = false;
        if (resize == Resize.COLUMN)
        {
            // A column is added only from the last cell of a complete matrix, and without forced
            // only when that matrix has a single row and is the last one.
            if (((a.rows < 2 && activeMatrixIdx == matrices.size() - 1) || forced)
                    && activeCellIdx == a.size() - 1
                    && a.isComplete())
            {
                a.cols++;
                // After cols++, cols*rows - activeCellIdx - 1 equals rows, one zero per row, each
                // inserted at the end of its row; for a complete 2×2 [a b c d], cols becomes 3 and
                // zeros go at 2 then 5, giving [a b 0 c d 0].
                IntStream.range(0, (a.cols * a.rows - activeCellIdx - 1))
                        .forEach(i -> a.matrix.add((i + 1) * a.cols - 1, new Fraction()));
                // Parks the cursor on the old last column of the first row, so the step below
                // advances it onto the new cell at cols-1.
                activeCellIdx = a.cols - 2;
            }
            // At the last cell the cursor leaves for cell 0 of the next matrix if there is one;
            // otherwise nothing moves.
            if (activeCellIdx >= (a.cols * a.rows) - 1)
            {
                if (activeMatrixIdx == 0 && matrices.size() > 1)
                {
                    activeMatrixIdx = 1;
                    activeCellIdx = 0;
                    currentValue = a.get(0).completePrint();
                } else if (activeMatrixIdx < matrices.size() - 1)
                {
                    activeMatrixIdx++;
                    activeCellIdx = 0;
                    currentValue = a.get(0).completePrint();
                }
            } else
            {
                // Moving right inside the matrix; a matrix still being filled gains a zero cell
                // first so the next cell exists.
                recalc = true;
                if (!a.isComplete())
                {
                    a.addObject(new Fraction());
                }
                currentValue = a.get(++activeCellIdx).completePrint();
            }
        } else if (resize == Resize.ROW)
        {
            // Without forced, the cursor moves down unless it is at the last cell; with forced, it
            // moves down unless it is in the last row; the remaining cases add a row.
            if ((forced || activeCellIdx != a.size() - 1)
                    && (!forced || activeCellIdx < matrices.get(activeMatrixIdx).size() - matrices.get(activeMatrixIdx).cols))
            {
                // Moves only if a row exists below, otherwise the cursor stays.
                if (activeCellIdx < a.size() - a.cols)
                {
                    currentValue = a.get(activeCellIdx += a.cols).completePrint();
                }
            } else
            {
                recalc = true;
                // Zeros needed to finish the current partial row plus a whole new row; with cols
                // 3, rows 1 and 3 cells, this is 3 + 0 = 3 zeros and rows becomes 2.
                int lackingQty = (a.cols + (a.rows * a.cols - a.size()));
                a.rows++;
                IntStream.range(0, lackingQty).forEach(i -> a.addObject(new Fraction()));
                // Jumps to the first cell of the next row: cell 2 with 3 columns gives 2 + 3 - 2 =
                // 3.
                activeCellIdx += a.cols - (activeCellIdx % a.cols);
                currentValue = "0";
            }
        }

        // Same reconciling of a finished calculation as in input.
        if (recalc)
        {
            if (expression.indexOf("=") >= 0)
            {
                if (activeMatrixIdx == matrices.size() - 1)
                {
                    keepCalculations();
                } else
                {
                    String lastIdx = "" + (matrices.size() - 1);
                    int lastIdxPos = expression.indexOf(lastIdx);
                    expression = expression.subList(0, lastIdxPos - 1);
                    matrices.remove(matrices.size() - 1);
                }
            }
        }
        updateDisplayEvent();
    }

    /**
     * For a square active matrix, evaluates the expression, even a lone operand, then replaces the
     * last matrix with a 1×1 matrix holding the determinant; a non-square matrix or an evaluation
     * that adds no "=" leaves everything unchanged.
     */
    public void determinant()
    {
        if (matrices.size() == 0)
        {
            return;
        }

        // Read before equals, which moves activeMatrixIdx to the result, so the determinant is
        // taken of the matrix the cursor was on.
        Matrix a = matrices.get(activeMatrixIdx);
        if (a.rows == a.cols)
        {
            equals(true);
            if (expression.indexOf("=") >= 0)
            {
                Fraction det = a.getDeterminant();
                Matrix r = new Matrix(1, 1);
                r.addObject(det);
                matrices.remove(matrices.size() - 1);
                matrices.add(r);
                activeCellIdx = 0;
                currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
                updateDisplayEvent();
            }
        }
    }

    /**
     * Replaces the active matrix with its inverse, the transposed cofactor matrix divided by the
     * determinant; a singular matrix is left as is with no notification, and a shown result is not
     * recomputed.
     */
    public void inverse()
    {
        if (matrices.size() == 0) return;
        Matrix a = matrices.get(activeMatrixIdx);
        Fraction det = a.getDeterminant();
        Fraction zeroFraction = Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE);
        if (!zeroFraction.equals(det))
        {
            Matrix r = a.getCofactor().transpose().divideByANumber(det);
            matrices.remove(activeMatrixIdx);
            matrices.add(activeMatrixIdx, r);
            // activeCellIdx is kept, so the cursor stays at the same flat position of the inverse.
            currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
            updateDisplayEvent();
        }
    }

    /**
     * Swaps the active matrix for its transpose without touching expression or a shown result; the
     * cursor keeps its flat index, which maps to another row and column when the matrix is not
     * square.
     */
    public void transposition()
    {
        if (matrices.size() == 0) return;
        Matrix m = matrices.get(activeMatrixIdx);
        matrices.remove(activeMatrixIdx);
        matrices.add(activeMatrixIdx, m.transpose());
        currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
        updateDisplayEvent();
    }

    /**
     * Evaluates the expression, keeps its result as the only matrix, and when that matrix is
     * square rebuilds the state as the factors from a.lu() followed by the matrix itself.
     */
    public void lu()
    {
        if (matrices.size() == 0) return;
        equals(true);
        if (expression.indexOf("=") >= 0)
        {
            keepCalculations();
            if (matrices.size() == 1 && matrices.get(activeMatrixIdx).isSquare())
            {
                Matrix a = matrices.get(activeMatrixIdx);
                // Empties matrices, which after keepCalculations is the one-element view.
                matrices.removeAll(matrices);
                Matrix[] r = a.lu();
                for (int i = 0; i < r.length; i++)
                {
                    matrices.add(r[i]);
                }
                matrices.add(a);
                // Extends "0" to "0 × 1 = 2", so the tokens match the matrices only when a.lu()
                // returns exactly two factors.
                expression.add(MUL);
                expression.add("1");
                expression.add("=");
                expression.add("2");
                activeMatrixIdx = matrices.size() - 1;
                currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
                updateDisplayEvent();
            }
        }
    }

    /**
     * Evaluates expression and appends "=" with the result as a new matrix; restoreExpression lets
     * fewer than three tokens be evaluated, and an expression already holding "=" is left alone.
     */
    public void equals(boolean restoreExpression)
    {
        if (matrices.size() == 0 || (!restoreExpression && expression.size() < 3))
        {
            return;
        }
        if (expression.indexOf("=") >= 0)
        {
            return;
        }
        Stack<String> stack = new Stack<>();
        Queue<String> polishNotation = new LinkedList<>();

        // Fills polishNotation with the tokens in reverse Polish order; stack is only scratch
        // space.
        parseToRPN(stack, polishNotation);

        String lastIdx = "" + (matrices.size() - 1);
        // If the newest matrix takes no part in the expression, the active slot moves past it and
        // the typed value is cleared.
        boolean currentMatrixInExpression = polishNotation.size() != 0 && polishNotation.contains(lastIdx);
        if (!currentMatrixInExpression)
        {
            activeMatrixIdx++;
            activeCellIdx = 0;
            currentValue = "";
        }

        Queue<String> tmpQueue = new LinkedList<>();
        tmpQueue.addAll(polishNotation);

        Stack<Matrix> results = new Stack<>();
        // Stack evaluation: an index pushes its matrix, and an operator pops b then a and pushes a
        // op b.
        while (tmpQueue.size() > 0)
        {
            String o = tmpQueue.poll();
            if (Stream.of(OPERATORS).anyMatch(s -> o.equals(s)))
            {
                // A missing operand or an incompatible pair ends evaluation without adding "=";
                // for "0 + 1 ×" the order is 0 1 × +, so after × the + finds only one operand.
                if (results.size() < 2)
                {
                    return;
                }
                Matrix b = results.pop();
                Matrix a = results.pop();
                Matrix r = null;
                switch (o)
                {
                    case "+":
                        if (!isSumPossible(a, b))
                        {
                            return;
                        }
                        results.add(a.sum(b));
                        break;
                    case "-":
                        if (!isSumPossible(a, b))
                        {
                            return;
                        }
                        // Subtraction is a plus b scaled by -1.
                        Matrix negativeB = b.multiplyByANumber(Fraction.fractionWithNumerator(BigInteger.valueOf(-1L), BigInteger.ONE));
                        results.add(a.sum(negativeB));
                        break;
                    case MUL:
                        if (!isMultiplyPossible(a, b))
                        {
                            return;
                        }
                        results.add(a.multiply(b));
                        break;
                    case DIV:
                        if (!isDivisionPossible(a, b))
                        {
                            return;
                        }
                        // Division multiplies a by the inverse of b, built as in inverse, and a
                        // 1×1 inverse is applied as a scalar.
                        Fraction det = b.getDeterminant();
                        Matrix trn = b.getCofactor().transpose().divideByANumber(det);
                        if (trn.size() == 1)
                        {
                            r = a.multiplyByANumber(trn.get(0));
                        } else
                        {
                            r = a.multiply(trn);
                        }
                        if (r != null)
                        {
                            results.add(r);
                        }
                        break;
                }
            } else
            {
                // Any other token is an index into matrices.
                results.add(matrices.get(Integer.valueOf(o)));
            }
        }

        Matrix r = null;
        if (!results.empty())
        {
            r = results.pop();
        }
        // The result is appended after "=" as a new matrix, even when it is the same object as a
        // lone operand.
        if (r != null)
        {
            expression.add("=");
            addMatrixToExpression(r);
        }

        // Focus moves to the last cell of the last matrix, which is the result when one was added.
        activeMatrixIdx = matrices.size() - 1;
        activeCellIdx = matrices.get(activeMatrixIdx).size() - 1;
        currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
        updateDisplayEvent();
    }

    /**
     * Backspace; at or above FAST_CLEAR_THRESHOLD, clearInterval makes the value shrink faster and
     * zero cells get deleted at once.
     */
    public void clear(int clearInterval)
    {
        if (matrices.size() == 0)
        {
            return;
        } else if (expression.size() > 0
                && !expression.get(expression.size() - 1).matches("[0-9]+"))
        {
            // The last token is not an index, so it is removed and the cursor returns to the last
            // cell of the previous matrix.
            expression.remove(expression.size() - 1);
            activeCellIdx = getMatrix(--activeMatrixIdx).size() - 1;
            currentValue = getMatrix(activeMatrixIdx).get(activeCellIdx).completePrint();
        } else
        {
            Matrix a = matrices.get(activeMatrixIdx);
            if (expression.size() >= 2
                    && expression.get(expression.size() - 2).equals("=")
                    && expression.get(expression.size() - 1).matches("[0-9]+"))
            {
                // A shown result is discarded as a whole.
                removeActiveMatrix();
            } else if (currentValue.length() > 1)
            {
                if (clearInterval < FAST_CLEAR_THRESHOLD)
                {
                    // A slow clear drops one character, so "123" becomes "12"; a fast clear keeps
                    // the first, so "123" becomes "1".
                    currentValue = currentValue.substring(0, currentValue.length() - 1);
                } else
                {
                    currentValue = currentValue.substring(0, 1);
                }
                a.matrix.set(activeCellIdx, Fraction.fractionFromString(currentValue));
            } else if (activeCellIdx >= 0
                    && (activeCellIdx < a.size() - 1
                    || (!a.get(activeCellIdx).numerator.equals(BigInteger.ZERO) && clearInterval < FAST_CLEAR_THRESHOLD)))
            {
                // A one-character value becomes "0" unless it is in the last cell and is already
                // zero or the clear is fast; only the last cell can be deleted, so inner cells are
                // reset instead.
                currentValue = "0";
                a.matrix.set(activeCellIdx, Fraction.fractionFromString(currentValue));
            } else if (activeCellIdx > -1)
            {
                // Deleting the first cell of a row below the first removes that row; in a
                // single-row matrix a column is removed; otherwise the shape stays.
                if (a.rows > 1 && (activeCellIdx) % a.cols == 0)
                { // jump to new row
                    a.rows--;
                } else if (a.cols > 1 && a.rows == 1)
                {
                    a.cols--;
                }
                a.matrix.remove(activeCellIdx);
                // The cursor steps back one cell, and an emptied matrix is removed from the
                // expression as well.
                if (a.size() > 0)
                {
                    currentValue = a.get(--activeCellIdx).completePrint();
                } else
                {
                    removeActiveMatrix();
                }
            }
        }
        updateDisplayEvent();
    }

    /**
     * Arrow keys: TOP and LEFT only move the cursor, while RIGHT and BOTTOM go through sizeChange,
     * which may grow the matrix and notifies on its own, so listeners hear twice.
     */
    public void move(Direction direction)
    {
        if (matrices.size() == 0) return;
        // After an operator the active slot has no matrix; clear(0) removes the pending operator
        // and steps back to an existing one.
        while (matrices.size() <= activeMatrixIdx)
        {
            clear(0);
        }
        switch (direction)
        {
            case TOP:
                if (activeCellIdx - matrices.get(activeMatrixIdx).cols >= 0)
                {
                    activeCellIdx -= matrices.get(activeMatrixIdx).cols;
                }
                break;
            case RIGHT:
                sizeChange(Resize.COLUMN, false);
                break;
            case BOTTOM:
                sizeChange(Resize.ROW, false);
                break;
            case LEFT:
                if (activeCellIdx > 0)
                {
                    activeCellIdx--;
                } else if (activeMatrixIdx > 0)
                {
                    // From the first cell, LEFT goes to the last cell of the previous matrix.
                    activeMatrixIdx--;
                    activeCellIdx = matrices.get(activeMatrixIdx).size() - 1;
                }
                break;
        }
        currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
        updateDisplayEvent();
    }

    /**
     * A listener already registered is not added again, so each is notified once per update.
     */
    public synchronized void addListener(EngineListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EngineListener listener)
    {
        listeners.remove(listener);
    }

    public void multiply()
    {
        operation(MUL);
    }

    public void divide()
    {
        operation(DIV);
    }

    public void sum()
    {
        operation("+");
    }

    public void sub()
    {
        operation("-");
    }

    /**
     * Appends an operator and points the active slot past the end, so the next input starts a new
     * operand.
     */
    private void operation(String sign)
    {
        if (matrices.size() == 0) return;
        // Repeating the same operator does nothing; an empty expression also returns here, as
        // lastIndexOf gives -1, which equals size - 1.
        if (expression.lastIndexOf(sign) == expression.size() - 1)
        {
            return;
        }
        // A finished calculation is reconciled first, as in input; with the result active, "0 + 1
        // = 2" followed by × becomes "0 ×" on the former result.
        if (expression.indexOf("=") >= 0)
        {
            if (activeMatrixIdx == matrices.size() - 1)
            {
                keepCalculations();
            } else
            {
                String lastIdx = "" + (matrices.size() - 1);
                int lastIdxPos = expression.indexOf(lastIdx);
                expression = expression.subList(0, lastIdxPos - 1);
                matrices.remove(matrices.size() - 1);
            }
        }
        // An operator typed right after another replaces it, so + then × leaves ×.
        if (Stream.of(OPERATORS).anyMatch(s -> expression.get(expression.size() - 1).equals(s)))
        {
            expression.remove(expression.size() - 1);
        }
        expression.add(sign);
        activeMatrixIdx = matrices.size();
        activeCellIdx = -1;
        currentValue = "";
        updateDisplayEvent();
    }

    /**
     * Keeps only the last matrix, the result, as index 0 and restarts expression as the single
     * token "0"; matrices becomes a view of that one-element range.
     */
    private void keepCalculations()
    {
        matrices = matrices.subList(matrices.size() - 1, matrices.size());
        expression.removeAll(expression);
        activeMatrixIdx = 0;
        expression.add("" + activeMatrixIdx);
    }

    /**
     * Removes the active matrix and its tokens; for "0 + 1 × 2" with matrix 1 active, the second
     * branch yields "0 + 1", where 1 now names the former matrix 2.
     */
    private void removeActiveMatrix()
    {
        matrices.remove(activeMatrixIdx);
        if (expression.get(expression.size() - 1).equals(String.valueOf(activeMatrixIdx)))
        {
            expression.remove(String.valueOf(activeMatrixIdx));
            if (expression.size() > 0)
            {
                // With the index gone, the operator before it is now the last token.
                expression.remove(expression.size() - 1);
            }

            if (activeMatrixIdx > 0)
            {
                activeMatrixIdx--;
            }
        } else
        {
            // The removed matrix is not last, so its index, the following operator and the next
            // index are removed, then the current index is put back. Later indices each drop by
            // one, as the matrices after the removed one have moved down.
            int indexOf = expression.indexOf(String.valueOf(activeMatrixIdx));
            expression.remove(indexOf);
            expression.remove(indexOf);
            expression.remove(indexOf);
            expression.add(indexOf, String.valueOf(activeMatrixIdx));
            for (int i = indexOf + 1; i < expression.size(); i++)
            {
                if (expression.get(i).matches("[0-9]+"))
                {
                    expression.set(i, String.valueOf(Integer.parseInt(expression.get(i)) - 1));
                }
            }
        }

        // The active slot then shows its last cell, or an empty value if no matrix is left.
        currentValue = "";
        if (matrices.size() > 0)
        {
            activeCellIdx = matrices.get(activeMatrixIdx).size() - 1;
            currentValue = matrices.get(activeMatrixIdx).get(activeCellIdx).completePrint();
        }
    }

    /**
     * Shunting-yard conversion: indices go straight to output, and an operator first pops every
     * stacked operator of equal or higher priority, so "0 - 1 + 2" gives 0 1 - 2 + and "0 + 1 × 2"
     * gives 0 1 2 × +; other tokens such as "=" are skipped.
     */
    private void parseToRPN(Stack<String> stack, Queue<String> polishNotation)
    {
        HashMap<String, Integer> priorities = new HashMap<String, Integer>()
        {{
            put("+", 0);
            put("-", 0);
            put(MUL, 1);
            put(DIV, 1);
        }};

        for (String op : expression)
        {
            if (op.matches("[0-9]+"))
            {
                polishNotation.add(op);
            } else if (Stream.of(OPERATORS).anyMatch(s -> op.equals(s)))
            {
                // An empty stack counts as priority 0, the lowest, so the loop below finds nothing
                // to pop.
                int top = priorities.get(stack.empty() ? "+" : stack.peek());
                if (top >= priorities.get(op))
                {
                    while (!stack.empty() && priorities.get(stack.peek()) >= priorities.get(op))
                    {
                        polishNotation.add(stack.pop());
                    }
                }
                stack.add(op);
            }
        }
        while (stack.size() > 0)
        {
            polishNotation.add(stack.pop());
        }
    }

    /**
     * Addition and subtraction need equal rows and columns, with both matrices reporting
     * isComplete.
     */
    private boolean isSumPossible(Matrix a, Matrix b)
    {
        return a.cols == b.cols
                && a.rows == b.rows
                && a.isComplete()
                && b.isComplete();
    }

    /**
     * An operand of size one is accepted as a scalar; otherwise a's columns must equal b's rows.
     */
    private boolean isMultiplyPossible(Matrix a, Matrix b)
    {
        return a.size() == 1
                || b.size() == 1
                || (a.cols == b.rows
                && a.isComplete()
                && b.isComplete());
    }

    /**
     * Allowed only if b has a non-zero determinant and a can be multiplied by b's inverse under
     * the same rules as isMultiplyPossible.
     */
    private boolean isDivisionPossible(Matrix a, Matrix b)
    {
        boolean r = false;
        Fraction det = b.getDeterminant();
        Fraction zeroFraction = Fraction.fractionWithNumerator(BigInteger.ZERO, BigInteger.ONE);
        if (!zeroFraction.equals(det))
        {
            Matrix trn = b.getCofactor().transpose().divideByANumber(det);
            r = a.size() == 1
                    || trn.size() == 1
                    || (a.cols == trn.rows
                    && a.isComplete()
                    && trn.isComplete());
        }
        return r;
    }

    /**
     * The index token equals the matrix's position because the matrix is appended at the end.
     */
    private void addMatrixToExpression(Matrix m)
    {
        matrices.add(m);
        expression.add(String.valueOf(matrices.size() - 1));
    }

    /**
     * Calls cellUpdated on each listener under the engine lock, iterating a copy so a listener may
     * add or remove listeners during its callback.
     */
    private void updateDisplayEvent()
    {
        synchronized (this)
        {
            if (listeners.size() == 0) return;
            ArrayList<EngineListener> mirror = (ArrayList<EngineListener>) listeners.clone();
            mirror.stream().forEach(l -> l.cellUpdated(this));
        }
    }

    /**
     * Parcelling part
     */
    public Engine2(Parcel in)
    {
        // Fields are read in the exact order writeToParcel writes them; listeners are not
        // restored, so a rebuilt engine notifies nobody until addListener is called.
        currentValue = in.readString();
        activeCellIdx = in.readInt();
        activeMatrixIdx = in.readInt();
        expression = new LinkedList<String>();
        in.readList(expression, String.class.getClassLoader());
        matrices = new ArrayList<Matrix>();
        // Matrix elements are rebuilt with Matrix's class loader.
        in.readList(matrices, Matrix.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order must stay in step with the Parcel constructor.
        dest.writeString(currentValue);
        dest.writeInt(activeCellIdx);
        dest.writeInt(activeMatrixIdx);
        dest.writeList(expression);
        dest.writeList(matrices);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Required by Parcelable to rebuild an Engine2 and arrays of it from a Parcel.
     */
    public static final Parcelable.Creator<Engine2> CREATOR = new Parcelable.Creator<Engine2>()
    {
        public Engine2 createFromParcel(Parcel in)
        {
            return new Engine2(in);
        }

        public Engine2[] newArray(int size)
        {
            return new Engine2[size];
        }
    };

}
