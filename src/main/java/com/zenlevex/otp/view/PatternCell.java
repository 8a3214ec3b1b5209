package com.zenlevex.otp.view;

/**
 * One cell of the 3x3 gesture grid.
 */
public class PatternCell {

    private final int row;
    private final int column;

    public PatternCell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
