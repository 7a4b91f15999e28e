package net.mirorel.dark.matrix.calculator;

/**
 * Stan interfejsu wkraczania danych
 */
public enum State{

    /**
     * Pusta macierz.
     */
    WAITING,
    /**
     * Rozpoczęcie powiekszania macierzy.
     */
    START_FILLING,
    /**
     * Dodanie pustego wiersza.
     */
    ADD_ROW,
    /**
     * Dodanie pustej kolumny.
     */
    ADD_COLUMN,
    /**
     * Wybieranie drugiej liczby do przemnożenia.
     */
    MULTIPLY_MATRIX,
    /**
     * Wybieranie drugiej liczby do dodania.
     */
    ADD_MATRIX,
    /**
     * Wybieranie drugiej liczby do odejęcia.
     */
    SUBTRACT_MATRIX,

    /**
     * Has no comment; the other constants mark which step of data entry or operation choice the
     * interface is in.
     */
    DETERMINANT
    
    }
