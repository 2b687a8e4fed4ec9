/*
 * Callback for conditional service trigger events, with a caller-chosen parameter.
 */
package org.teldano.ocmg.objects;

import org.teldano.ocmg.base.Reply;
import org.teldano.ocmg.base.ReplyFragment;

public interface ConditionalServiceHandler {
	void serviceTriggered(Reply reply, ReplyFragment fr, Object param);
}
