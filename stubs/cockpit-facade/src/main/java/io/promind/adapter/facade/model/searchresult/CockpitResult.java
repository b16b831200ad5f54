/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.model.searchresult;

import java.util.ArrayList;
import java.util.List;

/** A page of search results. */
public class CockpitResult<T> {

	private List<T> results = new ArrayList<>();
	private long total;

	public List<T> getResults() {
		return results;
	}

	public void setResults(List<T> results) {
		this.results = results;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}
}
