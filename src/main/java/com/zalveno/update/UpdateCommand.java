package com.zalveno.update;

/**
 * The update server's commands; each one's name is the API name sent.
 */
public enum UpdateCommand {
	TVCheckUpdate
}
