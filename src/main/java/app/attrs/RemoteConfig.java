/*
 * Holds a name, tags and level that are set once in the constructor; @FieldName gives each field a
 * one-letter key. getTags returns the stored array itself.
 */
package app.attrs;

import json.FieldName;

public class RemoteConfig {
	@FieldName("a") // name
	private final String name;
	@FieldName("b") // tags
	private final String[] tags;
	@FieldName("c") // level
	private final int level;

	public RemoteConfig(int level, String name, String[] tags) {
		this.name = name;
		this.tags = tags;
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public String[] getTags() {
		return tags;
	}

	public String getName() {
		return name;
	}
}
