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
     * Wyświetlanie wyznacznika macierzy.
     */
    DETERMINANT
    
    }
