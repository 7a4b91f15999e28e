/*
 * Draws the engine's matrices as grids of cell text, laid out from the right edge leftward, with
 * bracket lines and the operator symbols in the gaps between them. prepare takes the engine's
 * matrix list, expression, active indexes and pending input, plus colors and a base text size,
 * then invalidates; onDraw reads only these fields. When the active matrix and the ones after it
 * are wider than the screen, everything shifts right by the excess. That keeps the active matrix's
 * left edge on screen and lets later matrices run off the right. The active cell shows the pending
 * input, cut to 6 characters, with an underline.
 */
package net.mirorel.matrix.calculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Display extends View {
    /**
     * Set in prepare to the engine's expression list itself; numeric tokens are compared with
     * matrix indexes in onDraw.
     */
    public List<String> operation = new LinkedList<>();
    public List<String> operators = new LinkedList<>();

    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _numberTextColor;
    private int _borderColor;

    private int _currentMatrix;
    private int _currentCell;
    private String _currentValue;
    private float _textSize;

    private List<Matrix> _matrices;

    public Display(Context context, AttributeSet attrs) {
        super(context, attrs);

        _paint.setStrokeWidth(4);
        _paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        _paint.setTextAlign(Paint.Align.CENTER);
        _currentMatrix = 0;
        _currentCell = 0;
        _currentValue = "";

        _matrices = new ArrayList<>();

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int screenW = this.getWidth();
        int screenH = this.getHeight();

        float cellWidth = _textSize * 2.4f;
        float offset = 0;
        // One cell width is reserved on the right when the expression ends with a non-numeric
        // token.
        float operatorOffset = operation.size() > 0 && !operation.get(operation.size() - 1).matches("[0-9]+") ? cellWidth : 0;
        // Each matrix from the active one onward takes cols + 1 cells, the extra one being its
        // gap. Example: textSize 40 gives cellWidth 96, and matrices with 3 and 1 columns need (4
        // + 2) * 96 = 576.
        float requiredWidth = cellWidth * _matrices.subList(_currentMatrix, _matrices.size()).stream().mapToInt(it -> it.cols + 1).sum();
        // Example: screen 500, required 576, no operator cell, textSize 40: 500 - 576 - 32 = -108,
        // so everything shifts right by 108; a non-negative result means no shift.
        float parcelWidth = screenW - requiredWidth - operatorOffset - _textSize * 0.8f;
        if (parcelWidth < 0) {
            parcelWidth = Math.abs(parcelWidth);
        } else {
            parcelWidth = 0;
        }

        // Drawn from the last matrix back to the first, so offset grows leftward.
        for (int index = _matrices.size() - 1; index >= 0; index--) {
            _paint.setColor(_borderColor);

            Matrix matrix = _matrices.get(index);
            int vOffset = (int) (screenH - matrix.rows * _textSize) / 2;

            // Corner ticks appear only on matrices with more than one element, and are dropped
            // once "=" is in the expression unless there are more than two matrices.
            if (matrix.size() > 1 && (operation.indexOf("=") == -1 || _matrices.size() > 2)) {
                canvas.drawLine(screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f, vOffset,
                        screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f + 6, vOffset, _paint);
                canvas.drawLine(screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f, vOffset + matrix.rows * _textSize + 10,
                        screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f + 6, vOffset + matrix.rows * _textSize + 10, _paint);

                canvas.drawLine(screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f - 6, vOffset,
                        screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f, vOffset, _paint);
                canvas.drawLine(screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f - 6, vOffset + matrix.rows * _textSize + 10,
                        screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f, vOffset + matrix.rows * _textSize + 10, _paint);
            }

            // A single-cell matrix gets side lines only when there are exactly two matrices and
            // its index comes before "=" in the expression; with no "=" both indexOf calls give
            // -1, the test fails, and it stays unbracketed.
            if (matrix.size() > 1 ||
                    (_matrices.size() == 2 && operation.indexOf("" + index) < operation.indexOf("="))) {
                canvas.drawLine(screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f, vOffset,
                        screenW + parcelWidth - matrix.cols * cellWidth - offset - _textSize * 1.5f, vOffset + matrix.rows * _textSize + 10, _paint);
                canvas.drawLine(screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f, vOffset,
                        screenW + parcelWidth - cellWidth - offset + _textSize * 1.5f, vOffset + matrix.rows * _textSize + 10, _paint);

            }

            for (int i = 0; i < matrix.rows; i++) {
                for (int j = 0; j < matrix.cols; j++) {
                    String representation = "";

                    // j counts columns from the right, so the cell index is i * cols + (cols - j -
                    // 1); with 3 columns, j = 0 is the last column. Cells past matrix.size() draw
                    // empty text.
                    if (matrix.size() > i * matrix.cols + (matrix.cols - j - 1)) {
                        if (_currentMatrix == index && _currentCell == i * matrix.cols + (matrix.cols - j - 1)) {
                            representation = _currentValue.substring(0, Math.min(_currentValue.length(), 6));
                            _paint.setColor(_borderColor);
                            canvas.drawLine(screenW + parcelWidth - (j + 1) * cellWidth - offset - _textSize * 0.8f, vOffset + (i + 1.15f) * _textSize,
                                    screenW + parcelWidth - (j + 1) * cellWidth - offset + _textSize * 0.8f, vOffset + (i + 1.15f) * _textSize, _paint);
                        } else {
                            representation = matrix.get(i * matrix.cols + (matrix.cols - j - 1)).print();
                        }
                        // Shrinks the text so it fits about two text sizes of width.
                        _paint.setTextSize(determineMaxTextSize(representation, _textSize * 2));
                    }

                    _paint.setColor(_numberTextColor);
                    canvas.drawText(representation, screenW + parcelWidth - (j + 1) * cellWidth - offset, vOffset + (i + 1) * _textSize, _paint);
                }
            }
            // Moves left by the matrix's width plus one gap cell, matching the cols + 1 used for
            // requiredWidth.
            offset += cellWidth * matrix.cols + cellWidth;
        }

        _paint.setTextSize(_textSize);

        // Operator i is placed by adding cols + 1 cells for each matrix after i, counting on from
        // the reserved trailing cell.
        for (int i = _matrices.size() - 1; i >= 0; i--) {
            if (i < operators.size()) {
                canvas.drawText(operators.get(i), screenW + parcelWidth - operatorOffset, screenH / 2f + _textSize / 2f, _paint);
            }
            operatorOffset += _matrices.get(i).cols * cellWidth + cellWidth;
        }
    }

    /**
     * Keeps references to the engine's lists rather than copies, so later engine changes show up
     * on the next draw; operators, though, is a new filtered list.
     */
    public void prepare(Engine2 engine, boolean darkTheme, float textSize) {
        if (darkTheme) {
            _numberTextColor = Color.parseColor("#b0b6ba");
            _borderColor = Color.parseColor("#2e95d6");
        } else {
            _numberTextColor = Color.parseColor("#2c3e50");
            _borderColor = Color.parseColor("#b0b6ba");
        }

        _matrices = engine.matrices;
        _currentValue = engine.currentValue;
        _currentCell = engine.activeCellIdx;
        _currentMatrix = engine.activeMatrixIdx;
        _textSize = textSize;
        operation = engine.expression;
        operators = engine.expression.stream().filter(it -> !it.matches("[0-9]+")).collect(Collectors.toList());
        invalidate();
    }

    /**
     * Tries sizes from 0 upward one at a time and stops at the first whose width reaches maxWidth,
     * then caps the result at _textSize. Example: with a fit at 30 and _textSize 40 the result is
     * 30; an empty string skips the loop and returns 0.
     */
    private int determineMaxTextSize(String str, float maxWidth) {
        int maxSize = (int) _textSize;

        int size;

        Paint paint = new Paint();

        for (size = 0; str.length() > 0; ++size) {
            paint.setTextSize(size);
            if (paint.measureText(str) >= maxWidth) {
                break;  //first size that fills the width
            }
        }

        maxSize = (size <= maxSize) ? size : maxSize;  //use min so it doesn't make text huge if input string is short

        return maxSize;
    }
}
