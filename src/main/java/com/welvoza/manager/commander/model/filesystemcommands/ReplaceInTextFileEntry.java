package com.welvoza.manager.commander.model.filesystemcommands;

/**
 * A rule of replaceInTextFile: lines starting with startsWith become replaceStartsWith (or
 * startsWith) followed by replaceAfter.
 */
public class ReplaceInTextFileEntry {

	private String startsWith;
	private String replaceStartsWith;
	private String replaceAfter;

	public String getStartsWith() {
		return startsWith;
	}

	public void setStartsWith(String startsWith) {
		this.startsWith = startsWith;
	}

	public String getReplaceStartsWith() {
		return replaceStartsWith;
	}

	public void setReplaceStartsWith(String replaceStartsWith) {
		this.replaceStartsWith = replaceStartsWith;
	}

	public String getReplaceAfter() {
		return replaceAfter;
	}

	public void setReplaceAfter(String replaceAfter) {
		this.replaceAfter = replaceAfter;
	}
}
