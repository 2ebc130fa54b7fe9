// Plain stand-in for the WiEngine engine; it renders nothing.
package com.wiyun.engine.nodes;

import com.wiyun.engine.actions.JumpBy;

/**
 * A sprite that keeps the last action it was asked to run.
 */
public class Sprite {
	private JumpBy lastAction;

	public void runAction(JumpBy action) {
		lastAction = action;
	}

	public JumpBy getLastAction() {
		return lastAction;
	}
}
