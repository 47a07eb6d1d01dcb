package com.wm.msg;

import com.wm.data.IData;

/**
 * Builds a SimpleCondition from its IData form (see SimpleCondition.getAsData).
 */
public class SimpleConditionFactory extends ConditionFactory {

	public ICondition create(IData data) {
		SimpleCondition condition = new SimpleCondition();
		if (data != null) {
			condition.setFromData(data);
		}
		return condition;
	}
}
