package com.alnonor.otp.activity.setting;

import com.zenlevex.otp.view.OnPatternListener;
import com.zenlevex.otp.view.PatternCell;
import com.zenlevex.otp.view.PatternUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the first drawing, then the confirming one, and moves the creation screen to its next
 * stage.
 */
class GesturePatternListener implements OnPatternListener {
	final CreateGesturePasswordActivity activity;

	GesturePatternListener(CreateGesturePasswordActivity act) {
		activity = act;
	}

	@Override
	public void onPatternStart() {
		// A new drawing cancels the delayed clear of the previous one.
		activity.patternView.removeCallbacks(activity.clearTask);
	}

	@Override
	public void onPatternCleared() {
		activity.patternView.removeCallbacks(activity.clearTask);
	}

	@Override
	public void onPatternCellAdded(List<PatternCell> pattern) {
	}

	@Override
	public void onPatternDetected(List<PatternCell> pattern) {
		if (activity.stage == Stage.NeedToConfirm || activity.stage == Stage.ConfirmWrong) {
			// The confirming drawing must pass the same cells in the same order.
			if (PatternUtils.patternToString(pattern).equals(
					PatternUtils.patternToString(activity.pattern))) {
				activity.setStage(Stage.ChoiceConfirmed);
			} else {
				activity.setStage(Stage.ConfirmWrong);
			}
		} else {
			if (pattern.size() < 4) {
				activity.setStage(Stage.ChoiceTooShort);
			} else {
				activity.pattern = new ArrayList<PatternCell>(pattern);
				activity.setStage(Stage.FirstChoiceValid);
			}
		}
	}
}
