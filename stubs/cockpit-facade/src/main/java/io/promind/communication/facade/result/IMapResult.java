/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.result;

import java.util.Map;

/** Details a call fills in besides its response (for example "statusCode"). */
public interface IMapResult<T> extends Map<String, T> {

	void setResult(T result);

	T getResult();
}
