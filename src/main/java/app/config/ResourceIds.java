/*
 * Groups fixed integer IDs into named static arrays that callers read by index; no logic depends
 * on the values here.
 */
package app.config;

public final class ResourceIds {
	public final static int singleIcons[] = { 2130837646 };
	/**
	 * The trailing comma adds no element, so pairIcons has two entries.
	 */
	public final static int pairIcons[] = { 2130837577, 2130837578, };
	public final static int menuIcons[] = { 2130837707, 2130837750,
			2130837752, 2130837753, 2130837782, 2130837803, 2130837806,
			2130837808 };
    public final static int tabIcons[] = {
    		2130837661,
    		2130837839
    };
    public final static int bannerIcons[] = {
    		2130837647,
    		2130837704
    };
}
