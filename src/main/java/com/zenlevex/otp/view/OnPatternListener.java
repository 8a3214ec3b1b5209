package com.zenlevex.otp.view;

import java.util.List;

/**
 * Told by LockPatternView as a pattern is drawn. The lists hold PatternCells.
 */
public interface OnPatternListener {

    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List pattern);

    void onPatternDetected(List pattern);
}
