package net.mirorel.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Matrix of fractions stored row-major as a flat list: cell = row * cols + col. Cells are appended
 * one by one, so a matrix may be partly filled; isComplete tells when it is not.
 */
public class Matrix implements Parcelable {
    public List<Fraction> matrix;
    public int rows;
    public int cols;

    public Matrix(int rows, int cols) {
        matrix = new ArrayList<>();
        this.rows = rows;
        this.cols = cols;
    }

    public void addObject(Fraction val) {
        matrix.add(val);
    }

    public int size() {
        return matrix.size();
    }

    public Fraction get(int idx) {
        return matrix.get(idx);
    }

    public boolean isComplete() {
        return size() == rows * cols;
    }

    public boolean isSquare() {
        return rows == cols;
    }

    /**
     * Rank by Gaussian elimination on a copy: the number of pivots found.
     */
    public int rank() {
        List<Fraction> m = new ArrayList<>(matrix);
        int rank = 0;
        for (int col = 0; col < cols && rank < rows; col++) {
            int pivot = rank;
            while (pivot < rows && m.get(pivot * cols + col).numerator.signum() == 0) pivot++;
            if (pivot == rows) continue;
            for (int k = 0; k < cols; k++) {
                Fraction swap = m.get(rank * cols + k);
                m.set(rank * cols + k, m.get(pivot * cols + k));
                m.set(pivot * cols + k, swap);
            }
            for (int row = rank + 1; row < rows; row++) {
                Fraction factor = m.get(row * cols + col).divide(m.get(rank * cols + col));
                for (int k = col; k < cols; k++) {
                    m.set(row * cols + k, m.get(row * cols + k).subtract(factor.multiply(m.get(rank * cols + k))));
                }
            }
            rank++;
        }
        return rank;
    }

    /**
     * @return the determinant, or 0 when the matrix is not square.
     */
    public Fraction getDeterminant() {
        Fraction sum = new Fraction();
        if (!isSquare()) {
            return sum;
        } else if (size() == 1) {
            return get(0);
        }
        // Laplace expansion along the first row; the sign alternates +, -, +, ...
        for (int i = 0; i < cols; i++) {
            Fraction term = get(i).multiply(minor(0, i).getDeterminant());
            sum = (i % 2 == 0) ? sum.add(term) : sum.subtract(term);
        }
        return sum;
    }

    /**
     * @return the matrix without the given row and column.
     */
    private Matrix minor(int row, int col) {
        Matrix minor = new Matrix(rows - 1, cols - 1);
        for (int j = 0; j < size(); j++) {
            if (j / cols != row && j % cols != col) minor.addObject(get(j));
        }
        return minor;
    }

    /**
     * @return the matrix of cofactors; a 1x1 matrix gives [1].
     */
    public Matrix getCofactor() {
        Matrix cofactor = new Matrix(rows, cols);
        if (size() == 1) {
            cofactor.addObject(Fraction.fractionWithNumerator(BigInteger.ONE, BigInteger.ONE));
            return cofactor;
        }
        for (int i = 0; i < size(); i++) {
            Fraction det = minor(i / cols, i % cols).getDeterminant();
            cofactor.addObject((i / cols + i % cols) % 2 == 0 ? det : det.negate());
        }
        return cofactor;
    }

    public Matrix transpose() {
        Matrix trans = new Matrix(cols, rows);
        for (int j = 0; j < cols; j++) {
            for (int i = j; i < size(); i += cols) trans.addObject(get(i));
        }
        return trans;
    }

    /**
     * @return the product, a 1x1 factor acting as a number, or null when the shapes don't fit.
     */
    public Matrix multiply(Matrix matb) {
        if (cols == matb.rows) {
            Matrix product = new Matrix(rows, matb.cols);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < matb.cols; j++) {
                    Fraction cell = new Fraction();
                    for (int k = 0; k < cols; k++) {
                        cell = cell.add(get(i * cols + k).multiply(matb.get(k * matb.cols + j)));
                    }
                    product.addObject(cell);
                }
            }
            return product;
        } else if (size() == 1) {
            return matb.multiplyByANumber(get(0));
        } else if (matb.size() == 1) {
            return multiplyByANumber(matb.get(0));
        }
        return null;
    }

    public Matrix multiplyByANumber(Fraction n) {
        Matrix tmp = new Matrix(rows, cols);
        for (Fraction cell : matrix) tmp.addObject(cell.multiply(n));
        return tmp;
    }

    public Matrix divideByANumber(Fraction n) {
        Matrix tmp = new Matrix(rows, cols);
        for (Fraction cell : matrix) tmp.addObject(cell.divide(n));
        return tmp;
    }

    /**
     * @return the sum, or null when the dimensions differ.
     */
    public Matrix sum(Matrix matb) {
        if (rows != matb.rows || cols != matb.cols) return null;
        Matrix sum = new Matrix(rows, cols);
        for (int i = 0; i < size(); i++) sum.addObject(get(i).add(matb.get(i)));
        return sum;
    }

    /**
     * LU decomposition without pivoting (Doolittle). This matrix is left as it was.
     *
     * @return {L, U}, or null when the matrix is not square.
     */
    public Matrix[] lu() {
        if (!isSquare()) return null;
        Matrix l = new Matrix(rows, cols);
        for (int i = 0; i < size(); i++) {
            l.addObject(Fraction.fractionWithNumerator(i % cols == i / cols ? BigInteger.ONE : BigInteger.ZERO, BigInteger.ONE));
        }
        Matrix u = new Matrix(rows, cols);
        u.matrix.addAll(matrix);
        // Cells below the diagonal in row-major order, so each row is eliminated left to right
        // after the rows above are final.
        for (int i = 0; i < size(); i++) {
            int row = i / cols, col = i % cols;
            if (col < row) {
                Fraction factor = u.get(i).divide(u.get(col * cols + col));
                l.matrix.set(i, factor);
                for (int k = col; k < cols; k++) {
                    u.matrix.set(row * cols + k, u.get(row * cols + k).subtract(factor.multiply(u.get(col * cols + k))));
                }
            }
        }
        return new Matrix[]{l, u};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The read order in Matrix(Parcel) must match: list, rows, cols.
        parcel.writeList(matrix);
        parcel.writeInt(rows);
        parcel.writeInt(cols);
    }

    public Matrix(Parcel in) {
        matrix = new ArrayList<>();
        in.readList(matrix, Fraction.class.getClassLoader());
        rows = in.readInt();
        cols = in.readInt();
    }

    public static final Parcelable.Creator<Matrix> CREATOR = new Parcelable.Creator<Matrix>() {
        @Override
        public Matrix createFromParcel(Parcel in) {
            return new Matrix(in);
        }

        @Override
        public Matrix[] newArray(int size) {
            return new Matrix[size];
        }
    };
}
