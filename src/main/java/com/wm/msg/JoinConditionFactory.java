package com.wm.msg;

import com.wm.data.IData;

/**
 * Builds a JoinCondition from its IData form (see JoinCondition.getAsData).
 */
public class JoinConditionFactory extends ConditionFactory {

	public ICondition create(IData data) {
		JoinCondition condition = new JoinCondition();
		if (data != null) {
			condition.setFromData(data);
		}
		return condition;
	}
}
