/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.communication.facade.result;

import java.util.HashMap;

public class MapResult<T> extends HashMap<String, T> implements IMapResult<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public void setResult(T result) {
		put("result", result);
	}

	@Override
	public T getResult() {
		return get("result");
	}
}
