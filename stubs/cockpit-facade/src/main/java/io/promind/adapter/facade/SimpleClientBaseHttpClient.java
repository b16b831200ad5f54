/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade;

import io.promind.adapter.facade.model.ApplicationContext;
import io.promind.communication.facade.CockpitHttpResponse;

/** Base of an adapter that reaches its outside system over HTTP and runs named actions there. */
public abstract class SimpleClientBaseHttpClient<T, R> {

	/** Runs the action of the outside system on the object. */
	public abstract CockpitHttpResponse<T> callAction(ApplicationContext context, String action, T object);

	/** Creates an object of the type ("file", "folder", ...) in the outside system. */
	public abstract CockpitHttpResponse<T> create(ApplicationContext context, String type, T object);
}
