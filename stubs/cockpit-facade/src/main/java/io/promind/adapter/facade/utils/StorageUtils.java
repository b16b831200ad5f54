/* Stand-in for the vendor client facade (io.promind), which no registry serves: only the members this project calls. */
package io.promind.adapter.facade.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StorageUtils {

	/** The folder names of both paths, in order, without blanks: ("/a", "b/c") gives [a, b, c]. */
	public static List<String> convertPathToList(String basePath, String newFolders) {
		List<String> parts = new ArrayList<>();
		for (String path : new String[] { basePath, newFolders }) {
			for (String part : StringUtils.split(StringUtils.defaultString(path).replace('\\', '/'), '/')) {
				if (StringUtils.isNotBlank(part)) {
					parts.add(part);
				}
			}
		}
		return parts;
	}
}
