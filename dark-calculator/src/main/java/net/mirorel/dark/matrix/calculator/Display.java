/*
 * Draws a row of bracketed matrix grids laid out right to left, with the operator between them and
 * an underline under the cell being edited. The activity passes new state through draw, which
 * stores the matrices, the label and index of the edited cell and the operator, then calls
 * invalidate. onDraw places the last matrix in the list at the right edge and moves each earlier
 * one leftwards by the accumulated xshift. Cell text is sized so that it reaches at most one ninth
 * of the view width.
 */
package net.mirorel.dark.matrix.calculator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class Display extends View {

	private List<Matrix> _matrices;
	
	private Paint _paint;
	private int _currentMatrix;
	private int _currentCell;
	private String _currentLabel;

	public String operation;

	public Display(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		operation = "";
		_currentLabel = "";

		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setStrokeWidth(1f);
		_paint.setColor(Color.parseColor("#b0b6ba"));
		_paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
		_paint.setTextAlign(Paint.Align.CENTER);
		
		_currentMatrix = 0;
		_currentCell = 0;
		_matrices = new ArrayList<Matrix>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		final int maxCols = 8;
		// Row height and bracket offset: 6% of the width, so a 320-pixel view gives 19.
		final int size = (int) (width * 0.06);

		
		String text = "";
		int xshift = 0;

		for (int m = _matrices.size()-1; m >= 0; m--) {
			Matrix matrix = _matrices.get(m);
			
			// Centres the grid vertically and adds a small width-scaled offset. For example, width
			// 320, height 400, size 19 and 2 rows give 5 + (400 - 57) / 2 = 176.
			int yshift = (width*5/320) + (height - size * (matrix.rows + 1)) / 2;
			
			//draw brackets
			_paint.setColor(Color.parseColor("#2e95d6"));
			// With "=", the short horizontal ends of the brackets are skipped, so only the
			// vertical bars are drawn.
			if (!(operation.equals("="))) {
				canvas.drawLine(width - matrix.cols * width / maxCols - size - xshift - 6, yshift, width - matrix.cols * width / maxCols - size - xshift, yshift, _paint);
				canvas.drawLine(width - matrix.cols * width / maxCols - size - xshift - 6, size * matrix.rows + yshift + 10, width - matrix.cols * width / maxCols - size - xshift, size * matrix.rows + yshift + 10, _paint);
				canvas.drawLine(width - xshift - Math.round(0.055 * width), yshift, width - xshift - Math.round(0.055 * width) - 6, yshift, _paint);
				canvas.drawLine(width - xshift - Math.round(0.055 * width), size * matrix.rows + yshift + 10, width - xshift - Math.round(0.055 * width) - 6, size * matrix.rows + yshift + 10, _paint);
			}
			// With "=", the matrix at index 1 gets no bars at all.
			if (!(operation.equals("=") && (m == 1))) {
				canvas.drawLine(width - matrix.cols * width / maxCols - size - xshift - 6, yshift, width - matrix.cols * width / maxCols - size - xshift - 6, size * matrix.rows + yshift + 10, _paint);
				canvas.drawLine(width - xshift - Math.round(0.055 * width), yshift, width - xshift - Math.round(0.055 * width), size * matrix.rows + yshift + 10, _paint);
			}
			
			for (int i = 0; i < matrix.rows; i++) {
				for (int j = 0; j < matrix.cols; j++) {
					// Column j counts from the right edge, so the cell index is row-major with j =
					// 0 as the last column. For example, cols 3, i 1, j 0 gives index 5. Indexes
					// at or beyond size() draw as blank.
					if (matrix.size() > matrix.cols * i + (matrix.cols - j - 1)) {
						// The edited cell shows the typed label instead of the stored value.
						if (_currentMatrix == m && _currentCell == matrix.cols * i + (matrix.cols - j - 1)) {
							text = _currentLabel;
							
							//underline the cell being edited
							_paint.setColor(Color.parseColor("#2e95d6"));
							canvas.drawLine(width - (j + 1) * width / maxCols - xshift - width/24, (i + 1) * size + yshift + 5,
									width - (j + 1) * width / maxCols - xshift + width/24, (i + 1) * size + yshift + 5, _paint);
							
						}
						else
							text = matrix.get(matrix.cols * i + (matrix.cols - j - 1)).print();
						
						_paint.setTextSize(determineMaxTextSize(text, width, width/9));
					}
					else
						text = "";
					_paint.setColor(Color.parseColor("#b0b6ba"));
					canvas.drawText(text, width - (j + 1) * width / maxCols - xshift, (i + 1) * size + yshift, _paint);
				}
			}
		
			// Advances by the matrix width plus a gap of 0.75 column. For example, cols 2 at width
			// 320 adds 110.
			xshift+=(matrix.cols + 0.75) * width / maxCols;
		}
		//draw operator between matrices
		if (_matrices.size() > 1) {
			_paint.setTextSize(width*24/320);
			canvas.drawText(operation, (_matrices.get(0).cols + 1) * width / maxCols + width -xshift - width*5/96, (height + size)/2, _paint);
		}
	}

	/**
	 * Only SUM, SUB and MUL are mapped to symbols. Any other code leaves operation as it was, for
	 * example "=" or "" set by the activity.
	 */
	public void draw(List<Matrix> matrices, String currentCellValue, int currentCell, int currentMatrix, String opt) {
		_matrices = matrices;
		_currentLabel = currentCellValue;
		_currentCell = currentCell;
		_currentMatrix = currentMatrix;
		if (opt.equals("SUM"))
			operation = "+";
		else if (opt.equals("SUB"))
			operation = "-";
		else if (opt.equals("MUL"))
			operation = "×";
		invalidate();
	}
	
	/**
	 * Finds the first size whose text reaches maxWidth, counting up from 1 and stopping at the
	 * default; an empty string, which never reaches maxWidth, gives the default.
	 */
	private int determineMaxTextSize(String str, float width, float maxWidth)
	{
	    int size = 0;
	    int defaultSize = (int) (16*width/320);
	    Paint paint = new Paint();

	    do {
	    	size++;
	        paint.setTextSize(size);
	    } while(paint.measureText(str) < maxWidth && size < defaultSize);

	    // The loop stops at defaultSize, so the ternary only matters below 1. For example, width
	    // 10 gives defaultSize 0, the loop exits with size 1, and the method returns 0.
	    return (size > defaultSize) ? defaultSize : size;
	}
}
