package com.wm.driver.comm.b2b;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;

/**
 * A link that also sends ready-made messages (a reply built with
 * WmMessage.createCorelatedMessage, for example).
 */
public interface WmLink extends ILink {

	public void send(WmMessage msg) throws CommException;
}
