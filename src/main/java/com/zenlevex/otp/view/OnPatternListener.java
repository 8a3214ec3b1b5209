package com.zenlevex.otp.view;

import java.util.List;

/**
 * Told by LockPatternView as a pattern is drawn.
 */
public interface OnPatternListener {

    void onPatternStart();

    void onPatternCleared();

    void onPatternCellAdded(List<PatternCell> pattern);

    void onPatternDetected(List<PatternCell> pattern);
}
