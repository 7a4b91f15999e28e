package net.mirorel.dark.matrix.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa obiektu Macierzy.
 */
public class Matrix implements Parcelable {
    /**
     * Macierz przechowywana jako ciag liczb.
     */
    public List<Fraction> matrix;
    /**
     * Liczba wierszy.
     */
    public int rows;
    /**
     * Liczba kolumn.
     */
    public int cols;

    /**
     * Tworzy nowa pusta macierz o podanych rozmiarach.
     *
     * @param rows Liczba wierszy.
     * @param cols Liczba kolumn.
     */
    public Matrix(int rows, int cols) {
        matrix = new ArrayList<>();
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * Dodaje podaną kolejną wartość na końcu macierzy.
     *
     * @param val Liczba do dodania.
     */
    public void addObject(Fraction val) {
        matrix.add(val);
    }

    /**
     * Zwraca macierz dopełnień algebraicznych.
     *
     * @return Macierz kofaktorów.
     */
    public Matrix getCofactor() {
        Matrix cofactor;
        if (size() != 1) {
            cofactor = new Matrix(getW(), getK());
            for (int i = 0; i < this.size(); i++) {
                Matrix tmp = new Matrix(getW() - 1, getK() - 1);
                for (int j = 0; j < this.size(); j++) {
                    // Skips every element in the same column as position i.
                    if (j % getK() != i % getK()) {
                        // Skips every element in the same row as position i; for a 3x3 and i = 4,
                        // indices 3..5 are dropped, leaving the 2x2 minor of 0, 2, 6, 8.
                        if (getK() * (i / getK()) <= j && j < (i / getK() + 1) * getK())
                            continue;
                        tmp.addObject(this.get(j));
                    }
                }
                // The row and column come from how many entries are already added, so they divide
                // by getW(); this matches i only for square input.
                int row = cofactor.size() / getW();
                int col = cofactor.size() % getW();
                if ((row + col) % 2 == 0)
                    cofactor.addObject(tmp.getDeterminant());
                else {
                    cofactor.addObject(Fraction.fractionByMultiplying(Fraction.fractionWithNumerator(-1, 1), tmp.getDeterminant()));
                }

            }
        } else {
            cofactor = new Matrix(1, 1);
            cofactor.addObject(Fraction.fractionWithNumerator(1,  1));
        }

        return cofactor;
    }

    /**
     * Zwraca numery kolumn i wierszy zamienione miejscami.
     *
     * @return Transponowana macierz.
     */
    public Matrix transpose() {
        Matrix trans = new Matrix(getK(), getW());
        for (int j = 0; j < getK(); j++) {
            // The step trans.getW() equals the source column count.
            for (int i = j; i < size(); i += trans.getW())
                trans.addObject(get(i));
        }
        return trans;
    }

    /**
     * Zwraca macierz jednostkową.
     *
     * @return Identity matrix
     */
    public Matrix identity() {
        Matrix result = new Matrix(rows, cols);
        for (int i = 0; i < rows * cols; i++) {
            // The diagonal test compares the column i % cols with i / rows; this gives the
            // diagonal only when rows equals cols.
            if (i % result.cols == i / result.rows) {
                result.matrix.add(Fraction.fractionWithNumerator(1, 1));
            } else {
                result.matrix.add(Fraction.fractionWithNumerator(0, 1));
            }
        }
        return result;
    }

    /**
     * Zwraca rozkład LU macierzy. Macierz U współdzieli elementy z tą macierzą.
     *
     * @return Tablica {L, U} lub null, gdy macierz nie jest kwadratowa.
     */
    public Matrix[] lu() {
        Matrix[] lu = new Matrix[2];
        Matrix L = identity();
        Matrix U = new Matrix(rows, cols);
        U.matrix = this.matrix;
        Fraction num;

        lu[0] = L;
        lu[1] = U;

        if (cols == rows) {
            for (int i = 0; i < this.size(); i++) {
                // Visits only cells below the diagonal, in row-major order, so each row is
                // eliminated left to right after the rows above are final.
                if ((i % cols < i / cols)) {
                    //dzielenie elementu przez element na przekątnej
                    num = Fraction.fractionByDividing(U.get(i), U.get((i % cols) * (cols + 1)));
                    // Copies the multiplier into L before num is negated, so L keeps the positive
                    // factor.
                    L.matrix.set(i, Fraction.fractionWithNumerator(num.numerator, num.denominator));
                    num.numerator *= -1;
                    // Updates only from the current column to the end of the row; the cells on the
                    // left are already zero.
                    for (int k = 0; k < (cols - i % cols); k++) {
                        Fraction replacment = Fraction.fractionByMultiplying(num, U.get((i % cols) * (cols + 1) + k));//obliczanie mnożenia
                        replacment = Fraction.fractionByAdding(replacment, U.get(i + k));//dodanie do elementu danego pola
                        // This index equals i + k, the same cell read on the line before.
                        U.matrix.set((i / cols) * cols + (i % cols) + k, replacment);
                    }
                }
            }
        } else
            return null;
        return lu;
    }

    /**
     * @param matb Dodawany obiekt.
     * @return Suma macierzy
     */
    public Matrix sum(Matrix matb) {
        // Returns null when the dimensions differ.
        Matrix sum = null;
        if (this.rows == matb.rows && this.cols == matb.cols) {
            sum = new Matrix(this.rows, this.cols);
            for (int i = 0; i < this.size(); i++) {
                sum.matrix.add(Fraction.fractionByAdding(this.get(i), matb.get(i)));
            }
        }

        return sum;
    }

    /**
     * @param matb Obiekt do przemnożenia.
     * @return Macierz powstała z przemnożenia.
     */
    public Matrix multiply(Matrix matb) {
        Matrix nowa;
        if (this.cols == matb.getW()) {
            // Products are appended in row-major order, so the list layout matches the result's
            // rows x matb.cols.
            ArrayList<Fraction> c = new ArrayList<>(this.rows * matb.cols);
            Fraction nowaLiczba = Fraction.fractionWithNumerator(0, 1);
            Fraction lp = Fraction.fractionWithNumerator(0, 1);
            Fraction ld = Fraction.fractionWithNumerator(0, 1);

            //mnożenie macirzy
            for (int i = 0; i < this.getW(); i++)//wiersze
            {
                // j runs over every element of matb; each block of this.cols consecutive values of
                // j forms one dot product for one result column.
                for (int j = 0; j < matb.getW() * matb.getK(); j++)//kolumny i wiersze iloczynu
                {
                    // Starts a new block: the finished sum is stored when a new row begins (except
                    // the first) or a new column block begins.
                    if ((j == 0 && i > 0) || (j != 0 && j % this.cols == 0)) {
                        c.add(nowaLiczba);
                        nowaLiczba = Fraction.fractionWithNumerator(0, 1);
                    }
                    lp = this.get(this.cols * i + (j % this.cols));
                    // Reads matb element (j % cols, j / cols), row by column, walking down one
                    // column of matb.
                    ld = matb.get(j % (this.cols) * matb.getK() + (j / this.cols));
                    nowaLiczba = Fraction.fractionByAdding(nowaLiczba, Fraction.fractionByMultiplying(lp, ld));

                }
                // The last dot product has no following block to trigger its store, so it is added
                // here.
                if (i == this.getW() - 1) c.add(nowaLiczba);
            }

            nowa = new Matrix(this.rows, matb.cols);
            nowa.matrix = c;
        } else if (this.cols * this.rows == 1) {
            nowa = matb.multiplyByANumber(this.get(0));
        } else if (matb.getW() * matb.getK() == 1) {
            nowa = this.multiplyByANumber(matb.get(0));
        } else
            return null;

        return nowa;
    }

    /**
     * Mnoży wszystkie elementy macierzy przez liczbę.
     *
     * @param n Liczba, przez którą pomnożyć.
     * @return Macierz w wyniku mnożenia.
     */
    public Matrix multiplyByANumber(Fraction n) {
        Matrix tmp = new Matrix(getW(), getK());
        for (int i = 0; i < this.size(); i++) {
            tmp.addObject(Fraction.fractionByMultiplying(this.get(i), n));
        }
        return tmp;
    }

    /**
     * Dzieli wszystkie elementy macierzy przez liczbę.
     *
     * @param n Liczba, przez którą podzielić.
     * @return Macierz w wyniku dzielenia.
     */
    public Matrix divideByANumber(Fraction n) {
        Matrix tmp = new Matrix(getW(), getK());
        for (int i = 0; i < this.size(); i++) {
            tmp.addObject(this.get(i).divide(n));
        }
        return tmp;
    }

    /**
     * Zwraca liczbę bedącą wyznacznikiem
     *
     * @return Wyznacznik macierzy (0, gdy macierz nie jest kwadratowa).
     */
    public Fraction getDeterminant() {
        Fraction suma = Fraction.fractionWithNumerator(0, 1);
        // A non-square matrix gives 0 rather than an error.
        if (getW() != getK())
            return suma;
        else if (getW() == 1 && getK() == 1)
            return this.get(0);
        else if (getW() == 2 && getK() == 2)
            return Fraction.fractionBySubtracting(Fraction.fractionByMultiplying(this.get(0), this.get(3)), Fraction.fractionByMultiplying(this.get(1), this.get(2)));
        else if (getW() == 3 && getK() == 3) {
            // Sarrus' rule on the row-major 3x3: the three diagonal products are added, then the
            // three anti-diagonal products are subtracted.
            suma = Fraction.fractionByAdding(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(0), this.get(4)), this.get(8)));
            suma = Fraction.fractionByAdding(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(3), this.get(7)), this.get(2)));
            suma = Fraction.fractionByAdding(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(6), this.get(1)), this.get(5)));
            suma = Fraction.fractionBySubtracting(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(2), this.get(4)), this.get(6)));
            suma = Fraction.fractionBySubtracting(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(5), this.get(7)), this.get(0)));
            suma = Fraction.fractionBySubtracting(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(8), this.get(1)), this.get(3)));
            return suma;
        } else {
            //rozwinięcie Laplace'a względem pierwszego wiersza
            for (int i = 0; i < getK(); i++) {
                //podmacierz bez pierwszego wiersza i i-tej kolumny
                Matrix tmp = new Matrix(this.getW() - 1, this.getK() - 1);
                for (int j = 0; j < this.getW() * this.getK(); j++) {
                    // Drops the first row (j < cols) and column i, leaving the minor for the
                    // first-row element i.
                    if (j % this.getK() == i || j < this.getK()) {
                        continue;
                    }
                    tmp.matrix.add(this.get(j));
                }

                // The sign alternates +, -, +, ... across the first row.
                Fraction num = Fraction.fractionWithNumerator((int) Math.pow(-1, i), 1);
                suma = Fraction.fractionByAdding(suma, Fraction.fractionByMultiplying(Fraction.fractionByMultiplying(this.get(i), num), tmp.getDeterminant()));
            }
        }
        return suma;
    }

    /**
     * Zwraca rozmiar macierzy- ilość wypełnionych pól
     *
     * @return Size of matrix.
     */
    public int size() {
        return matrix.size();
    }

    /**
     * Czy układ ma komplet liczb? Sprawdza ile powinno być pól wedle wymiarów macierzy
     *
     * @return Czy macierz jest wypełniona.
     */
    public boolean isComplete() {
        // Counts filled entries against the declared size; entries are appended one by one, so a
        // matrix may be partly filled.
        return (this.size() == this.rows * this.cols);
    }

    /**
     * Zwraca fragment danych o danym indexie.
     *
     * @param idx Numer pola.
     * @return Element.
     */
    public Fraction get(int idx) {
        return matrix.get(idx);
    }


    /**
     * Ustawia indeks na macierzy na wartosc
     *
     * @param val wartość ułamka
     * @param idx index
     */
    public void setValue(Fraction val, int idx) {
        matrix.set(idx, val);
    }

    /**
     * Liczba wierszy macierzy
     *
     * @return ilosc wierszy
     */
    public int getW() {
        return rows;
    }

    /**
     * Liczba kolumn macierzy
     *
     * @return ilosc kolumn
     */
    public int getK() {
        return cols;
    }

    /**
     * Ustawia wiersze matrix
     *
     * @param row W- wiersze
     */
    public void setW(int row) {
        this.rows = row;
    }

    /**
     * Ustawia kolumny matrix
     *
     * @param col K- kolumny
     */
    public void setK(int col) {
        this.cols = col;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The read order in Matrix(Parcel) must match: list, rows, cols.
        parcel.writeList(this.matrix);
        parcel.writeInt(this.rows);
        parcel.writeInt(this.cols);
    }

    public Matrix(Parcel in) {
        matrix = new ArrayList<>();
        // Fraction's class loader is needed so the list items can be rebuilt as Fraction.
        in.readList(this.matrix, Fraction.class.getClassLoader());
        this.rows = in.readInt();
        this.cols = in.readInt();
    }

    public static final Parcelable.Creator<Matrix> CREATOR
            = new Parcelable.Creator<Matrix>() {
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
