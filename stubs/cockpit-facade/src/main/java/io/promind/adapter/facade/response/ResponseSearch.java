/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.response;

import io.promind.communication.facade.CockpitHttpResponse;

public class ResponseSearch<T> extends CockpitHttpResponse<T> {
}
