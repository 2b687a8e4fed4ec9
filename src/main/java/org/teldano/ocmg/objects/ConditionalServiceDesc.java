/*
 * Bundles a trigger condition, an action and a Context built from a context description, which
 * ConditionalService uses to create a service.
 */
package org.teldano.ocmg.objects;

import org.teldano.ocmg.objects.context.Context;
import org.teldano.ocmg.objects.context.ContextDescription;
import org.teldano.ocmg.wrappers.Action;
import org.teldano.ocmg.wrappers.ConditionalAction;

public class ConditionalServiceDesc {

	private ConditionalAction conditionalAction;
	private Context context;
	private Action action;
	
	public ConditionalServiceDesc(ConditionalAction conditionalAction, ContextDescription contextDescription) {
		// Without an action, a new Action() is used.
		this(conditionalAction, contextDescription, new Action());
	}
	
	public ConditionalServiceDesc(ConditionalAction conditionalAction, ContextDescription contextDescription, Action action) {
		this.conditionalAction = conditionalAction;
		// Callers such as LibCallMeter create action parameters from this Context.
		this.context = new Context(contextDescription);
		this.action = action;
	}
	
	public ConditionalAction getConditionalAction() {
		return conditionalAction;
	}
	
	public Context getContext() {
		return context;
	}
	
	public Action getAction() {
		return action;
	}
}
