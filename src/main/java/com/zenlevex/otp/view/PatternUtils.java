/*
 * Converts both ways between cell lists and digit strings; null input gives an empty result, never
 * null.
 */
package com.zenlevex.otp.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps gesture cells to and from the digit string: cell (row, column) is digit row * 3 + column + 1,
 * so (0,0),(1,1),(2,2) gives "159".
 */
public class PatternUtils {

    public static String patternToString(List<PatternCell> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (int i = 0; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                // Each cell adds one digit, since rows and columns 0 to 2 give values 1 to 9.
                sb.append(cell.getRow() * 3 + cell.getColumn() + 1);
            }
        }
        return sb.toString();
    }

    public static List<PatternCell> stringToPattern(String string) {
        List<PatternCell> pattern = new ArrayList<PatternCell>();
        if (string != null) {
            for (int i = 0; i < string.length(); i++) {
                // Reverses the mapping: '6' gives 5, so row 1, column 2; the input is expected to
                // hold only '1' to '9'.
                int digit = string.charAt(i) - '1';
                pattern.add(new PatternCell(digit / 3, digit % 3));
            }
        }
        return pattern;
    }
}
