package com.welvoza.manager.commander.commands.matcher.tools;

/**
 * Scores how well a text matches content; "contentmatcher:match-text" only creates it.
 */
public class ContentScoreMatcher {
}
